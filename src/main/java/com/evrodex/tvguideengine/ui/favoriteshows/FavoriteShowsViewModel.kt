/*
 * Turns the stored favorite shows into a sectioned list for the favorites screen, and handles the
 * user events that remove a show or switch its recurring reminder. getFavoriteShowLiveData maps
 * the repository's LiveData on the IO dispatcher. For non-subscribers it caps the list at the
 * remote-config limit, then sorts by next airing and inserts headers and an optional footer.
 * handleEvent launches IO coroutines that call disableScheduledReminders or
 * scheduleEnabledReminder. Those read and write the favorites DAO, cancel or schedule
 * notifications, and switch the recurring scheduler on or off. noData is posted from inside the
 * mapping whenever the stored list turns out empty.
 */
package com.evrodex.tvguideengine.ui.favoriteshows

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.evrodex.common.logD
import com.evrodex.common.map
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.favoriteshows.FavoriteShowsDAO
import com.evrodex.tvguideengine.data.favoriteshows.FavoriteShowsRepository
import com.evrodex.tvguideengine.data.netmodel.RecurringPostBody
import com.evrodex.tvguideengine.data.netmodel.scheduleNotification
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.FavoriteShow
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.relativeDayName
import com.evrodex.tvguideengine.helper.startOfDay
import com.evrodex.tvguideengine.notification.NotificationHelper
import com.evrodex.tvguideengine.notification.RecurringScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.Date

class FavoriteShowsViewModel(application: Application) : AndroidViewModel(application) {
    private val mApplication: MyApplication
        get() = getApplication<MyApplication>()
    /**
     * Constructing the repository below reads this property, so the database is opened as soon as
     * the ViewModel is created, despite the lazy delegate.
     */
    private val daoFav: FavoriteShowsDAO by lazy {
        AppDatabase.getDatabase(mApplication).favoriteShow()
    }
    private val favoriteShowsRepository = FavoriteShowsRepository(daoFav, mApplication.tvGuideWebService)
    private val _noData: MutableLiveData<Boolean> = MutableLiveData(false)
    val noData: LiveData<Boolean>
        get() = _noData

    fun getFavoriteShowLiveData(subscribed: Boolean): LiveData<List<Content>> {
        // The saved regions value is wrapped in square brackets before it reaches the repository.
        // The mapping reruns on every emission, so the cap and reminder shutdown below repeat each
        // time.
        return favoriteShowsRepository.getFavoriteShows(MyPreferenceManager.getProvider(mApplication), "["+MyPreferenceManager.getRegions(mApplication)+"]").map(Dispatchers.IO, viewModelScope, mapFunction = { favShows ->
            _noData.postValue(favShows.isEmpty())
            val list = mutableListOf<Content>()
            //sort the data into sections and portions(not nested)
            val currentTime = System.currentTimeMillis()
            val favLimit = RemoteConfigRepository.ensureSynchronized().generalConfig.favoriteLimitCount

            //shows beyond the limit are hidden for non-subscribers and their reminders are turned off
            val data = if(!subscribed && favShows.size > favLimit) {
                // With a limit of 5 and 7 favorites, the shows at indices 5 and 6 are hidden. Any
                // of them with an active reminder has its notifications cancelled and its
                // recurring flag cleared.
                favShows.subList(favLimit, favShows.size).forEach { hiddenFav ->
                    if (hiddenFav.reminder.isActive){
                        disableScheduledReminders(hiddenFav)
                        favoriteShowsRepository.toggleRecurringReminder(hiddenFav.programmeId, false)
                    }
                }
                // Only the first favLimit stored favorites are shown; the cut follows stored
                // order, not airing time.
                favShows.subList(0, favLimit)
            } else favShows

            val eps = data.sortedWith(compareBy<FavoriteShow>({ it.occurrence == null }, { it.occurrence?.startTimeMillis }))
            eps.forEachIndexed { index, show ->
                val previousShow = if (index - 1 >= 0) eps[index-1].occurrence else null
                val prevStart = previousShow?.startTimeMillis
                val prevEnd = previousShow?.endTimeMillis
                val startTime = show.occurrence?.startTimeMillis
                val endTime = show.occurrence?.endTimeMillis
                if(startTime != null && endTime != null) {
                    val isShowLiveNow = currentTime in startTime..endTime
                    // prevEnd is read only after prevStart is known to be non-null.
                    val isPrevLiveNow = prevStart != null && prevStart <= currentTime && currentTime <= prevEnd!!
                    //dont put headers if previous and current dates are equal and != null
                    val isEqualRelDate = prevStart != null &&
                            (!isPrevLiveNow || isShowLiveNow) &&
                            Date(startTime).startOfDay() <= Date(prevStart).startOfDay()
                    // "Live Now" is added only at the first live show of a run, so consecutive
                    // live shows share one header.
                    if (isShowLiveNow && !isPrevLiveNow){
                        list.add(Content.Header("Live Now"))
                    }
                    else if (!isEqualRelDate) {
                        // A header is skipped when the previous show starts on the same or a later
                        // day, unless the previous one is live and this one is not. For example, a
                        // live show followed by a show today at 20:00 gets "Later Today" under the
                        // live section.
                        list.add(Content.Header(Date(startTime).relativeDayName().replace("Today", "Later Today")))
                    }
                }
                else
                if (index == 0 || prevStart != null) {
                    // Null occurrences sort last, so this header appears once: before the first
                    // unscheduled show, or at the top when no show has an occurrence.
                    list.add(Content.Header("Not Scheduled"))
                }
                // Every show gets its own entry after whatever header it needed.
                list.add(Content.MainContent(show))
            }
            //if the reminder limit is reached and the user is not subscribed, let them know their reminders are limited!
            if ((favShows.size >= favLimit) && !subscribed) {
                // Counts use the full stored list, not the capped one. At exactly the limit the
                // footer states the limit; with a limit of 5 and 7 favorites it reports 2 hidden
                // shows.
                list.add(Content.Footer(
                    if (favShows.size == favLimit)
                        mApplication.resources.getString(
                            R.string.fav_limit_info,
                            favLimit
                        )
                    else
                        mApplication.resources.getString(R.string.hidden_fav_info, favShows.size - favLimit)
                ))
            }
            list
        })
    }

