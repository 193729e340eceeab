/*
 * Upgrades from version 5 to 6 by adding the ZoneStateNotification table, where customAlertLevel
 * may be null and id must be supplied rather than generated.
 */
package com.veltevex.messaging.data.db.base;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AutoMigration_5_6_Impl extends Migration {
  public AutoMigration_5_6_Impl() {
    super(5, 6);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `ZoneStateNotification` (`id` INTEGER NOT NULL, `_zoneState` INTEGER NOT NULL, `customAlertLevel` TEXT, PRIMARY KEY(`id`))");
  }
}
