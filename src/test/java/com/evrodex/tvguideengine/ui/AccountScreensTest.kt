/*
 * Opens PrioritySupportActivity and SubscriptionActivity with intent extras and reads what they
 * show. The support-form test fills the fields, presses send, and checks each field's error and
 * that no dialog appears. The plans test passes a JSON plan list and a rejected-action code, then
 * looks for the matching banner among the screen's texts.
 */
package com.evrodex.tvguideengine.ui

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.evrodex.tvguideengine.AppRun
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.data.netmodel.PurchaseSupportInfo
import com.evrodex.tvguideengine.ui.prioritysupport.PrioritySupportActivity
import com.evrodex.tvguideengine.ui.subscribtion.SubscriptionActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** The rules of the plans and priority-support screens, opened as the app opens them. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * The getter reads the application again on every access.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun supportFormChecksEachFieldBeforeSending() {
        val form = Robolectric.buildActivity(PrioritySupportActivity::class.java, Intent(app, PrioritySupportActivity::class.java)
            .putExtra("support_info", PurchaseSupportInfo(true, "GPA.1", "tok", true, true, "N/A"))).setup().get()
        fun field(id: Int) = form.findViewById<EditText>(id)
        fun send() = form.findViewById<View>(R.id.sendButton).performClick()
        // The email is one the form rejects as invalid, the subject is only spaces, and the
        // message is valid.
        field(R.id.emailEditText).setText("viewer@mail")
        field(R.id.subjectEditText).setText("   ")
        field(R.id.messageEditText).setText("Hello")
        send()
        assertEquals("This has to be a valid email address", field(R.id.emailEditText).error)
        assertEquals("This field is required", field(R.id.subjectEditText).error)
        assertNull(field(R.id.messageEditText).error)
        // An empty email reports that the field is required rather than that it is invalid.
        field(R.id.emailEditText).setText("")
        send()
        assertEquals("This field is required", field(R.id.emailEditText).error)
        assertNull(ShadowDialog.getLatestDialog()) // nothing was sent
    }

    @Test
    fun plansShowTheBannerOfEachRejectedAction() {
        // Builds the activity, lets it settle for up to a second, then collects every text in its
        // window.
        fun plans(json: String, rejected: Int) = Robolectric.buildActivity(SubscriptionActivity::class.java,
            Intent(app, SubscriptionActivity::class.java).putExtra("extra_data", json).putExtra("rejected_action", rejected))
            .setup().get().let { AppRun.texts(it.window.decorView.also { _ -> AppRun.settle(it, 1_000) }) }
        // A single monthly premium plan, serialised with Gson into the activity's extra data.
        val json = Gson().toJson(listOf(SubscriptionActivity.SubscriptionData("Premium (TV Guide)", "", "", "1.99", "£", "month", "premium_version")))
        // Each rejected-action code shows its own banner. The check matches by prefix, so the
        // banner may continue past the expected words.
        mapOf(1 to "Creating new lists is a premium feature", 3 to "Free accounts can follow up to 4 shows").forEach { (rejected, banner) ->
            assertTrue(banner, plans(json, rejected).any { it.startsWith(banner) })
        }
        // plans not loaded (no store): a notice and no plan
        assertEquals(listOf("Subscriptions", "Couldn't retrieve subscription data"), plans("null", 3))
    }
}
