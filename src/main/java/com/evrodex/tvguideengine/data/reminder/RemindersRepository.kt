/*
 * Passes "remind me" rows straight through to ShowDAO. remindersList is fetched once at
 * construction and is ordered by start time.
 */
package com.evrodex.tvguideengine.data.reminder

import com.evrodex.tvguideengine.data.dbmodel.DBShow
import com.evrodex.tvguideengine.data.show.ShowDAO

class RemindersRepository(private val showDao: ShowDAO) {
    val remindersList = showDao.getAll()

    suspend fun insert(show: DBShow) = showDao.insert(show)

    suspend fun delete(show: DBShow) = showDao.delete(show)

    suspend fun deleteById(id: String) = showDao.deleteById(id)
}
