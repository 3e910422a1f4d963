/*
 * Adapts RoomRxSupport.recoverError to ResultFunction using one shared, stateless instance.
 */
package app.database.rx;

/**
 * Hands a {@link Throwable} to {@link RoomRxSupport#recoverError}.
 */
final class ErrorRecovery implements RoomRxSupport.ResultFunction {
   private static final ErrorRecovery INSTANCE = new ErrorRecovery();

   private ErrorRecovery() {}

   public static RoomRxSupport.ResultFunction getInstance() {
      return INSTANCE;
   }

   @Override
   public Object apply(Object t) {
      // The argument must be a Throwable, or the cast fails.
      return RoomRxSupport.recoverError((Throwable)t);
   }
}
