package com.evrodex.tvguideengine.ui

import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.findNavController
import androidx.viewpager.widget.ViewPager
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.billing.AccountType
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.FavoriteShowDB
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** What the job tests of favourites, recurring reminders, channel lists and genre order do as a user would. */
object JobRun {
    val app get() = RuntimeEnvironment.getApplication() as MyApplication

    /** Runs [block] off the main thread, as Room wants of its blocking queries. */
    fun <T> io(block: () -> T): T {
        app // created on the main thread, as Android does
        var result: T? = null
        Thread { result = block() }.apply { start(); join() }
        @Suppress("UNCHECKED_CAST")
        return result as T
    }

    /** A followed programme, as an earlier session left it. */
    fun stored(show: FavoriteShowDB) = runBlocking { AppDatabase.getDatabase(app).favoriteShow().addShow(show) }

    /** The app as a second launch finds it (onboarding done), on Live now with its rows shown. */
    fun home(): MainActivity {
        MyPreferenceManager.markDialogAsShown(app)
        val main = AppRun.launch().get()
        AppRun.settle(main) { liveRows(main).isNotEmpty() }
        return main
    }

    fun tab(main: MainActivity, id: Int) {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = id
    }

    /** The rows of the Live now page on screen (the current page of the genre tabs). */
    fun liveRows(main: MainActivity): List<View> {
        val pager = main.findViewById<ViewPager>(R.id.containerViewPager) ?: return emptyList()
        val page = (0 until pager.childCount).map { pager.getChildAt(it) }.firstOrNull { it.left == pager.scrollX }
        val rows = page?.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.channelsRecyclerView) ?: return emptyList()
        return (0 until rows.childCount).map { rows.getChildAt(it) }
    }

    /** Channel names of the Live now rows on screen ("0:00 - 6:00 • • First London"). */
    fun liveChannels(main: MainActivity) =
        liveRows(main).map { it.findViewById<TextView>(R.id.show_interval).text.toString().substringAfterLast("• ") }

    /** Taps a Live now row and waits for its channel page with the follow button in the header. */
    fun openLiveRow(main: MainActivity, index: Int) {
        AppRun.settle(main) { liveRows(main).size > index }
        liveRows(main)[index].performClick()
        AppRun.settle(main) {
            main.findNavController(R.id.nav_host_fragment).currentDestination?.id == R.id.nav_detail &&
                main.findViewById<ImageButton>(R.id.followShowButton).isShown
        }
    }

    /** The items of the popup menu on screen. */
    fun popupItems(): List<MenuItem> {
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        return (0 until list.adapter.count).map { list.adapter.getItem(it) as MenuItem }
    }

    fun pickPopupItem(id: Int) {
        val list = shadowOf(app).latestPopupWindow.contentView as ListView
        list.performItemClick(null, popupItems().indexOfFirst { it.itemId == id }, 0)
    }

    /** Test code only: the account type billing would report (billing answers unpaid here). */
    @Suppress("UNCHECKED_CAST")
    fun account(main: MainActivity, type: AccountType) {
        val status = ViewModelProvider(main)[SubscriptionStatusViewModel::class.java]
        (SubscriptionStatusViewModel::class.java.getDeclaredField("_accountStatus").apply { isAccessible = true }
            .get(status) as MutableLiveData<AccountType>).value = type
    }
}
