package com.veltevex.messaging.data.db.base;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

/**
 * Moves the schema from version 2 to 3 by creating the two version-9 tables that no other
 * migration creates. IF NOT EXISTS leaves either table alone if the file already has it.
 */
class AutoMigration_2_3_Impl extends Migration {
  public AutoMigration_2_3_Impl() {
    super(2, 3);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    // AUTOINCREMENT keeps the ids of deleted rows from being reused. New rows get an id when the
    // DAO binds 0, which nullif turns into NULL.
    db.execSQL("CREATE TABLE IF NOT EXISTS `UserDeviceEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user` TEXT NOT NULL, `lastPairedDevice` TEXT NOT NULL, `rememberLastDevice` INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE IF NOT EXISTS `AccuracyIndicationEntity` (`id` INTEGER NOT NULL, `projectId` INTEGER NOT NULL, `color` INTEGER NOT NULL, `distanceFrom` REAL, `distanceTo` REAL, PRIMARY KEY(`id`))");
  }
}
