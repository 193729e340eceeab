/*
 * Rebuilds CustomAlertEntity for version 5 without its type column: rows are copied into a new
 * table, the old table is dropped, the copy takes its name, and finally the
 * DeleteTypeAutoMigration callback runs on the finished schema.
 */
package com.veltevex.messaging.data.db.base;

import androidx.annotation.NonNull;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

class AutoMigration_4_5_Impl extends Migration {
  /**
   * One callback instance per migration object; its onPostMigrate is invoked last, after the
   * rename has completed.
   */
  private final Database.DeleteTypeAutoMigration callback = new Database.DeleteTypeAutoMigration();

  public AutoMigration_4_5_Impl() {
    super(4, 5);
  }

  @Override
  public void migrate(@NonNull final SupportSQLiteDatabase db) {
    db.execSQL("CREATE TABLE IF NOT EXISTS `_new_CustomAlertEntity` (`id` INTEGER NOT NULL, `option` TEXT NOT NULL, `soundIntensity` INTEGER NOT NULL, `soundFrequency` INTEGER NOT NULL, `hapticIntensity` INTEGER NOT NULL, `hapticFrequency` INTEGER NOT NULL, `strobeIntensity` INTEGER NOT NULL, `strobeFrequency` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `alertBytes` INTEGER NOT NULL, `repeatAlertBytes` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))");
    // Columns are matched by name, so their order need not follow the CREATE statement; type is
    // not listed, so its values are discarded.
    db.execSQL("INSERT INTO `_new_CustomAlertEntity` (strobeFrequency,duration,soundFrequency,alertBytes,repeatAlertBytes,soundIntensity,strobeIntensity,id,hapticIntensity,hapticFrequency,option) SELECT strobeFrequency,duration,soundFrequency,alertBytes,repeatAlertBytes,soundIntensity,strobeIntensity,id,hapticIntensity,hapticFrequency,option FROM `CustomAlertEntity`");
    db.execSQL("DROP TABLE `CustomAlertEntity`");
    db.execSQL("ALTER TABLE `_new_CustomAlertEntity` RENAME TO `CustomAlertEntity`");
    callback.onPostMigrate(db);
  }
}
