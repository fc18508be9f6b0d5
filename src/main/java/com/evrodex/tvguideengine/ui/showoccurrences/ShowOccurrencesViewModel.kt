/*
 * Builds the rows of the show occurrences screen from the episodes ShowOccRepository returns for
 * one programme. Each emission passes through the mapper observer, which posts header, episode,
 * empty and menu rows into a MediatorLiveData exposed as episodes. init attaches the first source.
 * A repeats-setting change swaps it for a fresh one.
 */
package com.evrodex.tvguideengine.ui.showoccurrences

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.SavedStateHandle
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.data.showocc.ShowOccRepository
import com.evrodex.tvguideengine.domain.domainmodel.Episode
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.relativeDayName
import com.evrodex.tvguideengine.helper.startOfDay
import java.util.Date

class ShowOccurrencesViewModel(application: Application, handle: SavedStateHandle) : AndroidViewModel(application) {

    private val mApplication get() = getApplication<MyApplication>()
    private val programmeId: String? = handle.get("programmeId")
    /**
     * The assertion makes construction throw if the saved state lacks programmeTitle.
     */
    private val programmeTitle: String = handle.get("programmeTitle")!!
    private val showOccRepo = ShowOccRepository(mApplication.tvGuideWebService)
    private lateinit var episodesSource: LiveData<List<Episode>>
    private val _episodes = MediatorLiveData<List<Content>>()
    /**
     * Reads the repeats preference on every emission and keeps episodes in start order, dropping
     * those already ended and, when the preference is off, repeats.
     */
    private val mapper = Observer<List<Episode>> { epis ->
        val result = mutableListOf<Content>()
        val now = System.currentTimeMillis()

        val timeFiltered  = epis
            .sortedBy { it.startTimestamp }
            .filter {(MyPreferenceManager.includeRepeats(application) || !it.isRepeat) &&  now <= it.endTimestamp }

        for ((index, e) in timeFiltered.withIndex()) {
            val prev = timeFiltered.getOrNull(index - 1)
            val prevStart = prev?.startTimestamp
            val prevEnd = prev?.endTimestamp
            val currStart = e.startTimestamp
            val currEnd = e.endTimestamp

            // Both bounds are inclusive, so an episode ending exactly at now still counts as live.
            val liveNow = currStart <= now && now <= currEnd

            // Headers go before the first entry, at the start and end of the live block, and on each new day
            if (liveNow && (prevStart == null || !(prevStart <= now && now <= prevEnd!!)))
                result.add(Content.Header("Live Now"))
            else if (prevStart == null || (prevStart <= now && now <= prevEnd!!) && !liveNow
                || Date(currStart).startOfDay() > Date(prevStart).startOfDay()
            ) {
                val day = Date(currStart).relativeDayName().replace("Today", "Later Today")
                result.add(Content.Header(day))
            }

            result.add(Content.MainContent(e))
        }

        // The menus row is inserted at index 0 afterwards, so it always comes first and NoContent
        // appears only when no episode survived filtering.
        if (result.isEmpty())
            result.add(Content.NoContent)

        result.add(0, Content.Menus(MyPreferenceManager.includeRepeats(application)))

        _episodes.postValue(result)
    }

    init {
        episodesSource = showOccRepo.getEpisodes(programmeId, programmeTitle,
            MyPreferenceManager.getProvider(mApplication),"["+ MyPreferenceManager.getRegions(mApplication)+"]")
        _episodes.addSource(episodesSource, mapper)
    }

    fun handleEvent(event: ShowOccEvents) {
        when(event) {
            is ShowOccEvents.OnShowRepeatsCheckChange -> {
                // The setting is persisted before the new fetch so the mapper filters the next
                // emission with it.
                MyPreferenceManager.persistIncludeRepeats(mApplication, event.showRepeats)

                // The old source is removed first so its later emissions no longer reach the
                // mediator.
                _episodes.removeSource(episodesSource)
                episodesSource = showOccRepo.getEpisodes(programmeId, programmeTitle,
                    MyPreferenceManager.getProvider(mApplication),"["+ MyPreferenceManager.getRegions(mApplication)+"]")
                _episodes.addSource(episodesSource, mapper)
            }
            is ShowOccEvents.OnEpisodeClick -> {}
        }
    }

    val episodes: LiveData<List<Content>> = _episodes
}
