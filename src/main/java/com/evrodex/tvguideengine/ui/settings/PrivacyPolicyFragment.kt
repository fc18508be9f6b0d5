/*
 * Shows the privacy policy web page in a WebView and hides the shared action bar content while
 * this screen is up. onCreate posts an ActionBarState with no logo, no title and all six menu
 * flags off to the activity-scoped UiViewModel. onCreateView inflates the layout. onViewCreated
 * loads the URL from string resources and then clears the shared loading flag.
 */
package com.evrodex.tvguideengine.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.ActionBarState
import com.evrodex.tvguideengine.domain.domainmodel.MenuState
import com.evrodex.tvguideengine.ui.common.UiViewModel

class PrivacyPolicyFragment : Fragment() {

    /**
     * The view model is scoped to the activity, so values posted here change the host's action bar
     * and loading state for every fragment that observes them.
     */
    private val uiModel: UiViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the logo, title and every menu item for this screen. It is posted
        // from onCreate, so it is queued before the view exists.
        uiModel.visibleContent.postValue(
            ActionBarState(
                logo = null,
                title = null,
                menusState = MenuState(
                    searchMenuVisible = false,
                    sortMenuVisible = false,
                    providerMenusVisible = false,
                    regionMenuVisible = false,
                    bbcRegionMenuVisible = false,
                    itvRegionMenuVisible = false
                )
            )
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_privacy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Setting a plain WebViewClient keeps links that are followed on the page inside this
        // WebView instead of passing them to an external browser.
        view.findViewById<WebView>(R.id.privacyView).webViewClient = WebViewClient()
        // requireView() returns the view passed in, because onViewCreated runs after onCreateView
        // has returned it.
        requireView().findViewById<WebView>(R.id.privacyView).loadUrl(
            getString(R.string.privacy_url)
        )
        // This is cleared as soon as loading starts, not when the page finishes.
        uiModel.isLoading.postValue(false)
    }
}