    fun handleEvent(event: FavoriteShowsEvents) {
        when (event) {
            is FavoriteShowsEvents.OnRemoveShow -> {
                viewModelScope.launch(Dispatchers.IO) {
                    // Reminders are cancelled before removal because disableScheduledReminders
                    // reads this show's stored row by id.
                    disableScheduledReminders(event.show)
                    withContext(Dispatchers.IO) {
                        favoriteShowsRepository.removeShow(event.show)
                    }
                }
            }
            is FavoriteShowsEvents.OnToggleRecurringReminder -> {
                viewModelScope.launch(Dispatchers.IO) {
                    // Enabling only sets the flag here; the notifications themselves are scheduled
                    // by OnSaveReminder.
                    if(!event.enable)
                        disableScheduledReminders(event.favShow)
                    favoriteShowsRepository.toggleRecurringReminder(event.favShow.programmeId, event.enable)
                    // Toasts must be shown on the main thread, hence the switch from the IO
                    // coroutine.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(mApplication, if (event.enable) "Recurring reminder enabled" else "Recurring reminder disabled", Toast.LENGTH_SHORT).show()
                    }
                }

            }
            is FavoriteShowsEvents.OnSaveReminder -> {
                viewModelScope.launch(Dispatchers.IO) {
                    scheduleEnabledReminder(event.favShow)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(mApplication, "Recurring reminder enabled", Toast.LENGTH_SHORT).show()
                    }
                }

            }
            is FavoriteShowsEvents.OnMenuButtonClick, is FavoriteShowsEvents.OnFavoriteShowClick, is FavoriteShowsEvents.OnSubscribeButtonClick -> {}
        }
    }

    /**
     * Only notifications for scheduled ids that are absent from the show table are cancelled; ids
     * still present there are left alone.
     */
    private suspend fun disableScheduledReminders(show: FavoriteShow) {
        //if only one reminder found then the user is disabling the last one
        val enabledReminders = daoFav.getAllSync().filter { it.recurrentEnabled }
        // Requires the show to be stored; an empty result makes the index access throw.
        val disabledReminder = daoFav.getShowById(show.programmeId)[0]
        // A single enabled reminder is taken to be the one being switched off, so the recurring
        // scheduler is stopped.
        if (enabledReminders.size == 1)
            RecurringScheduler.disableRecurringScheduler(mApplication)

        AppDatabase.getDatabase(mApplication).showDao().getAllSync().map { it.id }.let { ids ->
            disabledReminder.scheduledShows.forEach { scheduledShow ->
                if (!ids.contains(scheduledShow)) {
                    NotificationHelper.cancelIntent(scheduledShow, mApplication)
                }
            }
        }
    }

    private suspend fun scheduleEnabledReminder(show: FavoriteShow) {
        logD("Start scheduling")
        // Earlier notifications are cancelled and the saved list cleared before the schedule is
        // rebuilt from a fresh server response.
        val enabledReminder = daoFav.getShowById(show.programmeId)[0]
        //cancel each previously scheduled notification
        enabledReminder.scheduledShows.forEach { NotificationHelper.cancelIntent(it, mApplication) }
        //remove saved scheduled
        enabledReminder.scheduledShows = emptyList()
        logD("ScheduleEnabledReminder: scheduling reminders manually")
        //fetch latest reminders for this specific show
        val postBody = listOf(
                RecurringPostBody(
                        show.programmeId,
                        show.reminder.remindForRepeats,
                        show.reminder.remindForChannels
                )
        )

        // Only IOException is caught and treated like a failed response; any other exception ends
        // the coroutine.
        val response = try {
            mApplication.tvGuideWebService.getShowRecurringData(Gson().toJson(postBody))
        } catch (e: IOException) {
            null
        }
        val scheduledShows = mutableListOf<String>()
        // Set before the loop, so enabledReminder already carries the new prior when it is passed
        // to scheduleNotification.
        enabledReminder.prior = show.reminder.prior
        // On a failed or empty response, or no connection, no notifications are scheduled, yet the
        // show is still stored as enabled with an empty schedule.
        if(response != null && response.isSuccessful && response.body() != null)
            response.body()!!.forEach { reminder ->
                scheduleNotification(reminder, enabledReminder, mApplication)
                // Each returned paId is recorded so a later disable can cancel that notification.
                scheduledShows += reminder.paId
            }
        enabledReminder.recurrentEnabled = true
        enabledReminder.remindForRepeats = show.reminder.remindForRepeats
        enabledReminder.remindForChannels = show.reminder.remindForChannels
        enabledReminder.scheduledShows = scheduledShows
        enabledReminder.modified = true
        // Writes back the updated row, marked modified, with the reminder settings copied from the
        // event's show.
        daoFav.addShow(enabledReminder)
        //schedule the worker
        val isRecurringEnabled = RecurringScheduler.isRecurringSchedulerEnabled(mApplication)
        // The periodic scheduler is started only if it is not already running.
        if (!isRecurringEnabled) {
            logD("ScheduleEnabledReminder: Recurring Scheduler enabled")
            RecurringScheduler.enableRecurringScheduler(mApplication)
        }
    }


    private fun sortAndAdaptData(list: Content) {


    }

}
