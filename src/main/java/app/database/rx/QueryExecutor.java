package app.database.rx;

import android.database.sqlite.SQLiteDatabase;

/**
 * Hands the held SQL string and a database to {@link RoomRxSupport#executeQuery}.
 */
final class QueryExecutor implements RoomRxSupport.ResultFunction {
   private final String sql;

   private QueryExecutor(String sql) {
      this.sql = sql;
   }

   public static RoomRxSupport.ResultFunction create(String sql) {
      return new QueryExecutor(sql);
   }

   /**
    * The same SQL string is reused for every database passed in; the input must be an
    * SQLiteDatabase.
    */
   @Override
   public Object apply(Object database) {
      return RoomRxSupport.executeQuery(this.sql, (SQLiteDatabase)database);
   }
}
