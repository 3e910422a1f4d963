/*
 * Binds one SQLiteDatabase at creation and delegates each call to RoomRxSupport.supplyFromDatabase
 * with it, so the database stays fixed for the supplier's life.
 */
package app.database.rx;

import android.database.sqlite.SQLiteDatabase;

/**
 * Supplies the result of {@link RoomRxSupport#supplyFromDatabase} for the held database.
 */
final class DatabaseResultSupplier implements RoomRxSupport.ResultSupplier {
   private final SQLiteDatabase database;

   private DatabaseResultSupplier(SQLiteDatabase database) {
      this.database = database;
   }

   /**
    * Each call builds a new supplier, because every instance holds its own database.
    */
   public static RoomRxSupport.ResultSupplier create(SQLiteDatabase database) {
      return new DatabaseResultSupplier(database);
   }

   @Override
   public Object call() {
      return RoomRxSupport.supplyFromDatabase(this.database);
   }
}
