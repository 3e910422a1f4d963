/*
 * Captures an owner, a query config and a query context when created; each time apply receives a
 * database, it passes all four to RoomRxSupport.runTransaction. Only the database varies from call
 * to call.
 */
package app.database.rx;

import android.database.sqlite.SQLiteDatabase;

import query.QueryConfig;
import query.QueryContext;

/**
 * Hands a database, together with the held owner, config and context, to
 * {@link RoomRxSupport#runTransaction}.
 */
final class DatabaseTransaction implements RoomRxSupport.ResultFunction {
   private final RoomRxSupport owner;
   private final QueryConfig config;
   private final QueryContext context;

   private DatabaseTransaction(
         final RoomRxSupport owner,
         final QueryConfig config,
         final QueryContext context) {
      this.owner = owner;
      this.config = config;
      this.context = context;
   }

   /**
    * Returns a fresh instance on every call, since each one captures its own arguments.
    */
   public static RoomRxSupport.ResultFunction create(
         final RoomRxSupport owner,
         final QueryConfig config,
         final QueryContext context) {
      return new DatabaseTransaction(owner, config, context);
   }

   @Override
   public Object apply(Object database) {
      // An argument that is not an SQLiteDatabase fails the cast with ClassCastException.
      return RoomRxSupport.runTransaction(this.owner, this.config, this.context, (SQLiteDatabase)database);
   }
}
