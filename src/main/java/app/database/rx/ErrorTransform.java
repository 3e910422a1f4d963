/*
 * Adapts RoomRxSupport.transformError to ResultFunction through a single shared instance that
 * holds no state.
 */
package app.database.rx;

/**
 * Hands a {@link Throwable} to {@link RoomRxSupport#transformError}.
 */
final class ErrorTransform implements RoomRxSupport.ResultFunction {
   private static final ErrorTransform INSTANCE = new ErrorTransform();

   private ErrorTransform() {}

   public static RoomRxSupport.ResultFunction getInstance() {
      return INSTANCE;
   }

   @Override
   public Object apply(Object error) {
      // Arguments that are not Throwables fail the cast.
      return RoomRxSupport.transformError((Throwable)error);
   }
}
