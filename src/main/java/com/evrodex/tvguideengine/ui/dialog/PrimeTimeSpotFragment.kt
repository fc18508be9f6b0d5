/*
 * An onboarding page where the user picks the start and end of prime time with two
 * TimePickerDialogs. Four int fields hold the selection: they start at 21:00 to 22:00 and are
 * overwritten in onCreate with the values stored through MyPreferenceManager when a context
 * exists. Each picker's callback checks the new time against the other end and requires a gap of
 * at least one hour before it updates the fields and the matching text view. onPersistChoice saves
 * the same zero-padded HH:MM strings that are shown.
 */
package com.evrodex.tvguideengine.ui.dialog

import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.evrodex.onboardingdialog.fragment.BaseOnboardingFragment
import com.evrodex.tvguideengine.R
import com.evrodex.tvguideengine.helper.MyPreferenceManager
import java.util.Date

class PrimeTimeSpotFragment: BaseOnboardingFragment() {

    /**
     * Hours are in 24-hour form, matching the pickers, which are opened in 24-hour mode.
     */
    private var startH = 21
    private var startM = 0

    private var endH = 22
    private var endM = 0

    private fun getStartTimeString() = "${stringify(startH)}:${stringify(startM)}"
    private fun getEndTimeString() = "${stringify(endH)}:${stringify(endM)}"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(context != null){
            // Reads hours and minutes through the Date getters, which give local time.
            val primeTimeSlot = MyPreferenceManager.getPrimeTimeDates(context!!)

            startH = primeTimeSlot.first.hours
            startM = primeTimeSlot.first.minutes

            endH = primeTimeSlot.second.hours
            endM = primeTimeSlot.second.minutes
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_primetime_spot, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.startTimeView).text = getStartTimeString()
        requireView().findViewById<TextView>(R.id.endTimeView).text = getEndTimeString()


        requireView().findViewById<TextView>(R.id.startTimeView).setOnClickListener {
            // Rejects a start after the current end, then a gap under 3600 seconds. With the end
            // at 22:00, picking 21:30 gives 1800 seconds and is refused, while 21:00 gives exactly
            // 3600 and is accepted. The final true argument selects 24-hour mode.
            val timePicker = TimePickerDialog(
                it.context,
                { timePicker, hourOfDay, minute ->

                    if( hourOfDay > endH || (hourOfDay == endH && minute > endM ) ){
                        Toast.makeText(it.context, "Starting time couldn't be after ending time", Toast.LENGTH_LONG).show()
                        return@TimePickerDialog
                    }

                    // Both Dates take today's date and only their hours and minutes are changed,
                    // so the difference comes from the chosen times.
                    val start = Date()
                    start.hours = hourOfDay
                    start.minutes = minute

                    val end = Date()
                    end.hours = endH
                    end.minutes = endM

                    if( (end.time - start.time) / 1000 < 3600 ){
                        Toast.makeText(it.context, "Start and end time has to be at least one hour apart", Toast.LENGTH_LONG).show()
                        return@TimePickerDialog
                    }

                    // The fields change only after both checks pass, so a rejected pick leaves the
                    // earlier selection in place.
                    startH = hourOfDay
                    startM = minute

                    requireView().findViewById<TextView>(R.id.startTimeView).text = getStartTimeString()
                },
                startH, startM, true
            )

            timePicker.show()
        }

        requireView().findViewById<TextView>(R.id.endTimeView).setOnClickListener {
            // Mirrors the start picker: the end may not fall before the start and must be at least
            // an hour after it.
            val timePicker = TimePickerDialog(
                it.context,
                { timePicker, hourOfDay, minute ->

                    if( hourOfDay < startH || (hourOfDay == startH && minute < startM ) ){
                        Toast.makeText(it.context, "Ending time couldn't be before starting time", Toast.LENGTH_LONG).show()
                        return@TimePickerDialog
                    }

                    val start = Date()
                    start.hours = startH
                    start.minutes = startM

                    val end = Date()
                    end.hours = hourOfDay
                    end.minutes = minute

                    // With the start at 21:00, picking 21:45 gives 2700 seconds and is refused,
                    // while 22:00 passes.
                    if( (end.time - start.time) / 1000 < 3600 ){
                        Toast.makeText(it.context, "Start and end time has to be at least one hour apart", Toast.LENGTH_LONG).show()
                        return@TimePickerDialog
                    }

                    endH = hourOfDay
                    endM = minute

                    requireView().findViewById<TextView>(R.id.endTimeView).text = getEndTimeString()
                },
                endH, endM, true
            )

            timePicker.show()
        }

    }

    /**
     * Stores strings rather than ints, for example "09:05" and "22:00"; nothing is saved when
     * there is no context.
     */
    override fun onPersistChoice() {
        if(context != null)
            MyPreferenceManager.persistPrimeTimeSpot(context!!, getStartTimeString(), getEndTimeString())
    }

    override fun requireHeader() = true

    /**
     * Pads single-digit values with a leading zero: 9 becomes "09", while 21 stays "21".
     */
    private fun stringify(time: Int): String{
        return if(time.toString().length == 1)
            "0$time"
        else
            time.toString()
    }
}
