/*
 * Shows a splash screen that fetches a token, synchronises remote config, and then waits for the
 * first non-null account status from the shared subscription view model before navigating to home.
 * Each attempt starts a 15 second main-thread timeout and replaces any earlier fetch job, so only
 * one attempt runs at a time. A timeout or a failed fetch switches the screen to an error message
 * with a retry button, and retry runs the same sequence again.
 */
package com.evrodex.tvguideengine.ui.splash

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import com.evrodex.common.getVersionInfo
import com.evrodex.tvguideengine.MyApplication
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.billing.AccountType
import com.evrodex.tvguideengine.data.remoteconfig.RemoteConfigRepository
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.ui.common.SubscriptionStatusViewModel
import com.evrodex.tvguideengine.ui.common.UiViewModel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SplashFragment : Fragment() {

    private val uiModel: UiViewModel by activityViewModels()

    internal val subViewModel: SubscriptionStatusViewModel by activityViewModels()

    /**
     * Holds the current fetch coroutine so that the timeout can cancel it and a new attempt can
     * replace it.
     */
    private var onGoingJob: Job? = null

    /**
     * Runs on the main looper once the timeout expires. It also detaches the observer, so an
     * account status that arrives late cannot navigate away after the error is already shown.
     */
    private val runnable = Runnable {
        requireView().findViewById<TextView>(R.id.errorMessageText).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.retryButton).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

        onGoingJob?.cancel()

        subViewModel.accountStatus.removeObserver(observer)
    }

    /**
     * Created in onCreate, which runs before onViewCreated first schedules the timeout, so it is
     * initialised before any use.
     */
    private lateinit var handler: Handler

    private fun setOnGoingJob(value: Job?) {
        // Cancelling a still-active earlier job keeps two fetches from both attaching the
        // observer.
        if (onGoingJob?.isActive == true) onGoingJob?.cancel()
        onGoingJob = value
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Create a Handler
        handler = Handler(Looper.getMainLooper())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // An empty version is shown when no version info is returned.
        val version = getVersionInfo(requireContext())?.first ?: ""

        requireView().findViewById<TextView>(R.id.appVersionView).text = "Version $version"

        // Retry puts the screen back into its loading state, and the repeated call restarts the
        // timeout.
        requireView().findViewById<Button>(R.id.retryButton)
            .setOnClickListener {
                requireView().findViewById<TextView>(R.id.errorMessageText).visibility =
                    View.INVISIBLE
                requireView().findViewById<Button>(R.id.retryButton).visibility = View.INVISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

                retrieveAppConfigs(view)
            }

        retrieveAppConfigs(view)
    }

    /**
     * A null account status is ignored; only the first non-null value triggers navigation.
     */
    private val observer: Observer<AccountType?> = Observer {
        it?.let {
            subViewModel.accountStatus.removeObserver(observer)
            // Detached before navigating, so a later status change on the same model cannot
            // trigger a second navigation.
            findNavController().navigate(R.id.nav_home)
        }
    }

    private fun navigateToHome(view: View): Boolean {
        findNavController().navigate(R.id.nav_home)
        return true
    }

    private fun retrieveAppConfigs(view: View) {

        // Dropping any pending timeout first gives each retry a full 15 seconds instead of letting
        // the old deadline fire early.
        handler.removeCallbacks(runnable)
        // Show the error state if configs are not ready within 15 seconds
        handler.postDelayed(runnable, 15000)
        setOnGoingJob(lifecycleScope.launch {
            try {
                // Inside the try, so a failed cast, token fetch or config sync all lead to the
                // error state.
                val application = view.context.applicationContext as MyApplication
                application.getToken()

                RemoteConfigRepository.ensureSynchronized()
            } catch (ioe: Exception) {
                if (ioe is CancellationException) throw ioe // the view may be gone: the time-out or onDestroy cancelled
                requireView().findViewById<TextView>(R.id.errorMessageText).visibility =
                    View.VISIBLE
                requireView().findViewById<Button>(R.id.retryButton).visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility =
                    View.INVISIBLE
                return@launch
            }

            // Tied to the view's lifecycle, so this observer stays attached until it navigates, the
            // timeout runnable removes it or the view is destroyed (a recreated view observes anew).
            subViewModel.let { model ->
                model.accountStatus.observe(viewLifecycleOwner, observer)
            }
        })

    }

    override fun onStart() {

        super.onStart()

        // postValue hands the state to the main thread later rather than setting it immediately,
        // and every menu flag in it is false.
        uiModel.visibleContent.postValue(
            ActionBarState(
                false,
                false,
                false,
                "",
                null,
                null,
                null,
                null,
                null,
                false,
                MenuState(false, false, false, false, false, false, false, false, false, false),
                false,
                false,
                true,
                false
            )
        )
    }


    override fun onDestroyView() {
        super.onDestroyView()

        // Stops the timeout here because the runnable calls requireView, which throws once the
        // view is destroyed.
        handler.removeCallbacks(runnable)
    }
}
