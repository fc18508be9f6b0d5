/*
 * Room access to custom channel lists: an observable list ordered by lastUpdated, a lookup by
 * name, and insert and delete.
 */
package com.evrodex.tvguideengine.data.customlists

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evrodex.tvguideengine.data.dbmodel.DBList

/**
 * Custom channel lists; inserting a list with a known id replaces it.
 */
@Dao
interface ListDAO {
    @get:Query("SELECT * FROM DBList ORDER BY lastUpdated")
    val all: LiveData<List<DBList>>

    /**
     * name isn't the key, so several rows may match; the result is a list.
     */
    @Query("SELECT * FROM DBList WHERE name = :name")
    fun loadAllByNames(name: String): LiveData<List<DBList>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg lists: DBList)

    /**
     * Matches the row by the primary key of the given object.
     */
    @Delete
    fun delete(list: DBList)
}
