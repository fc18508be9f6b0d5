/*
 * Room queries over cached genre shows. Both reads use ORDER BY id, so the LiveData and one-shot
 * lists agree on order.
 */
package com.evrodex.tvguideengine.data.categoryshow

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

/**
 * Cached shows per genre, in the order they were saved.
 */
@Dao
interface CategoryShowDAO {
    @Query("SELECT * FROM CategoryShow WHERE genre = :genre ORDER BY id")
    suspend fun getByGenreSync(genre: String): List<CategoryShow>

    @Query("SELECT * FROM CategoryShow WHERE genre = :genre ORDER BY id")
    fun getByGenre(genre: String): LiveData<List<CategoryShow>>

    @Query("DELETE FROM CategoryShow WHERE genre = :genre")
    suspend fun deleteByGenre(genre: String)

    /**
     * Rows with id 0 get generated ids, so the insertion order sets the read order.
     */
    @Insert
    suspend fun insertAll(shows: List<CategoryShow>)
}
