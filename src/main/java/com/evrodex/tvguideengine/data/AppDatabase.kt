/*
 * Declares the Room database over five entity tables and hands out one shared instance per
 * process. The instance is built lazily, with the migrations that carry an on-disk file from
 * version 1 to 5. Its DAOs are the entry points for queries, and stored custom types go through
 * Converters.
 */
package com.evrodex.tvguideengine.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.evrodex.tvguideengine.data.billing.SubscriptionStatusDao
import com.evrodex.tvguideengine.data.billing.SubscriptionStatusRoom
import com.evrodex.tvguideengine.data.categoryshow.CategoryShow
import com.evrodex.tvguideengine.data.categoryshow.CategoryShowDAO
import com.evrodex.tvguideengine.data.customlists.ListDAO
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.data.dbmodel.DBShow
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.data.favoriteshows.FavoriteShowsDAO
import com.evrodex.tvguideengine.data.show.ShowDAO

/**
 * Changing an entity needs a version bump and a matching migration in getDatabase. Without one,
 * and with no destructive fallback set, Room throws when it opens an older file.
 */
@Database(
        entities =
        [
            DBShow::class,
            DBList::class,
            CategoryShow::class,
            FavoriteShowDB::class,
            SubscriptionStatusRoom::class
        ], version = 5
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun showDao(): ShowDAO
    abstract fun listDao(): ListDAO
    abstract fun categoryShow(): CategoryShowDAO
    abstract fun favoriteShow(): FavoriteShowsDAO
    abstract fun subscriptionStatus(): SubscriptionStatusDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checks again under the lock, so two threads that both saw null build only one
                // instance.
                INSTANCE?.let { return it }
                // Uses the application context so the singleton does not hold on to an activity.
                val instance = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        "word_database"
                ).addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5
                ).build()
                INSTANCE = instance
                instance
            }
        }
    }
}
