/*
 * A single shared ListDBRepository runs list writes through ListDAO. initialize must run before
 * getInstance, and later initialize calls are ignored. Each write is launched on Dispatchers.IO in
 * a MainScope, and the returned Job can be joined or cancelled.
 */
package com.evrodex.tvguideengine.data.customlists

import com.evrodex.tvguideengine.data.dbmodel.DBList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ListDBRepository(private val listDAO: ListDAO) : CoroutineScope by MainScope() {
    companion object {
        @Volatile
        private var INSTANCE: ListDBRepository? = null

        @Synchronized fun initialize(listDAO: ListDAO) {
            if (INSTANCE != null)
                return
            INSTANCE = ListDBRepository(listDAO)
        }

        fun getInstance(): ListDBRepository {
            // Fails fast when called before initialize.
            return INSTANCE ?: throw IllegalStateException("Repository has to be initialized before use.")
        }
    }

    fun addList(list: DBList) : Job {
        return launch(Dispatchers.IO) {
            listDAO.insertAll(list)
        }
    }

    fun removeList(list: DBList) : Job {
        return launch(Dispatchers.IO) {
            listDAO.delete(list)
        }
    }
}
