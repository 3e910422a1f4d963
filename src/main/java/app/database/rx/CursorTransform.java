/*
 * Adapts RoomRxSupport.transformCursor to the ResultFunction interface through one shared instance
 * that holds no state.
 */
package app.database.rx;

import android.database.Cursor;

/**
 * Hands a {@link Cursor} to {@link RoomRxSupport#transformCursor}.
 */
final class CursorTransform implements RoomRxSupport.ResultFunction {
   private static final CursorTransform INSTANCE = new CursorTransform();

   private CursorTransform() {}

   public static RoomRxSupport.ResultFunction getInstance() {
      return INSTANCE;
   }

   @Override
   public Object apply(Object cursor) {
      // Arguments that are not a Cursor fail the cast with ClassCastException.
      return RoomRxSupport.transformCursor((Cursor)cursor);
   }
}
