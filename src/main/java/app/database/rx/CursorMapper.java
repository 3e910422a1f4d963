/*
 * Adapts RoomRxSupport.mapCursor to the ResultFunction interface; getInstance always hands out the
 * same stateless instance.
 */
package app.database.rx;

import android.database.Cursor;

/**
 * Hands a {@link Cursor} to {@link RoomRxSupport#mapCursor}.
 */
final class CursorMapper implements RoomRxSupport.ResultFunction {
   private static final CursorMapper INSTANCE = new CursorMapper();

   private CursorMapper() {}

   public static RoomRxSupport.ResultFunction getInstance() {
      return INSTANCE;
   }

   @Override
   public Object apply(Object cursor) {
      // Arguments that are not a Cursor fail the cast.
      return RoomRxSupport.mapCursor((Cursor)cursor);
   }
}
