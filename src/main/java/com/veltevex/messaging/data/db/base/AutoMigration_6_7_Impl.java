/*
 * Rebuilds DecodedDevice for version 7 by creating a replacement table with an AUTOINCREMENT id,
 * copying rows across, dropping the original and renaming the copy into place.
 */
package com.veltevex.messaging.data.db.base;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AutoMigration_6_7_Impl extends Migration {
  public AutoMigration_6_7_Impl() {
    super(6, 7);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_DecodedDevice` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serial` TEXT NOT NULL, `name` TEXT NOT NULL, `pin` TEXT NOT NULL, `idEncoded` TEXT)");
    // Only the columns named here are carried over; anything else in the old table is lost.
    db.execSQL("INSERT INTO `_new_DecodedDevice` (idEncoded,pin,serial,name,id) SELECT idEncoded,pin,serial,name,id FROM `DecodedDevice`");
    db.execSQL("DROP TABLE `DecodedDevice`");
    db.execSQL("ALTER TABLE `_new_DecodedDevice` RENAME TO `DecodedDevice`");
  }
}
