/*
 * Drives the channel-list jobs across MainActivity and the list screens: making, applying, editing
 * and deleting a list, the name rules for a new list, and the screens' survival of a recreate and
 * a refused connection. Lists are seeded and read back through Room on a worker thread via
 * `JobRun.io`. My Lists is opened from the toolbar menu. Activities started for a result are built
 * by hand, and their results are handed back through `result`, which nests for editor and picker.
 * Paid paths are reached by setting the account type with `JobRun.account`.
 */
package com.evrodex.tvguideengine.ui.customlists

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.MainActivity
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.billing.AccountType
import com.evrodex.tvguideengine.billing.BillingPeriod
import com.evrodex.tvguideengine.data.AppDatabase
import com.evrodex.tvguideengine.data.dbmodel.DBList
import com.evrodex.tvguideengine.data.dbmodel.ListableChannel
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.helper.SwipeAndDragHelper
import com.evrodex.tvguideengine.server.TvGuideServer
import com.evrodex.tvguideengine.ui.JobRun
import com.evrodex.tvguideengine.ui.dialog.showAddListDialog
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h900dp") // My Lists shows all its rows
class ChannelListsJobTest {
    /**
     * Runs after every test; the last test also stops the server partway through.
     */
    @After
    fun stop() = TvGuideServer.stop()

    /** A list saved in an earlier session (one the user made while premium). */
    private fun storedList() = JobRun.io {
        // Runs off the main thread because Room refuses blocking calls on it.
        AppDatabase.getDatabase(JobRun.app).listDao().insertAll(DBList("Old-1", "Old", 1, arrayListOf(ListableChannel("Second"))))
    }

