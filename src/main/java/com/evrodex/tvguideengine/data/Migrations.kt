/*
 * Room migrations step the schema forward one version at a time with raw SQL. Each table they
 * create or alter must match the entity Room expects at the target version, or Room's schema check
 * fails when the database opens.
 */
package com.evrodex.tvguideengine.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// Version 1 held the reminders (DBShow) and the custom lists (DBList).

/** 2: genre shows cache. */
val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // IF NOT EXISTS lets a rerun pass. programmeId is the only nullable text column, matching
        // the entity's String?, and the list fields are stored as TEXT.
        db.execSQL("CREATE TABLE IF NOT EXISTS `CategoryShow` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `genre` TEXT NOT NULL, `title` TEXT NOT NULL, `image` TEXT NOT NULL, `channelName` TEXT NOT NULL, `programmeId` TEXT, `type` TEXT NOT NULL, `timeIntervals` TEXT NOT NULL, `ids` TEXT NOT NULL)")
    }
}

/** 3: favourite shows. */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // programmeId is the primary key, so the same show cannot be stored twice.
        db.execSQL("CREATE TABLE IF NOT EXISTS `FavoriteShowDB` (`programmeId` TEXT NOT NULL, `title` TEXT NOT NULL, `image` TEXT NOT NULL, `addedTimestamp` INTEGER NOT NULL, PRIMARY KEY(`programmeId`))")
    }
}

/** 4: recurring reminders of favourite shows. */
val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // SQLite adds one column per ALTER statement, and each NOT NULL column needs a DEFAULT to
        // fill existing rows. Example: an existing favourite gets recurrentEnabled 0,
        // remindForRepeats 1 and '[]' for its list columns.
        db.execSQL("ALTER TABLE `FavoriteShowDB` ADD COLUMN `recurrentEnabled` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `FavoriteShowDB` ADD COLUMN `remindForRepeats` INTEGER NOT NULL DEFAULT 1")
        db.execSQL("ALTER TABLE `FavoriteShowDB` ADD COLUMN `remindForChannels` TEXT NOT NULL DEFAULT '[]'")
        db.execSQL("ALTER TABLE `FavoriteShowDB` ADD COLUMN `prior` INTEGER NOT NULL DEFAULT 0")
        db.execSQL("ALTER TABLE `FavoriteShowDB` ADD COLUMN `scheduledShows` TEXT NOT NULL DEFAULT '[]'")
        db.execSQL("ALTER TABLE `FavoriteShowDB` ADD COLUMN `modified` INTEGER NOT NULL DEFAULT 0")
    }
}

/** 5: subscription state cache. */
val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // expiryTimeMillis is the only nullable column, matching the entity's Long?.
        db.execSQL("CREATE TABLE IF NOT EXISTS `SubscriptionStatusRoom` (`purchaseToken` TEXT NOT NULL, `orderId` TEXT NOT NULL, `sku` TEXT NOT NULL, `expiryTimeMillis` INTEGER, `accountStatus` INTEGER NOT NULL, PRIMARY KEY(`purchaseToken`))")
    }
}
