/*
 * Declares the Room queries for shows with a "remind me" alarm, keyed by id.
 */
package com.evrodex.tvguideengine.data.show

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evrodex.tvguideengine.data.dbmodel.DBShow

/**
 * Shows with a "remind me" alarm.
 */
@Dao
interface ShowDAO {
    @Query("SELECT * FROM DBShow ORDER BY startTimeStamp")
    fun getAll(): LiveData<List<DBShow>>

    /**
     * Unordered, unlike getAll, and blocking, so it must be called off the main thread.
     */
    @Query("SELECT * FROM DBShow")
    fun getAllSync(): List<DBShow>

    /**
     * A row with an existing id is overwritten, so setting the same reminder again replaces it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(show: DBShow)

    @Delete
    suspend fun delete(show: DBShow)

    @Query("DELETE FROM DBShow WHERE id = :id")
    suspend fun deleteById(id: String)
}
