/*
 * Adapts RoomRxSupport.convertCursor to the ResultFunction interface, sharing one stateless
 * instance among all callers.
 */
package app.database.rx;

import android.database.Cursor;

/**
 * Hands a {@link Cursor} to {@link RoomRxSupport#convertCursor}.
 */
final class CursorConverter implements RoomRxSupport.ResultFunction {
   private static final CursorConverter INSTANCE = new CursorConverter();

   private CursorConverter() {}

   public static RoomRxSupport.ResultFunction getInstance() {
      return INSTANCE;
   }

   @Override
   public Object apply(Object cursor) {
      // The cast throws ClassCastException for any argument that is not a Cursor.
      return RoomRxSupport.convertCursor((Cursor)cursor);
   }
}
