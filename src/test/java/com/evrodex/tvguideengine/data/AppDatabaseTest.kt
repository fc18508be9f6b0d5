/*
 * Writes a version-1 database by hand under the file name AppDatabase opens, then opens it through
 * AppDatabase.getDatabase so Room has to bring it to the current schema. The test checks that the
 * raw show row survives and that the favourite-show table, which version 1 lacks, stores and
 * returns rows. The work runs on Dispatchers.IO, off the main thread.
 */
package com.evrodex.tvguideengine.data

import android.database.sqlite.SQLiteDatabase
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun aVersion1DatabaseMigratesAndKeepsItsReminders() = runBlocking(Dispatchers.IO) {
        // The name must be the one getDatabase opens, or Room would start an empty database and
        // the show assertion would fail. The parent directory may not exist yet in a fresh
        // sandbox.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("word_database").apply { parentFile!!.mkdirs() }, null).apply {
            // Tables with the version-1 columns, created with raw SQL rather than through Room.
            execSQL("CREATE TABLE `DBShow` (`id` TEXT NOT NULL, `showId` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `imageUrl` TEXT NOT NULL, `startTimeStamp` INTEGER NOT NULL, `endTimeStamp` INTEGER NOT NULL, `channelName` TEXT NOT NULL, `channelLogoUrl` TEXT NOT NULL, `genre` TEXT NOT NULL, `specialization` TEXT NOT NULL, `starTimeMF` TEXT NOT NULL, `endTimeMF` TEXT NOT NULL, `prior` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            execSQL("CREATE TABLE `DBList` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL, `channelNames` TEXT NOT NULL, PRIMARY KEY(`id`))")
            execSQL("INSERT INTO DBShow VALUES ('42', 's1', 'News', '', '', 100, 200, 'One', '', 'news', '', '', '', 5)")
            // Setting the SQLite user_version to 1 marks the file's schema version. Closing
            // releases the file before Room opens it.
            version = 1
            close()
        }
        val db = AppDatabase.getDatabase(context)

        // The raw row with id "42" must still be readable through the DAO after the upgrade.
        assertEquals(listOf("42"), db.showDao().getAllSync().map { it.id })
        db.favoriteShow().addShow(FavoriteShowDB("p1", "Film", "img", 1L))
        // A FavoriteShowDB built without a remindForRepeats value reads back as true.
        assertEquals(true, db.favoriteShow().getShowById("p1").single().remindForRepeats)
    }
}
