/*
 * Reads and writes the app's settings, caches and one-time flags as key/value pairs in the default
 * shared preferences. Each accessor fetches the preferences anew and writes with apply(), so
 * writes are asynchronous but visible to reads straight away. Some values are stored as JSON
 * through Gson: the applied channel list and the timeline and prime-time caches. Keys ending in
 * "_" are prefixes joined to an id or genre key, giving one entry per id. The theme methods share
 * "auto_theme" and "enable_dark_mode" with the settings screen, so their defaults must match that
 * screen's.
 */
package com.evrodex.tvguideengine.helper

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.data.netmodel.ListChannelsResponse
import com.evrodex.tvguideengine.ui.common.SortStatus
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The user's settings and one-time flags, in the default shared preferences (the settings screen
 * writes "auto_theme" and "enable_dark_mode" there too).
 */
object MyPreferenceManager {
    private const val KEY_PROVIDER = "provider"
    private const val KEY_REGION = "region"
    private const val KEY_BBC_REGION = "bbc_region"
    private const val KEY_ITV_REGION = "itv_region"
    private const val KEY_TIME_SYSTEM = "time_system"
    private const val KEY_PRIME_TIME_START = "prime_time_start"
    private const val KEY_PRIME_TIME_END = "prime_time_end"
    private const val KEY_INCLUDE_RADIOS = "include_radios"
    private const val KEY_INCLUDE_REPEATS = "include_repeats"
    private const val KEY_SORT_STATUS = "sort_status"
    private const val KEY_APPLIED_LIST = "applied_list"
    /**
     * The genre's key is appended, e.g. "genre_order_drama".
     */
    private const val KEY_GENRE_ORDER = "genre_order_"
    private const val KEY_HOME_TAB = "home_tab"
    private const val KEY_AUTO_THEME = "auto_theme"
    private const val KEY_DARK_MODE = "enable_dark_mode"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_PREMIUM_USER = "premium_user"
    private const val KEY_DIALOG_SHOWN = "onboarding_dialog_shown"
    private const val KEY_DARK_THEME_DIALOG_SHOWN = "dark_theme_dialog_shown"
    private const val KEY_RECURRING_SHOWCASE_SHOWN = "recurring_showcase_shown"
    private const val KEY_TUTORIAL_SNACK_SHOWN = "tutorial_snack_shown"
    private const val KEY_LEGACY_RATE_DIALOG_SHOWN = "rate_dialog_shown"
    private const val KEY_LEGACY_RATE_LOGGED = "legacy_rate_logged"
    /**
     * The order id is appended, so each order keeps its own flag.
     */
    private const val KEY_HOLD_DIALOG_SHOWN = "hold_dialog_shown_"
    private const val KEY_DENIED_UPDATE_VERSION = "denied_update_version"
    /**
     * The timeline or prime-time id is appended; each id has its own JSON cache entry.
     */
    private const val KEY_TIMELINE_CACHE = "timeline_cache_"
    private const val KEY_PRIMETIME_CACHE = "primetime_cache_"

    /**
     * Looked up on every call, so the object holds no context.
     */
    private fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Flags are false until set.
     */
    private fun flag(context: Context, key: String) = prefs(context).getBoolean(key, false)

    /**
     * Only ever writes true; no method here clears these flags.
     */
    private fun setFlag(context: Context, key: String) = prefs(context).edit().putBoolean(key, true).apply()