    private fun storedNames() = JobRun.io {
        // A raw query sorted by name, so the check does not depend on insert order; `use` closes
        // the cursor.
        AppDatabase.getDatabase(JobRun.app).openHelper.readableDatabase.query("SELECT name FROM DBList ORDER BY name")
            .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() }
    }

    /**
     * Waits up to 2 s for the dialog to show; the cast fails if the latest dialog is of another
     * type.
     */
    private fun myLists(main: MainActivity): AlertDialog {
        shadowOf(main).clickMenuItem(R.id.action_list)
        AppRun.settle(main, 2000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun rows(dialog: AlertDialog): List<View> {
        val list = dialog.findViewById<RecyclerView>(R.id.listsRecyclerView)!!
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * `first` throws when no row has that name.
     */
    private fun row(dialog: AlertDialog, name: String) = rows(dialog).first { it.findViewById<TextView>(R.id.itemNameTextView).text.toString() == name }

    /**
     * Waits for a started activity, checks that it is the plans screen and returns its
     * `rejected_action` extra, 0 if absent. Reading the intent removes it from the queue, so the
     * next call sees the next start.
     */
    private fun plansFor(main: MainActivity): Int {
        AppRun.settle(main, 2000) { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(SubscriptionActivity::class.java.name, started.component!!.className)
        return started.getIntExtra("rejected_action", 0)
    }

    /** Runs the activity started for a result from [from] and hands its result back, as the system would. */
    private fun <T : Activity> result(from: Activity, type: Class<T>, drive: (T) -> Unit) {
        val request = shadowOf(from).nextStartedActivityForResult.intent
        assertEquals(type.name, request.component!!.className)
        val activity = Robolectric.buildActivity(type, request).setup().get()
        drive(activity)
        // The driven activity must have finished itself, as a save or an add does.
        assertTrue(activity.isFinishing)
        // A missing result intent is passed on as an empty one.
        shadowOf(from).receiveResult(request, shadowOf(activity).resultCode, shadowOf(activity).resultIntent ?: Intent())
    }

    @Test
    fun aPaidUserMakesAListAndLiveNowShowsOnlyItsChannels() {
        storedList()
        val main = JobRun.home()
        var lists = myLists(main)
        assertEquals(listOf("All Channels", "Old"), rows(lists).map { it.findViewById<TextView>(R.id.itemNameTextView).text.toString() })
        // a free user is sent to the plans screen, both to apply a list and to make one
        row(lists, "Old").findViewById<Button>(R.id.applyListButton).performClick()
        assertEquals(SubscriptionActivity.REJECTED_TYPE_APPLY_LIST, plansFor(main))
        // The refused apply must leave no list applied.
        assertFalse(MyPreferenceManager.isListApplied(main))
        lists.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(SubscriptionActivity.REJECTED_TYPE_NEW_LIST, plansFor(main))

        // Turns the user premium; the same steps now go through.
        JobRun.account(main, AccountType.Premium(BillingPeriod.Monthly))
        lists = myLists(main)
        lists.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The create dialog is the new latest dialog, replacing My Lists.
        AppRun.settle(main, 2000) { ShadowDialog.getLatestDialog() != lists }
        val create = ShadowDialog.getLatestDialog() as AlertDialog
        create.findViewById<EditText>(R.id.listNameEditText)!!.setText("Evening")
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Creating the list starts its editor for a result.
        AppRun.settle(main, 5000) { shadowOf(main).peekNextStartedActivityForResult() != null }
        result(main, ListActivity::class.java) { editor ->
            editor.findViewById<ImageButton>(R.id.addChannelButton).performClick()
            result(editor, BrowseChannelActivity::class.java) { picker ->
                val channels = picker.findViewById<RecyclerView>(R.id.addChannelRecyclerView)
                // Waits until the picker rows are bound; `first` below throws if a named channel
                // is not laid out.
                AppRun.settle(picker, 10_000) { channels.findViewById<View>(R.id.selectChannelBox) != null }
                listOf("Kidz", "News 24", "First London").forEach { name ->
                    (0 until channels.childCount).map { channels.getChildAt(it) }
                        .first { it.findViewById<TextView>(R.id.channelTitle).text.toString() == name }.performClick()
                }
                shadowOf(picker).clickMenuItem(R.id.action_add_channels)
            }
            val list = editor.findViewById<RecyclerView>(R.id.channelListRecyclerView)
            // The adapter is driven through the contract its drag-and-swipe helper calls, rather
            // than through touch gestures.
            val contract = list.adapter as SwipeAndDragHelper.ActionCompletionContract
            contract.onViewMoved(0, 1) // dragged: News 24, Kidz, First London
            contract.onViewSwiped(2) // swiped out: First London
            editor.findViewById<EditText>(R.id.listNameEditText).setText("Evening news")
            shadowOf(editor).clickMenuItem(R.id.action_save_list)
        }
        // After the editor returns, My Lists is the latest dialog again.
        lists = ShadowDialog.getLatestDialog() as AlertDialog
        AppRun.settle(main, 3000) { rows(lists).any { it.findViewById<TextView>(R.id.itemNameTextView).text.toString() == "Evening news" } }
        // Two channels are left after the swipe.
        assertEquals("2 channels", row(lists, "Evening news").findViewById<TextView>(R.id.itemCountTextView).text.toString())
        row(lists, "Evening news").findViewById<Button>(R.id.applyListButton).performClick()
        // Live now then shows only the list's channels, in the list's order.
        AppRun.settle(main) { JobRun.liveChannels(main) == listOf("News 24", "Kidz") }
        assertEquals(listOf("News 24", "Kidz"), JobRun.liveChannels(main))

        // deleting the applied list brings every channel back
        lists = myLists(main)
        // The row's menu button opens a popup, and its edit item starts the editor.
        row(lists, "Evening news").findViewById<ImageButton>(R.id.moreDropDown).performClick()
        JobRun.pickPopupItem(R.id.action_edit_list)
        result(main, ListActivity::class.java) { editor ->
            shadowOf(editor).clickMenuItem(R.id.action_remove_list)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Confirming the removal must make the editor finish itself.
            AppRun.settle(editor, 2000) { editor.isFinishing }
        }
        // Removing the applied list unapplies it: every channel returns and My Lists drops back to
        // two rows.
        AppRun.settle(main) { "First London" in JobRun.liveChannels(main) && rows(lists).size == 2 }
        assertFalse(MyPreferenceManager.isListApplied(main))
        assertEquals(listOf("All Channels", "Old"), rows(lists).map { it.findViewById<TextView>(R.id.itemNameTextView).text.toString() })
    }

    @Test
    fun aNewListNeedsANameNoOtherListHas() {
        storedList()
        val main = JobRun.home()
        showAddListDialog(main)
        val create = ShadowDialog.getLatestDialog() as AlertDialog
        val name = create.findViewById<EditText>(R.id.listNameEditText)!!
        // A blank name, and one equal to Old once trimmed, are each refused with a toast while the
        // dialog stays open.
        for ((typed, refusal) in listOf("  " to "List name can't be empty", " Old " to "Another list already has this name")) {
            name.setText(typed)
            create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            AppRun.settle(main, 2000) { ShadowToast.getTextOfLatestToast() == refusal }
            assertEquals(refusal, ShadowToast.getTextOfLatestToast())
            assertTrue(create.isShowing)
        }
        // Surrounding spaces are trimmed, so the list is saved as "Late" with an id starting
        // "Late-".
        name.setText(" Late ")
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppRun.settle(main, 5000) { shadowOf(main).peekNextStartedActivityForResult() != null }
        val made = shadowOf(main).nextStartedActivityForResult.intent.getSerializableExtra(ListActivity.KEY_EXTRA_LIST) as DBList
        assertEquals("Late", made.name)
        assertTrue(made.id.startsWith("Late-"))
        AppRun.settle(main, 2000) { storedNames() == listOf("Late", "Old") }
        assertEquals(listOf("Late", "Old"), storedNames())
    }

    @Test
    fun listScreensOutliveARecreateAndARefusedConnection() {
        MyPreferenceManager.markDialogAsShown(JobRun.app)
        // Launched through the controller so the activity can be recreated.
        val home = AppRun.launch()
        AppRun.settle(home.get()) { JobRun.liveRows(home.get()).isNotEmpty() }
        showAddListDialog(home.get())
        myLists(home.get())
        home.recreate() // rotated with both dialogs open
        shadowOf(Looper.getMainLooper()).idle()
        // `true` means the shown-dialog count grew, that is, a new dialog appeared.
        fun opens(open: () -> Unit) = ShadowDialog.getShownDialogs().size.let { before -> open(); ShadowDialog.getShownDialogs().size > before }
        assertEquals(listOf(true, true), listOf(opens { myLists(home.get()) }, opens { showAddListDialog(home.get()) }))

        val sent = Intent(JobRun.app, BrowseChannelActivity::class.java).putExtra(BrowseChannelActivity.KEY_LIST, DBList("l", "Mine", 1, arrayListOf()))
        val delivered = Parcel.obtain().run { sent.writeToParcel(this, 0); setDataPosition(0); Intent.CREATOR.createFromParcel(this) } // parcelled, as the system hands it over
        val picker = Robolectric.buildActivity(BrowseChannelActivity::class.java, delivered).setup()
        val channels = { picker.get().findViewById<RecyclerView>(R.id.addChannelRecyclerView) }
        AppRun.settle(picker.get(), 10_000) { channels().findViewById<View>(R.id.selectChannelBox) != null }
        // Ticks the first channel and keeps its title.
        channels().getChildAt(0).performClick()
        val ticked = channels().getChildAt(0).findViewById<TextView>(R.id.channelTitle).text.toString()
        picker.recreate() // rotated before the add action
        shadowOf(picker.get()).clickMenuItem(R.id.action_add_channels)
        // The result holds just the ticked channel, so the tick survived the recreate.
        val list = shadowOf(picker.get()).resultIntent.getSerializableExtra(BrowseChannelActivity.KEY_LIST) as DBList
        assertEquals(listOf(ticked), list.channelNames.map { it.name })

        TvGuideServer.stop() // refused: the picker says so instead of loading on
        // Uses the original intent, because the parcelled one was already used above.
        val offline = Robolectric.buildActivity(BrowseChannelActivity::class.java, sent).setup().get()
        val shown = { AppRun.texts(offline.findViewById(R.id.addChannelRecyclerView)) }
        AppRun.settle(offline, 5_000) { shown().isNotEmpty() }
        // The picker shows one message row instead of channels.
        assertEquals(listOf("No data, try again later"), shown())
    }
}
