/*
 * Moves the schema from version 3 to 4 in four statements run in order: it adds a repeat column to
 * CustomAlertEntity, then creates three accuracy notification tables.
 */
package com.veltevex.messaging.data.db.base;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AutoMigration_3_4_Impl extends Migration {
  public AutoMigration_3_4_Impl() {
    super(3, 4);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    // The DEFAULT 0 is what allows a NOT NULL column to be added to a table that already holds
    // rows; each existing alert gets 0.
    db.execSQL("ALTER TABLE `CustomAlertEntity` ADD COLUMN `repeatAlertBytes` INTEGER NOT NULL DEFAULT 0");
    db.execSQL("CREATE TABLE IF NOT EXISTS `AccuracyNotificationSettingsEntity` (`projectId` INTEGER NOT NULL, `accuracyAlertValue` REAL NOT NULL, `redFrom` REAL NOT NULL, `greenTo` REAL NOT NULL, PRIMARY KEY(`projectId`))");
    // Only this table has an AUTOINCREMENT id, so SQLite assigns keys on insert; the other two
    // tables expect the caller to supply theirs.
    db.execSQL("CREATE TABLE IF NOT EXISTS `AccuracyDelayedNotificationEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `projectId` INTEGER NOT NULL, `ruleId` INTEGER NOT NULL, `currentAccuracy` REAL NOT NULL, `previousAccuracy` REAL NOT NULL, `message` TEXT NOT NULL, `timestampInMillis` INTEGER NOT NULL)");
    db.execSQL("CREATE TABLE IF NOT EXISTS `AccuracyNotificationRuleEntity` (`id` INTEGER NOT NULL, `event` INTEGER NOT NULL, `warnSelf` INTEGER NOT NULL, `timeout` INTEGER NOT NULL, `customAlert` TEXT, `projectId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
  }
}
