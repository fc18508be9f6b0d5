/*
 * Checks two start-up rules under Robolectric: how MyApplication.getToken waits for, keeps or
 * repeats the token fetch tracked in its private tokenSynchronized LiveData, and how the splash
 * screen reacts to a remote-config fetch that never ends. getToken is started undispatched, so
 * isCompleted right after the call shows whether it returned at once. result() then pumps the main
 * looper until the Deferred completes. The splash test swaps RemoteConfigRepository's task before
 * launch and moves the looper clock past the 15-second mark.
 */
package com.evrodex.tvguideengine

import android.os.Looper
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.navigation.findNavController
import com.evrodex.tvguideengine.MyApplication.TokenResult
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import com.evrodex.tvguideengine.server.TvGuideServer
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.database.DatabaseError
import java.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The rules the start rests on: MyApplication's token states, the splash's time-out and retry. */
@RunWith(RobolectricTestRunner::class)
class StartRulesTest {
    /**
     * The application under test, cast so its token methods and fields can be reached.
     */
    private val app = RuntimeEnvironment.getApplication() as MyApplication
    /**
     * The token the tests expect from every successful fetch, both as getToken's result and in the
     * stored preferences.
     */
    private val token = "stand-in-4f9c2e7a1b6d3085c2a9e1f4"

    @After
    fun stop() {
        // Stops the server after every test so that a running one cannot answer requests in the
        // next test.
        TvGuideServer.stop()
    }

    /**
     * UNDISPATCHED runs getToken up to its first suspension inside this call. If the Deferred is
     * already complete on return, the token was handed out without waiting for any fetch.
     */
    private fun getToken(): Deferred<String> = MainScope().async(start = CoroutineStart.UNDISPATCHED) { app.getToken() }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun Deferred<String>.result(): String {
        // Idles the main looper every 5 ms so the main-thread work that ends the fetch can run.
        // There is no time limit, so a fetch that never ends blocks the test.
        while (!isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // getCompleted throws before completion, which the loop rules out; it is experimental API,
        // hence the opt-in.
        return getCompleted()
    }

    @Test
    fun getTokenWaitsForTheFetchInFlightKeepsASuccessAndFetchesAgainAfterAFailureOrInvalidation() {
        // Reads the private state through reflection so the test can both check it and force it.
        @Suppress("UNCHECKED_CAST")
        val state = MyApplication::class.java.getDeclaredField("tokenSynchronized").apply { isAccessible = true }
            .get(app) as MutableLiveData<TokenResult?>
        // The app began a fetch at launch, so the state is Synchronizing before the test calls
        // getToken.
        assertEquals(TokenResult.Synchronizing, state.value) // the start's fetch

        val first = getToken()
        // While that fetch runs, the call does not return at once; it waits and then yields the
        // token, which is also stored in preferences.
        assertFalse(first.isCompleted)
        assertEquals(token, first.result())
        assertEquals(token, MyPreferenceManager.getAccessToken(app))
        // After a success the next call completes during its undispatched start, without waiting.
        assertTrue(getToken().isCompleted)

        // DatabaseError has no public constructor, so it is built by reflection. Once the state is
        // set to Failure, the next call waits for a new fetch.
        state.value = TokenResult.Failure(DatabaseError::class.java.getDeclaredConstructor(String::class.java)
            .apply { isAccessible = true }.newInstance("Permission denied"))
        val afterFailure = getToken()
        assertFalse(afterFailure.isCompleted)
        assertEquals(token, afterFailure.result())

        // Invalidating the token likewise makes the next call wait for a fresh fetch.
        app.invalidateToken()
        val afterInvalidation = getToken()
        assertFalse(afterInvalidation.isCompleted)
        assertEquals(token, afterInvalidation.result())
    }

    @Test
    fun theSplashOffersARetryAfter15SecondsWithoutRemoteConfigAndTheRetryGoesHome() {
        val fetch = TaskCompletionSource<Boolean>()
        // The task stays incomplete until setResult is called, and it is assigned before launch so
        // the splash waits on it.
        RemoteConfigRepository.fetchAndActivateTask = fetch.task // a remote config fetch that does not end
        val activity = AppRun.launch().get()
        val shown = { id: Int -> activity.findViewById<View>(id).isShown }
        val destination = { activity.findNavController(R.id.nav_host_fragment).currentDestination?.id }

        // At 14 seconds of looper time the splash still shows only its progress bar.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14))
        assertEquals(listOf(false, false, true), listOf(shown(R.id.errorMessageText), shown(R.id.retryButton), shown(R.id.progressBar)))
        // Two more seconds cross 15: the error text and retry button appear, the progress bar
        // hides, and navigation stays on the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf(true, true, false), listOf(shown(R.id.errorMessageText), shown(R.id.retryButton), shown(R.id.progressBar)))
        assertEquals(R.id.splashFragment, destination())

        // Retry returns to the loading state. Once the fetch completes with true, settle runs the
        // app until it reaches nav_home.
        activity.findViewById<View>(R.id.retryButton).performClick()
        assertEquals(listOf(false, false, true), listOf(shown(R.id.errorMessageText), shown(R.id.retryButton), shown(R.id.progressBar)))
        fetch.setResult(true)
        AppRun.settle(activity) { destination() == R.id.nav_home }
        assertEquals(R.id.nav_home, destination())
    }
}
