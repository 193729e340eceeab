/*
 * Adds a required address column to DecodedDeviceEntity for version 9; the DEFAULT gives existing
 * rows a value so NOT NULL holds.
 */
package com.veltevex.messaging.data.db.base;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AutoMigration_8_9_Impl extends Migration {
  public AutoMigration_8_9_Impl() {
    super(8, 9);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    db.execSQL("ALTER TABLE `DecodedDeviceEntity` ADD COLUMN `address` TEXT NOT NULL DEFAULT ''");
  }
}
