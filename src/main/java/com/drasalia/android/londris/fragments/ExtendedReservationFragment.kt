/*
 * Lets the user book one or more washers for one of the next seven days at a chosen hour. On
 * attach it requests the machine list and the list of extended bookings. onViewCreated builds
 * seven day buttons, each tagged with a yyyy-MM-dd date, and the time grid. Choosing a day or
 * toggling a machine clears the hour and fetches the free hours for that date and machine set, and
 * checkView then shows the time section and the submit button only once the selection is complete.
 * Submitting sends one booking per selected machine, counted by an
 * ExtendedReservationResponseTracker that is given a progress callback and a result callback. The
 * result either opens the confirmation screen or shows an error dialog, whose answer comes back
 * through onActivityResult.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.android.volley.VolleyError
import com.drasalia.android.londris.BookingConfirmationActivity
import com.drasalia.android.londris.BuildConfig
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.adapters.TimeItemsAdapter
import com.drasalia.android.londris.custom_views.ExpandableHeightGridView
import com.drasalia.android.londris.extensions.addExtras
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.BookingHours
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ExtendedReservationResponseTracker
import com.drasalia.android.londris.util.logInfo
import com.drasalia.android.londris.util.ToastHelper
import com.drasalia.android.londris.views.Button

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.HashMap
import java.util.Locale

/**
 * The selection fields below are shared by the click handlers, the response listeners and
 * checkView. checkView reads them to decide what is visible, so every handler that changes them
 * calls it afterwards.
 */
