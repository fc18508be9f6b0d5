/*
 * Declares the Room queries for followed programmes. Reads come back ordered by when each
 * programme was added. Writes either replace a whole row or change only the reminder columns of
 * one programmeId.
 */
package com.evrodex.tvguideengine.data.favoriteshows

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB

/**
 * Followed programmes; adding a known programme replaces it.
 */
@Dao
interface FavoriteShowsDAO {
    /**
     * The LiveData is re-queried and emitted again whenever the FavoriteShowDB table changes.
     */
    @Query("SELECT * FROM FavoriteShowDB ORDER BY addedTimestamp")
    fun getAll(): LiveData<List<FavoriteShowDB>>

    /**
     * Blocking read, so it must be called off the main thread.
     */
    @Query("SELECT * FROM FavoriteShowDB ORDER BY addedTimestamp")
    fun getAllSync(): List<FavoriteShowDB>

    /**
     * Empty list when the programme is not followed; programmeId is the primary key, so there is
     * at most one row.
     */
    @Query("SELECT * FROM FavoriteShowDB WHERE programmeId = :programmeId")
    suspend fun getShowById(programmeId: String): List<FavoriteShowDB>

    /**
     * A row with the same programmeId is overwritten with every field of show, including its
     * reminder settings.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addShow(show: FavoriteShowDB)

    /**
     * channels and scheduled are JSON arrays of strings, as the list columns are stored.
     */
    @Query(
        "UPDATE FavoriteShowDB SET recurrentEnabled = :isActive, remindForRepeats = :remindForRepeats, prior = :prior, " +
            "remindForChannels = :channels, scheduledShows = :scheduled WHERE programmeId = :programmeId"
    )
    /**
     * For example, channels = ["c1","c2"], as toJsonString produces.
     */
    suspend fun updateReminder(programmeId: String, isActive: Boolean, remindForRepeats: Boolean, prior: Int, channels: String, scheduled: String)

    @Query("DELETE FROM FavoriteShowDB WHERE programmeId = :programmeId")
    suspend fun deleteById(programmeId: String)

    /**
     * Only the flag changes; channels, prior and scheduledShows stay as they were.
     */
    @Query("UPDATE FavoriteShowDB SET recurrentEnabled = 0 WHERE programmeId = :programmeId")
    suspend fun disableRecurringReminder(programmeId: String)

    @Query("UPDATE FavoriteShowDB SET recurrentEnabled = 1 WHERE programmeId = :programmeId")
    suspend fun enableRecurringReminder(programmeId: String)
}
