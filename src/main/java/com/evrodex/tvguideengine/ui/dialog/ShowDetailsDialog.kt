/*
 * A DialogFragment that shows one Show's title, time interval and description, with a close
 * button. The caller sets the show and context with withShow and then calls show(), which uses
 * that context's supportFragmentManager. On recreation, the Show comes back from the saved-state
 * bundle under the key "show". onResume stretches the dialog window to full width.
 */
package com.evrodex.tvguideengine.ui.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.domain.domainmodel.Show
import com.evrodex.tvguideengine.domain.domainmodel.getTimeIntervalString
import com.evrodex.tvguideengine.helper.MyPreferenceManager

class ShowDetailsDialog: DialogFragment() {
    /**
     * Must be set by withShow or restored in onCreate before onViewCreated reads it.
     */
    private lateinit var show: Show
    private lateinit var mContext: Context

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The bundle is present only on recreation. On first creation the Show comes from
        // withShow.
        savedInstanceState?.let {
            show = it.getSerializable("show") as Show
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_show_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        this.dialog?.setCanceledOnTouchOutside(true)

        requireView().findViewById<TextView>(R.id.nameShowDialogTextView).text = show.title
        // The interval is formatted according to the time system stored in preferences.
        requireView().findViewById<TextView>(R.id.intervalShowDialogTextView).text = getTimeIntervalString(show, MyPreferenceManager.retrieveTimeSystem(context))
        requireView().findViewById<TextView>(R.id.descriptionShowDialogTextView).text = show.description

        requireView().findViewById<Button>(R.id.closeShowDialogButtonView).setOnClickListener{
            this.dismiss()
        }
    }

    override fun onResume() {
        // Setting the layout from onResume sizes the window once the dialog exists: full width,
        // with height wrapping the content.
        if (dialog!!.window != null) {
            dialog!!.window!!.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            // Saved under the same key that onCreate reads back.
            putSerializable("show", show)
        }
        super.onSaveInstanceState(outState)
    }


    /**
     * Returns this so it can be chained as withShow(context, show).show().
     */
    fun withShow(context : Context, show: Show): ShowDetailsDialog{
        this.mContext = context
        this.show = show
        return this
    }

    /**
     * Requires withShow on this instance first, because mContext is lateinit and is not restored
     * from saved state.
     */
    fun show(){
        val fragManager: FragmentManager = (mContext as AppCompatActivity).supportFragmentManager
        this.show(fragManager, TAG_FRAGMENT)
    }

    companion object {
        /**
         * Tag under which the dialog is added to the fragment manager.
         */
        const val TAG_FRAGMENT = "show_details_dialog_fragment"
    }
}