class ExtendedReservationFragment : BaseFragment() {
    /**
     * selectedDay is the 1-based position of the chosen day button, or null if no day is chosen.
     * selectedDate is that button's yyyy-MM-dd tag, which is the value sent to the server.
     */
    private var selectedDay: Int? = null
    private var selectedDate: String? = null
    /**
     * selectedHour is the raw value from getReservationHour and is sent with each booking.
     * selectedHourFormatted is only used in the confirmation text. onTimeSelected(null) and
     * checkView both reset them to null.
     */
    private var selectedHour: String? = null
    private var selectedHourFormatted: String? = null
    /**
     * Passed to setTargetFragment for the error dialog. onActivityResult does not compare against
     * it.
     */
    private val dialogRequestCode = 1
    /**
     * Maps a machine id to its display label ("prefix name"). The key set is sent to the hours
     * request, and each entry becomes one booking request. HashMap iteration order is not the
     * order in which machines were selected.
     */
    private val selectedMachines = HashMap<Long, String>()
    /**
     * Assigned only in requestMakeExtendedBooking. checkExtendedReservationResponse,
     * onExtendedReservationSuccess and MakeExtendedBookingResponseListener read it, so they may
     * run only after a submission.
     */
    private lateinit var extendedReservationResponseTracker: ExtendedReservationResponseTracker
    /**
     * Created on first use with context!!. The first use comes from onAttach (requestMachines →
     * onDaySelected → onTimeSelected) after super.onAttach, when the context is already set.
     */
    private val gridAdapter by lazy { TimeItemsAdapter(context!!) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_extended_reservation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<TextView>(R.id.location_name)
            .text = mainApplication.getSessionPreferences().getLocationName()

        // The progress panel is shown at start because the two requests sent from onAttach are
        // still pending when the view is built.
        view.findViewById<View>(R.id.progress_panel)
            .visibility = View.VISIBLE

        // Each day button's listener carries its 1-based position, and onDaySelected uses that
        // position to pick the one button to mark as selected.
        view.findViewById<LinearLayout>(R.id.f_er_day_1)
            .setOnClickListener(DayClickListener(1))

        view.findViewById<LinearLayout>(R.id.f_er_day_2)
            .setOnClickListener(DayClickListener(2))

        view.findViewById<LinearLayout>(R.id.f_er_day_3)
            .setOnClickListener(DayClickListener(3))

        view.findViewById<LinearLayout>(R.id.f_er_day_4)
            .setOnClickListener(DayClickListener(4))

        view.findViewById<LinearLayout>(R.id.f_er_day_5)
            .setOnClickListener(DayClickListener(5))

        view.findViewById<LinearLayout>(R.id.f_er_day_6)
            .setOnClickListener(DayClickListener(6))

        view.findViewById<LinearLayout>(R.id.f_er_day_7)
            .setOnClickListener(DayClickListener(7))

        // All three formats use the default locale. yyyy-MM-dd produces the value sent to the
        // server, EEE the short weekday name, and d the day of the month without a leading zero.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dayOfWeekFormat = SimpleDateFormat("EEE", Locale.getDefault())
        val dayOfMonthFormat = SimpleDateFormat("d", Locale.getDefault())

        (0 .. 6).forEach { daysToAdd ->
            val calendar = GregorianCalendar()
            // Each pass starts from a fresh calendar set to now and adds daysToAdd. Offset 0 is
            // therefore today and offset 6 is six days ahead, and Calendar.DATE rolls correctly
            // across month and year ends.
            calendar.add(Calendar.DATE, daysToAdd)
            val dateValue = dateFormat.format(calendar.time)
            val nameValue = dayOfWeekFormat.format(calendar.time)
            val numberValue = dayOfMonthFormat.format(calendar.time)

            // Offset n fills button n+1. The date string stored as the button's tag reaches
            // onDaySelected through v.tag.
            when (daysToAdd) {
                0 -> {
                    view.findViewById<LinearLayout>(R.id.f_er_day_1)
                        .tag = dateValue
                    view.findViewById<TextView>(R.id.f_er_day_1_name)
                        .text = nameValue
                    view.findViewById<TextView>(R.id.f_er_day_1_number)
                        .text = numberValue
                }

                1 -> {
                    view.findViewById<LinearLayout>(R.id.f_er_day_2)
                        .tag = dateValue
                    view.findViewById<TextView>(R.id.f_er_day_2_name)
                        .text = nameValue
                    view.findViewById<TextView>(R.id.f_er_day_2_number)
                        .text = numberValue
                }

                2 -> {
                    view.findViewById<LinearLayout>(R.id.f_er_day_3)
                        .tag = dateValue
                    view.findViewById<TextView>(R.id.f_er_day_3_name)
                        .text = nameValue
                    view.findViewById<TextView>(R.id.f_er_day_3_number)
                        .text = numberValue
                }

                3 -> {
                    view.findViewById<LinearLayout>(R.id.f_er_day_4)
                        .tag = dateValue
                    view.findViewById<TextView>(R.id.f_er_day_4_name)
                        .text = nameValue
                    view.findViewById<TextView>(R.id.f_er_day_4_number)
                        .text = numberValue
                }

                4 -> {
                    view.findViewById<LinearLayout>(R.id.f_er_day_5)
                        .tag = dateValue
                    view.findViewById<TextView>(R.id.f_er_day_5_name)
                        .text = nameValue
                    view.findViewById<TextView>(R.id.f_er_day_5_number)
                        .text = numberValue
                }

                5 -> {
                    view.findViewById<LinearLayout>(R.id.f_er_day_6)
                        .tag = dateValue
                    view.findViewById<TextView>(R.id.f_er_day_6_name)
                        .text = nameValue
                    view.findViewById<TextView>(R.id.f_er_day_6_number)
                        .text = numberValue
                }

                6 -> {
                    view.findViewById<LinearLayout>(R.id.f_er_day_7)
                        .tag = dateValue
                    view.findViewById<TextView>(R.id.f_er_day_7_name)
                        .text = nameValue
                    view.findViewById<TextView>(R.id.f_er_day_7_number)
                        .text = numberValue
                }
            }
        }

        val expandableHeightGridView = view.findViewById<ExpandableHeightGridView>(R.id.f_er_ehgv_time)
        expandableHeightGridView.isExpanded = true
        expandableHeightGridView.adapter = gridAdapter
        // Taps on unavailable slots are ignored. After a valid tap, onTimeSelected calls
        // checkView, which may reveal the submit button.
        expandableHeightGridView.setOnItemClickListener { _, _, position, _ ->
            val item = gridAdapter.getItem(position)

            if (item.isAvailable) {
                onTimeSelected(item)

                this@ExtendedReservationFragment.view?.findViewById<ScrollView>(R.id.f_er_sv)
                    ?.apply {
                        // post runs the scroll after the pending layout pass, so fullScroll
                        // reaches the submit button that checkView has just made visible.
                        post {
                            fullScroll(View.FOCUS_DOWN)
                        }
                    }
            }
        }

        view.findViewById<Button>(R.id.f_er_b)
            .setOnClickListener { requestMakeExtendedBooking() }

        // The checkView calls made during onAttach ran before the view existed and changed
        // nothing. This call applies the first real visibility, which hides the time section and
        // the button because nothing is selected yet.
        checkView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The error dialog targets this fragment. RESULT_RETRY clears the hour and fetches the
        // hours again. Any other result closes the screen. requestCode is not checked.
        if (resultCode == ExtendedReservationErrorDialogFragment.RESULT_RETRY) {
            // The hour is cleared first so that the following checkView hides the submit button
            // while the hours are fetched again for the same date and machines.
            onTimeSelected(null)
            checkView()
            requestBookingHoursWithUserSpecifiedDetails()
        } else
            activity?.finish()
    }

