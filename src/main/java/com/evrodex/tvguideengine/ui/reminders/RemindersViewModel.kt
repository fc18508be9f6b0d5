/*
 * Exposes the saved reminder shows to the UI and passes inserts and removals to a repository built
 * on the show DAO. Each write runs in viewModelScope, so it is cancelled when the ViewModel is
 * cleared.
 */
package com.evrodex.tvguideengine.ui.reminders

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.DBShow
import com.evrodex.tvguideengine.data.reminder.RemindersRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class RemindersViewModel(application: Application) : AndroidViewModel(application) {
    private val repository: RemindersRepository = RemindersRepository(
        AppDatabase.getDatabase(application).showDao()
    )

    val reminders: LiveData<List<DBShow>> = repository.remindersList

    /**
     * Returns the launched Job so the caller can wait for or cancel the write.
     */
    fun insert(reminder: DBShow): Job = viewModelScope.launch {
        repository.insert(reminder)
    }

    fun remove(reminder: DBShow): Job = viewModelScope.launch {
        repository.delete(reminder)
    }
}
