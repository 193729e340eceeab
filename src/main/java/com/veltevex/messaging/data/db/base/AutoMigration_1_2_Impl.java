/*
 * Upgrades the Room database from version 1 to 2 by creating the CustomAlertEntity table, with no
 * data copied or changed.
 */
package com.veltevex.messaging.data.db.base;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AutoMigration_1_2_Impl extends Migration {
  public AutoMigration_1_2_Impl() {
    // Room applies this migration when the upgrade path runs from version 1 to 2; IF NOT EXISTS
    // leaves an already present table untouched.
    super(1, 2);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `CustomAlertEntity` (`id` INTEGER NOT NULL, `option` TEXT NOT NULL, `type` INTEGER NOT NULL, `soundIntensity` INTEGER NOT NULL, `soundFrequency` INTEGER NOT NULL, `hapticIntensity` INTEGER NOT NULL, `hapticFrequency` INTEGER NOT NULL, `strobeIntensity` INTEGER NOT NULL, `strobeFrequency` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `alertBytes` INTEGER NOT NULL, PRIMARY KEY(`id`))");
  }
}
