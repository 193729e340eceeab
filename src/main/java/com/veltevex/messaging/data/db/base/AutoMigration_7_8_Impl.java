/*
 * Replaces DecodedDevice with DecodedDeviceEntity, keyed by serial instead of id; the old table is
 * dropped without copying rows, so the new one starts empty, and DeleteDecodedDeviceTable's
 * onPostMigrate then runs.
 */
package com.veltevex.messaging.data.db.base;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AutoMigration_7_8_Impl extends Migration {
  private final Database.DeleteDecodedDeviceTable callback = new Database.DeleteDecodedDeviceTable();

  public AutoMigration_7_8_Impl() {
    super(7, 8);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    db.execSQL("DROP TABLE `DecodedDevice`");
    db.execSQL("CREATE TABLE IF NOT EXISTS `DecodedDeviceEntity` (`serial` TEXT NOT NULL, `name` TEXT NOT NULL, `pin` TEXT NOT NULL, `idEncoded` TEXT, `isAvailable` INTEGER NOT NULL DEFAULT false, PRIMARY KEY(`serial`))");
    callback.onPostMigrate(db);
  }
}