    /**
     * date is Any? because it comes from View.tag, and the cast to String? assumes the tag is a
     * string or null. The hour is cleared because free hours depend on the date. requestMachines
     * calls this with (null, null) to reset the day.
     */
    private fun onDaySelected(day: Int?, date: Any?) {
        selectedDay = day
        selectedDate = date as String?
        onTimeSelected(null)

        // Logged at error level, and only when the build's DEBUG_MODE flag is set.
        if (BuildConfig.DEBUG_MODE)
            Log.e("ERFragment", "Selected day=$selectedDay; date=$selectedDate")

        // Exactly one button ends up selected, or none when day is null. A value outside 1..7
        // leaves the buttons unchanged.
        if (selectedDay == null) {
            view?.findViewById<LinearLayout>(R.id.f_er_day_1)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_2)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_3)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_4)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_5)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_6)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_7)
                ?.isSelected = false
        } else if (selectedDay == 1) {
            view?.findViewById<LinearLayout>(R.id.f_er_day_1)
                ?.isSelected = true
            view?.findViewById<LinearLayout>(R.id.f_er_day_2)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_3)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_4)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_5)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_6)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_7)
                ?.isSelected = false
        } else if (selectedDay == 2) {
            view?.findViewById<LinearLayout>(R.id.f_er_day_1)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_2)
                ?.isSelected = true
            view?.findViewById<LinearLayout>(R.id.f_er_day_3)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_4)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_5)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_6)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_7)
                ?.isSelected = false
        } else if (selectedDay == 3) {
            view?.findViewById<LinearLayout>(R.id.f_er_day_1)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_2)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_3)
                ?.isSelected = true
            view?.findViewById<LinearLayout>(R.id.f_er_day_4)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_5)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_6)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_7)
                ?.isSelected = false
        } else if (selectedDay == 4) {
            view?.findViewById<LinearLayout>(R.id.f_er_day_1)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_2)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_3)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_4)
                ?.isSelected = true
            view?.findViewById<LinearLayout>(R.id.f_er_day_5)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_6)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_7)
                ?.isSelected = false
        } else if (selectedDay == 5) {
            view?.findViewById<LinearLayout>(R.id.f_er_day_1)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_2)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_3)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_4)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_5)
                ?.isSelected = true
            view?.findViewById<LinearLayout>(R.id.f_er_day_6)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_7)
                ?.isSelected = false
        } else if (selectedDay == 6) {
            view?.findViewById<LinearLayout>(R.id.f_er_day_1)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_2)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_3)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_4)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_5)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_6)
                ?.isSelected = true
            view?.findViewById<LinearLayout>(R.id.f_er_day_7)
                ?.isSelected = false
        } else if (selectedDay == 7) {
            view?.findViewById<LinearLayout>(R.id.f_er_day_1)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_2)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_3)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_4)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_5)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_6)
                ?.isSelected = false
            view?.findViewById<LinearLayout>(R.id.f_er_day_7)
                ?.isSelected = true
        }

        // This fetch only goes out if at least one machine is also selected. checkView then
        // re-applies visibility for the new state.
        requestBookingHoursWithUserSpecifiedDetails()
        checkView()
    }

    /**
     * Toggles a machine in or out of the selection. rootView is null when bindMachines selects the
     * only machine automatically, so no view styling happens in that case.
     */
    private fun onMachineSelected(
        machineId: Long?,
        machineName: String?,
        rootView: View?
    ) {
        if (machineId != null && machineName != null) {
            // The label is read before it changes. On deselect, toString drops the bold spans from
            // the styled text, which restores the plain label.
            val textViewText = rootView?.findViewById<TextView>(R.id.i_erm_tv)?.text.toString()

            // A second tap on the same machine removes it. The first tap adds it and bolds its
            // label.
            if (selectedMachines.containsKey(machineId)) {
                selectedMachines.remove(machineId)

                rootView?.isSelected = false
                rootView?.findViewById<TextView>(R.id.i_erm_tv)
                    ?.text = textViewText
            } else {
                selectedMachines[machineId] = machineName

                rootView?.isSelected = true
                val boldString =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        Html.fromHtml("<b>$textViewText</b>", Html.FROM_HTML_MODE_LEGACY)
                    else
                        Html.fromHtml("<b>$textViewText</b>")
                rootView?.findViewById<TextView>(R.id.i_erm_tv)
                    ?.text = boldString
            }

            // Any change to the machine set invalidates the chosen hour, because availability is
            // fetched for the whole set.
            onTimeSelected(null)
            checkView()
            requestBookingHoursWithUserSpecifiedDetails()
        }
    }

    /**
     * Passing null clears the hour. The adapter is told which hour to highlight, and
     * notifyDataSetChanged redraws the grid so the old highlight disappears.
     */
    private fun onTimeSelected(item: BookingHours?) {
        selectedHour = item?.getReservationHour()
        selectedHourFormatted = item?.getFormattedReservationHour()
        gridAdapter.setSelectedReservationHour(item?.getReservationHour())
        gridAdapter.notifyDataSetChanged()
        checkView()
    }

    /**
     * Each of the two requests gets its own activation on stateTracker. Each listener's completion
     * paths call requestDeactivation, except the error and empty-list paths of
     * GetMachinesResponseListener, which finish the activity instead.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        stateTracker.requestActivation()
        requestMachines()

        stateTracker.requestActivation()
        requestListOfExtendedBookings()
    }

    /**
     * Resets the day and the machine selection before fetching. onRestartRequest calls this again,
     * so a retried load also starts from an empty selection. The view lookups made before the view
     * exists are no-ops.
     */
    private fun requestMachines() {
        onDaySelected(null, null)
        selectedMachines.clear()
        webService.getMachines(OrderType.WASHER, GetMachinesResponseListener())
    }

    /**
     * The range runs from today to six days ahead, inclusive, both as yyyy-MM-dd, and matches the
     * seven day buttons. The response is only logged.
     */
    private fun requestListOfExtendedBookings() {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val currentDate = GregorianCalendar()
        val currentDateFormatted = dateFormat.format(currentDate.time)
        currentDate.add(Calendar.DATE, 6)
        val nextWeekDateFormatted = dateFormat.format(currentDate.time)
        webService.getListOfExtendedBookings(currentDateFormatted, nextWeekDateFormatted,
            GetListOfExtendedBookingsResponseListener())
    }

    /**
     * The request needs both a date and at least one machine. The activation happens only when the
     * request is actually sent, and its listener deactivates it once.
     */
    private fun requestBookingHoursWithUserSpecifiedDetails() {
        if (selectedDate != null && selectedMachines.size > 0) {
            stateTracker.requestActivation()
            webService.getBookingHoursWithUserSpecifiedDetails(selectedMachines.keys, selectedDate,
                GetBookingHoursWithUserSpecifiedDetailsResponseListener())
        }
    }

    private fun requestMakeExtendedBooking() {
        // Local copies let the null checks smart-cast these values to non-null for the calls
        // below.
        val selectedDate = selectedDate
        val selectedHour = selectedHour
        if (selectedDate != null && selectedMachines.size > 0 && selectedHour != null) {
            // A new tracker is made for each submission and told to expect one response per
            // selected machine. Every MakeExtendedBookingResponseListener path reports either a
            // success or an error and then calls requestDeactivation once; after an expired token,
            // the listener of the booking sent again does so.
            extendedReservationResponseTracker = ExtendedReservationResponseTracker(
                { showExtendedReservationProgress() },
                { checkExtendedReservationResponse() }
            )
            extendedReservationResponseTracker.requestActivation(selectedMachines.size)

            // One request per machine with the same date and hour. Each listener carries its
            // machine's id and label, so a success can record which label was booked.
            selectedMachines.forEach {
                webService.makeExtendedBooking(it.key, selectedDate, selectedHour,
                    MakeExtendedBookingResponseListener(it.key, it.value))
            }
        }
    }

    /**
     * While the bookings are in flight, the form is replaced by a second progress panel.
     */
    private fun showExtendedReservationProgress() {
        view?.findViewById<View>(R.id.content)
            ?.visibility = View.GONE
        view?.findViewById<View>(R.id.progress_panel_2)
            ?.visibility = View.VISIBLE
    }

    private fun checkExtendedReservationResponse() {
        // A single success among the machines counts as success overall. The confirmation then
        // lists only the machines that succeeded, and the form returns only when every booking
        // failed.
        if (extendedReservationResponseTracker.gotAnySuccess()) {
            onExtendedReservationSuccess()
        } else {
            view?.findViewById<View>(R.id.content)
                ?.visibility = View.VISIBLE
            view?.findViewById<View>(R.id.progress_panel_2)
                ?.visibility = View.GONE
            onExtendedReservationError()
        }
    }

    private fun bindMachines(list: List<Machine>) {
        val machinesWrapper = view?.findViewById<LinearLayout>(R.id.f_er_ll_machines)
        // With exactly one machine, the machine row is hidden and that machine is selected at
        // once, so the user only has to pick a day and an hour.
        if (list.size == 1) {
            machinesWrapper?.visibility = View.GONE
            // The label is the translated prefix plus the machine name, the same form used in the
            // multi-machine branch.
            val machineName = "${MainApplication.instance.getTranslations()["dialog_machine_selected_prefix"]} ${list[0].name}"
            onMachineSelected(list[0].id, machineName, null)
        } else {
            machinesWrapper?.visibility = View.VISIBLE
            val container = view?.findViewById<LinearLayout>(R.id.f_er_machines)
            val title = MainApplication.instance.getTranslations()["dialog_machine_selected_prefix"]
            container?.apply {
                val inflater = LayoutInflater.from(this@ExtendedReservationFragment.context)
                // each machine item takes a fifth of the screen width
                val itemSize = this@ExtendedReservationFragment.resources.displayMetrics.widthPixels / 5

                // Existing items are removed first, so a repeated machine response (for example
                // after a restart) does not add them twice.
                container.removeAllViews()
                list.forEach { item ->
                    val itemView = inflater.inflate(R.layout.item_extended_reservation_machine, container, false)
                    itemView.findViewById<LinearLayout>(R.id.i_erm_ll).layoutParams?.width = itemSize
                    itemView.findViewById<LinearLayout>(R.id.i_erm_ll)
                        .setOnClickListener(MachineClickListener(item.id, "$title ${item.name}"))
                    // The displayed text and the click listener's label are the same string, so
                    // the toggle can bold and restore exactly this text.
                    itemView.findViewById<TextView>(R.id.i_erm_tv).text = "$title ${item.name}"
                    container.addView(itemView)
                }
            }
        }
    }

    private fun bindBookingHours(list: List<BookingHours>) {
        // An empty list hides the time section instead of showing an empty grid, and clears the
        // previous day's hours so that checkView can't show them again.
        if (list.isEmpty()) {
            gridAdapter.setItems(list)
            view?.findViewById<LinearLayout>(R.id.f_er_ll_time)
                ?.visibility = View.GONE
        } else {
            gridAdapter.setItems(list)
            view?.findViewById<LinearLayout>(R.id.f_er_ll_time)
                ?.visibility = View.VISIBLE
        }
    }

    /**
     * For example, with a date and one machine but no hour, the time section is shown and the
     * submit button is hidden. Without a date or machine the hour is also cleared, so a stale hour
     * cannot re-enable submit later.
     */
    private fun checkView() {
        val itemTime = view?.findViewById<LinearLayout>(R.id.f_er_ll_time)
        if (selectedDate != null && selectedMachines.size > 0)
            itemTime?.visibility = View.VISIBLE
        else {
            itemTime?.visibility = View.GONE
            selectedHour = null
            selectedHourFormatted = null
        }

        val buttonSubmit = view?.findViewById<Button>(R.id.f_er_b)
        if (selectedDate != null && selectedMachines.size > 0 && selectedHour != null)
            buttonSubmit?.visibility = View.VISIBLE
        else
            buttonSubmit?.visibility = View.GONE
    }

    private fun onExtendedReservationSuccess() {
        // Missing parts become empty strings, so this is never the word "null".
        val dialogMessageRaw = "${selectedDate ?: ""} ${selectedHourFormatted ?: ""}"
        var textToAdd = ""
        // Labels are joined as ". A" for the first and ", B" for each later one. For example,
        // successes A and B give ". A, B".
        extendedReservationResponseTracker.getSuccessMachines().forEach {
            if (textToAdd.isEmpty())
                textToAdd += ". $it"
            else
                textToAdd += ", $it"
        }
        activity?.let { currentActivity ->
            val intent = Intent(currentActivity, BookingConfirmationActivity::class.java)
            intent.addExtras(mapOf(
                BookingConfirmationActivity.EXTRA_KEY_IS_EXTENDED_RESERVATION to true,
                BookingConfirmationActivity.EXTRA_KEY_EXTENDED_RESERVATION_DATE to dialogMessageRaw,
                BookingConfirmationActivity.EXTRA_KEY_EXTENDED_RESERVATION_TEXT_TO_ADD to textToAdd))
            // The confirmation screen is started before this screen finishes. If no activity is
            // attached, neither step happens.
            currentActivity.startActivity(intent)
        }
        activity?.finish()
    }

    /**
     * The dialog's target is this fragment, so its result arrives in onActivityResult. The dialog
     * is shown under this fragment's own tag.
     */
    private fun onExtendedReservationError() {
        activity?.supportFragmentManager
            ?.let {
                val dialog = ExtendedReservationErrorDialogFragment()
                dialog.setTargetFragment(this, dialogRequestCode)
                dialog.show(it, tag)
            }
    }

    /**
     * Forwards the button's position and its date tag. The tag is what makes the selected date
     * match the visible button.
     */
    inner class DayClickListener(private val day: Int): View.OnClickListener {
        override fun onClick(v: View?) {
            onDaySelected(day, v?.tag)
        }
    }

    /**
     * Passes the tapped view along so onMachineSelected can restyle it.
     */
    inner class MachineClickListener(private val machineId: Long?, private val machineName: String?): View.OnClickListener {
        override fun onClick(v: View?) {
            onMachineSelected(machineId, machineName, v)
        }
    }

    /**
     * Loads the machines. A failed request or an empty list shows the no_machines toast and closes
     * the screen. Only a non-empty list binds the machines and deactivates.
     */
    inner class GetMachinesResponseListener: AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            // The selection is reset and the machine list is requested again, through a new
            // listener.
            requestMachines()
        }

        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)

            context?.let { ToastHelper.show(it, translations.value["no_machines"]) }

            activity?.finish()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            logInfo(response)

            // An empty result is handled like a request error: the toast is shown and the screen
            // closes.
            val list = ResponseParser.parseOrderItems(response)

            if (list.isEmpty()) {
                context?.let { ToastHelper.show(it, translations.value["no_machines"]) }

                activity?.finish()
            } else {
                bindMachines(list)

                stateTracker.requestDeactivation()
            }
        }
    }

    /**
     * The extended-bookings response is only logged. Success and error both deactivate once, which
     * balances the activation made in onAttach.
     */
    inner class GetListOfExtendedBookingsResponseListener: AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestListOfExtendedBookings()
        }

        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)

            stateTracker.requestDeactivation()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            logInfo(response)

            stateTracker.requestDeactivation()
        }
    }

    inner class GetBookingHoursWithUserSpecifiedDetailsResponseListener: AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            // Deactivating before the retry balances the activation that
            // requestBookingHoursWithUserSpecifiedDetails makes again, so the count stays even.
            stateTracker.requestDeactivation()
            requestBookingHoursWithUserSpecifiedDetails()
        }

        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)

            // A failed hours request reuses the no_machines message and closes the screen.
            context?.let { ToastHelper.show(it, translations.value["no_machines"]) }

            activity?.finish()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            logInfo(response)

            val list = ResponseParser.parseBookingHoursItems(response)
            // An empty list hides the time section through bindBookingHours. A non-empty list
            // replaces the grid's items.
            bindBookingHours(list)

            stateTracker.requestDeactivation()
        }
    }

    /**
     * One listener per machine booking, holding that machine's id and its label for the success
     * list.
     */
    inner class MakeExtendedBookingResponseListener(private val machineId: Long, private val machineName: String): AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            // Only this machine's booking is sent again, and its answer counts in the same tracker.
            webService.makeExtendedBooking(machineId, selectedDate!!, selectedHour!!,
                MakeExtendedBookingResponseListener(machineId, machineName))
        }

        override fun onErrorResponse(error: VolleyError?) {
            super.onErrorResponse(error)
            // An expired token is refreshed and the booking sent again: that answer is the one counted.
            if (tokenExpired(error?.networkResponse?.statusCode ?: 0, ResponseParser.parseErrorMessage(error))) return

            extendedReservationResponseTracker.addError()
            extendedReservationResponseTracker.requestDeactivation()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)

            logInfo(response)

            // A reply that parses as unsuccessful counts as an error for this machine, just like a
            // failed request.
            if (ResponseParser.parseSuccess(response))
                extendedReservationResponseTracker.addSuccess(machineName)
            else
                extendedReservationResponseTracker.addError()

            // Called once per answer, whether it was a success or an error, so the tracker sees
            // one deactivation per machine.
            extendedReservationResponseTracker.requestDeactivation()
        }
    }

}
