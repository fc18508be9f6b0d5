/*
 * Loads the recurring-reminder info for one programme as soon as the view model is created and
 * publishes the outcome through two LiveData streams. uiState moves from Loading to Presenting or
 * Error, and on success infoLiveData carries the loaded record. The programme id and edit flag
 * come from the saved-state arguments, and both are passed to the repository's single fetch.
 */
package com.evrodex.tvguideengine.ui.favoriteshows

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.evrodex.common.BaseViewModel
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.favoriteshows.RecurrentReminderRepo
import com.evrodex.tvguideengine.domain.Resource
import com.evrodex.tvguideengine.domain.domainmodel.RecurringReminderInfo
import kotlinx.coroutines.launch

internal class RecurringReminderViewModel(application: Application, handle: SavedStateHandle) :
    BaseViewModel(application, handle) {

    /**
     * Both arguments must be present in the SavedStateHandle under the dialog's keys, or the `!!`
     * throws during construction.
     */
    private val programmeId = handle.get<String>(RecurringReminderDialog.KEY_PROGRAMME_ID)!!
    private val isEditMode = handle.get<Boolean>(RecurringReminderDialog.KEY_EDIT_EXISTENT)!!
    private val repo: RecurrentReminderRepo
    private val _uiState = MutableLiveData<UiState>(UiState.Loading)
    val uiState: LiveData<UiState>
        get() = _uiState
    private val _infoLiveData = MutableLiveData<RecurringReminderInfo>()
    val infoLiveData: LiveData<RecurringReminderInfo>
        get() = _infoLiveData

    init {
        val favShowDao = AppDatabase.getDatabase(mApplication).favoriteShow()
        repo = RecurrentReminderRepo(mApplication.tvGuideWebService, favShowDao)
        // The fetch runs once per view model instance, in viewModelScope, so it is cancelled when
        // the view model is cleared.
        viewModelScope.launch {
            val result = repo.getInfo(programmeId, isEditMode)
            if (result is Resource.Success) {
                // uiState is set to Presenting before infoLiveData gets its value, so an observer
                // reacting to Presenting may briefly find infoLiveData still empty.
                _uiState.value = UiState.Presenting
                _infoLiveData.value = result.data
            } else if (result is Resource.Error) {
                _uiState.value = UiState.Error
            }
        }
    }

    internal sealed class UiState {
        object Loading : UiState()
        object Presenting : UiState()
        object Error : UiState()
    }
}