    private fun putString(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()

    /**
     * Empty string when no provider has been chosen.
     */
    fun getProvider(context: Context): String = prefs(context).getString(KEY_PROVIDER, "")!!

    fun persistProvider(value: String, context: Context) = putString(context, KEY_PROVIDER, value)

    fun getRegion(context: Context): String = prefs(context).getString(KEY_REGION, "")!!

    fun persistRegion(value: String, context: Context) = putString(context, KEY_REGION, value)

    fun getBbcRegion(context: Context): String = prefs(context).getString(KEY_BBC_REGION, "")!!

    fun persistBbcRegion(value: String, context: Context) = putString(context, KEY_BBC_REGION, value)

    fun getItvRegion(context: Context): String = prefs(context).getString(KEY_ITV_REGION, "")!!

    fun persistItvRegion(value: String, context: Context) = putString(context, KEY_ITV_REGION, value)

    /**
     * The chosen regions as quoted, comma-separated items (callers wrap them in brackets), e.g.
     * "London","Meridian"; empty when none is chosen.
     */
    fun getRegions(context: Context): String =
        listOf(getRegion(context), getBbcRegion(context), getItvRegion(context))
            .filter { it.isNotEmpty() }.joinToString(",") { "\"$it\"" }

    /**
     * 12 or 24; 24 without a context or a choice.
     */
    fun retrieveTimeSystem(context: Context?): Int = context?.let { prefs(it).getInt(KEY_TIME_SYSTEM, 24) } ?: 24

    /**
     * A null context writes nothing.
     */
    fun persistTimeSystem(context: Context?, timeSystem: Int) {
        context?.let { prefs(it).edit().putInt(KEY_TIME_SYSTEM, timeSystem).apply() }
    }

    /**
     * Start and end of the prime-time spot ("HH:mm", 21:00 to 22:00 until chosen) as times of day.
     */
    fun getPrimeTimeDates(context: Context): Pair<Date, Date> {
        // HH:mm parses to that time of day on the formatter's epoch date; only hours and minutes
        // are used afterwards.
        val format = SimpleDateFormat("HH:mm", Locale.UK)
        // A stored string not in HH:mm form makes parse throw.
        return Pair(
            format.parse(prefs(context).getString(KEY_PRIME_TIME_START, "21:00")!!)!!,
            format.parse(prefs(context).getString(KEY_PRIME_TIME_END, "22:00")!!)!!
        )
    }

    /**
     * Both strings must be HH:mm for getPrimeTimeDates to read them back.
     */
    fun persistPrimeTimeSpot(context: Context, start: String, end: String) =
        prefs(context).edit().putString(KEY_PRIME_TIME_START, start).putString(KEY_PRIME_TIME_END, end).apply()

    /**
     * The prime-time spot on the day of date, as ISO strings; an end not after the start falls on
     * the next day.
     */
    @Suppress("DEPRECATION")
    fun getPrimeTimeIsoStrings(context: Context, date: Date): Pair<String, String> {
        // Only the hour and minute of each Date are used below.
        val (start, end) = getPrimeTimeDates(context)
        // Puts the hour and minute of time onto the calendar built from date.startOfDay(), leaving
        // its other fields as they are.
        fun on(time: Date) = Calendar.getInstance().apply {
            this.time = date.startOfDay()
            set(Calendar.HOUR_OF_DAY, time.hours)
            set(Calendar.MINUTE, time.minutes)
        }
        val from = on(start)
        val to = on(end)
        // For example, 23:00 to 01:00 moves the end to 01:00 on the next day. A start equal to the
        // end also moves the end, giving a 24-hour spot.
        if (!to.after(from)) to.add(Calendar.DAY_OF_MONTH, 1)
        // Both bounds are formatted with toIsoString.
        return Pair(from.time.toIsoString(), to.time.toIsoString())
    }

    /**
     * Radios are left out until the user includes them.
     */
    fun includeRadios(context: Context): Boolean = flag(context, KEY_INCLUDE_RADIOS)

    fun setIncludeRadios(context: Context, include: Boolean) = prefs(context).edit().putBoolean(KEY_INCLUDE_RADIOS, include).apply()

    /**
     * Unlike radios, repeats are included by default.
     */
    fun includeRepeats(context: Context): Boolean = prefs(context).getBoolean(KEY_INCLUDE_REPEATS, true)

    fun persistIncludeRepeats(context: Context, include: Boolean) =
        prefs(context).edit().putBoolean(KEY_INCLUDE_REPEATS, include).apply()

    /**
     * A stored name not in SortStatus makes valueOf throw.
     */
    fun getSortStatus(context: Context): SortStatus =
        SortStatus.valueOf(prefs(context).getString(KEY_SORT_STATUS, SortStatus.SORT_PROVIDER_POS.name)!!)

    /**
     * The sort menu item of the stored order.
     */
    fun getSortStatusId(context: Context): Int = sortItemIds.getValue(getSortStatus(context))

    /**
     * An item id not in sortItemIds is ignored and nothing is stored.
     */
    fun persistSortStatus(itemId: Int, context: Context) =
        sortItemIds.entries.firstOrNull { it.value == itemId }?.let { putString(context, KEY_SORT_STATUS, it.key.name) }

    /**
     * Links each sort order to its menu item. A SortStatus missing here makes getSortStatusId
     * throw, because getValue has no default.
     */
    private val sortItemIds = mapOf(
        SortStatus.SORT_PROVIDER_POS to R.id.sort_provider_pos, SortStatus.SORT_A_Z to R.id.sort_a_z,
        SortStatus.SORT_Z_A to R.id.sort_z_a, SortStatus.SORT_RECENT to R.id.sort_recent, SortStatus.SORT_DRAG to R.id.sort_drag
    )

    /**
     * Stores a JSON snapshot of the whole list, channels included; later edits to the database row
     * do not reach it until the list is applied again.
     */
    fun applyList(context: Context, list: DBList) = putString(context, KEY_APPLIED_LIST, Gson().toJson(list))

    fun clearAppliedList(context: Context) = prefs(context).edit().remove(KEY_APPLIED_LIST).apply()

    /**
     * Null when no list is applied; the JSON is parsed again on every call.
     */
    fun getAppliedList(context: Context): DBList? =
        prefs(context).getString(KEY_APPLIED_LIST, null)?.let { Gson().fromJson(it, DBList::class.java) }

    /**
     * A null context counts as no list applied.
     */
    fun isListApplied(context: Context?): Boolean = context != null && getAppliedList(context) != null

    /**
     * Names in the list's stored order; empty when there is no context or no list.
     */
    fun getAppliedListChannelsNameList(context: Context?): List<String> =
        context?.let { getAppliedList(it) }?.channelNames?.map { it.name } ?: emptyList()

    /**
     * The applied list's channel names as a JSON array, or null when no list is applied.
     */
    fun getAppliedListChannelsString(context: Context): String? =
        if (isListApplied(context)) Gson().toJson(getAppliedListChannelsNameList(context)) else null

    /**
     * Place of a genre in the user's order; genres never ordered come after all others.
     */
    fun retrieveGenreOrder(context: Context, key: String): Int = prefs(context).getInt(KEY_GENRE_ORDER + key, Int.MAX_VALUE)

    /**
     * Lower indexes sort first in retrieveGenreOrder.
     */
    fun persistGenreOrder(context: Context, key: String, index: Int) =
        prefs(context).edit().putInt(KEY_GENRE_ORDER + key, index).apply()

    /**
     * Tab 0 until the user picks another.
     */
    fun getHomeTabPos(context: Context): Int = prefs(context).getInt(KEY_HOME_TAB, 0)

    fun persistHomeTabPos(context: Context, position: Int) = prefs(context).edit().putInt(KEY_HOME_TAB, position).apply()

    /**
     * Night mode for AppCompatDelegate: the system's until the user picks light or dark (the
     * settings screen's defaults).
     */
    fun getDarkModePref(context: Context): Int = when {
        // Automatic theme is on by default, so the system setting is followed until turned off.
        prefs(context).getBoolean(KEY_AUTO_THEME, true) -> defaultSystemTheme()
        // Dark mode is read only when the automatic theme is off.
        prefs(context).getBoolean(KEY_DARK_MODE, false) -> AppCompatDelegate.MODE_NIGHT_YES
        else -> AppCompatDelegate.MODE_NIGHT_NO
    }

    /**
     * For example, MODE_NIGHT_YES stores auto false and dark true; MODE_NIGHT_NO stores both
     * false; the defaultSystemTheme() mode stores auto true.
     */
    fun persistDarkModePref(context: Context, mode: Int) = prefs(context).edit()
        .putBoolean(KEY_AUTO_THEME, isDefaultSystemTheme(mode))
        .putBoolean(KEY_DARK_MODE, mode == AppCompatDelegate.MODE_NIGHT_YES).apply()

    /**
     * Empty string when no token is stored.
     */
    fun getAccessToken(context: Context): String = prefs(context).getString(KEY_ACCESS_TOKEN, "")!!

    fun persistAccessToken(value: String, context: Context) = putString(context, KEY_ACCESS_TOKEN, value)

    /**
     * False until setPremiumUser stores true.
     */
    fun isPremiumUser(context: Context): Boolean = flag(context, KEY_PREMIUM_USER)

    fun setPremiumUser(context: Context, premium: Boolean) = prefs(context).edit().putBoolean(KEY_PREMIUM_USER, premium).apply()

    fun dialogShown(context: Context) = flag(context, KEY_DIALOG_SHOWN)

    fun markDialogAsShown(context: Context) = setFlag(context, KEY_DIALOG_SHOWN)

    fun darkThemeDialogShown(context: Context) = flag(context, KEY_DARK_THEME_DIALOG_SHOWN)

    fun markDarkThemeDialogAsShown(context: Context) = setFlag(context, KEY_DARK_THEME_DIALOG_SHOWN)

    fun recurringShowcaseDialogShown(context: Context) = flag(context, KEY_RECURRING_SHOWCASE_SHOWN)

    fun markRecurringShowcaseDialogAsShown(context: Context) = setFlag(context, KEY_RECURRING_SHOWCASE_SHOWN)

    fun tutorialSnackShown(context: Context) = flag(context, KEY_TUTORIAL_SNACK_SHOWN)

    fun markTutorialSnackBarAsShown(context: Context) = setFlag(context, KEY_TUTORIAL_SNACK_SHOWN)

    fun legacyRateDialogShown(context: Context) = flag(context, KEY_LEGACY_RATE_DIALOG_SHOWN)

    fun legacyRateLogged(context: Context) = flag(context, KEY_LEGACY_RATE_LOGGED)

    fun markLegacyRateAsLogged(context: Context) = setFlag(context, KEY_LEGACY_RATE_LOGGED)

    /**
     * Tracked per order, so the dialog shows once for each order id.
     */
    fun dialogShownForOrderId(context: Context, orderId: String) = flag(context, KEY_HOLD_DIALOG_SHOWN + orderId)

    fun markDialogAsShownForOrderId(context: Context, orderId: String) = setFlag(context, KEY_HOLD_DIALOG_SHOWN + orderId)

    /**
     * contains tells "never denied" (null) apart from a stored version 0.
     */
    fun retrieveDeniedUpdateVersion(context: Context): Int? =
        prefs(context).let { if (it.contains(KEY_DENIED_UPDATE_VERSION)) it.getInt(KEY_DENIED_UPDATE_VERSION, 0) else null }

    fun persistDeniedUpdateVersion(context: Context, version: Int) =
        prefs(context).edit().putInt(KEY_DENIED_UPDATE_VERSION, version).apply()

    /**
     * An empty ListChannelsResponse when nothing is cached for this id.
     */
    fun retrieveCachedTimelineData(context: Context, id: String): ListChannelsResponse = cached(context, KEY_TIMELINE_CACHE + id)

    fun cacheTimelineData(context: Context, id: String, data: ListChannelsResponse) =
        putString(context, KEY_TIMELINE_CACHE + id, Gson().toJson(data))

    fun retrieveCachedPrimetimeData(context: Context, id: String): ListChannelsResponse = cached(context, KEY_PRIMETIME_CACHE + id)

    fun cachePrimetimeData(context: Context, id: String, data: ListChannelsResponse) =
        putString(context, KEY_PRIMETIME_CACHE + id, Gson().toJson(data))

    /**
     * A missing key gives an empty response rather than null.
     */
    private fun cached(context: Context, key: String): ListChannelsResponse =
        prefs(context).getString(key, null)?.let { Gson().fromJson(it, ListChannelsResponse::class.java) } ?: ListChannelsResponse()
}
