/*
 * Books machines through the app's own screens, from home through the choice of reservation kind
 * to the confirmation, then checks the listings that show those bookings. Every flow starts from
 * home(), which logs in, waits for loading to end and empties the queue of started activities, so
 * next() yields only what the test triggers. Basic bookings go through OrderActivity, which starts
 * a SelectMachineActivity for each machine; chooseMachine answers its dialog and hands the result
 * back by hand. Extended bookings pick a day, machines and an hour on one form. call() and
 * takeSlot() talk to the server over HTTP to make a purchase or take a slot as another user, so
 * the app meets these as existing data.
 */
package com.drasalia.android.londris

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.drasalia.android.londris.fragments.InfoFragment
import com.drasalia.android.londris.models.BookingHours
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

class ReservationsTest : AppTest() {

    @Test
    fun basicReservationFromHomeConfirmsTheWasher() {
        val done = bookBasic(home())
        // The expected message joins the reservation_success text with the chosen machine names.
        assertTrue(texts(done).toString(), texts(done).contains("The machine is reserved for you for 15 minutes. Washer 1"))
    }

    @Test
    fun basicReservationOfMoreWashersUntilCancelConfirmsEach() {
        val order = startBasic(home())
        // Each call answers one SelectMachineActivity. The first two calls choose Washer 1 and
        // Washer 2 and ask for another machine. The last call leaves through the next button
        // without a new choice.
        chooseMachine(order, 0, more = true)
        chooseMachine(order, 1, more = true)
        chooseMachine(order, -1, more = false)
        val done = next(order)
        assertTrue(texts(done).toString(), texts(done).contains("The machine is reserved for you for 15 minutes. Washer 1, Washer 2"))
    }

    @Test
    fun extendedReservationBooksEachMachineForTheDayAndHour() {
        val form = openExtended(home())
        // The second day button is tomorrow, which day(1) formats for the expected message.
        pick(form, R.id.f_er_day_2, "Machine Washer 1", "Machine Washer 2")
        val hour = pickHour(form, 0)
        click(form, R.id.f_er_b)
        val done = next(form)
        // The form closes itself once the booking succeeds.
        assertTrue(form.isFinishing)
        assertTrue(texts(done).toString(),
            texts(done).contains("Reserved for ${day(1)} $hour. Machine Washer 1, Machine Washer 2"))
    }

    @Test
    fun extendedReservationWithAnExpiredTokenIsBookedWithNoErrorShown() {
        val form = openExtended(home())
        pick(form, R.id.f_er_day_2, "Machine Washer 1")
        val hour = pickHour(form, 0)
        // Tokens expire after the hour is picked and before the booking is sent. The booking must
        // still go through, with no error dialog left open.
        server.expireAccessTokens()
        click(form, R.id.f_er_b)
        assertTrue(texts(next(form)).contains("Reserved for ${day(1)} $hour. Machine Washer 1"))
        assertTrue((form as AppCompatActivity).supportFragmentManager.fragments.none { it is DialogFragment })
    }

    @Test
    fun extendedReservationAllFailedRetriesThenCloses() {
        val form = openExtended(home())
        pick(form, R.id.f_er_day_2, "Machine Washer 2")
        // The second seed user takes Washer 2 (machine 102) at the picked hour before the form
        // submits, so the app's booking fails.
        takeSlot(102, day(1), pickHour(form, 0))
        click(form, R.id.f_er_b)
        // The positive button retries the booking.
        answerDialog(form, DialogInterface.BUTTON_POSITIVE)
        // Retry drops the hour and shows the hours again, the taken one unavailable.
        waitFor("hours again") { idle(form) && !(hours(form).adapter.getItem(0) as BookingHours).isAvailable }
        assertFalse(form.findViewById<View>(R.id.f_er_b).isShown)
        // The second hour is taken in the same way, so the retry fails too, and the negative
        // button closes the form.
        takeSlot(102, day(1), pickHour(form, 1))
        click(form, R.id.f_er_b)
        answerDialog(form, DialogInterface.BUTTON_NEGATIVE)
        assertTrue(form.isFinishing)
    }

    @Test
    fun locationWithOnlyExtendedReservationOpensItWithItsOneWasher() {
        val home = home()
        // Position 1 is Riverside, location 2. It offers only the extended kind, so the book
        // button opens the form without asking which kind.
        home.findViewById<Spinner>(R.id.spinner_select_location).setSelection(1)
        waitFor("Riverside") { idle(home) && locationId() == 2L }
        click(home, R.id.book_washer)
        val form = next(home) as ExtendedReservationActivity
        // No machine is clicked here, yet the message must still name Riverside's one washer.
        pick(form, R.id.f_er_day_2)
        val hour = pickHour(form, 0)
        click(form, R.id.f_er_b)
        assertTrue(texts(next(form)).contains("Reserved for ${day(1)} $hour. Machine Washer 1"))
    }

    @Test
    fun reservationsAndLaundryDetailsListTheBooking() {
        val done = bookBasic(home())
        // Drawer position 2 is the reservations list.
        drawer(done, 2)
        waitFor("reservations") { texts(done).contains("High Street Laundry") }
        assertTrue(texts(done).contains("Washer 1"))
        // No confirmation text remains, so the reservations screen has replaced it.
        assertFalse(texts(done).any { it.startsWith("The machine is reserved") })
        val info = laundryDetails(done)
        waitFor("booked machines") { idle(info) && texts(info).contains("Washer 1") }
        // A reservation is listed as booked, not as ordered.
        assertTrue(texts(info).toString(), texts(info).contains("No ordered machines."))
    }

    @Test
    fun orderHistoryAndLaundryDetailsShowAPurchase() {
        val home = home()
        // The purchase is made over HTTP as the first user: a token, then a session, then Dryer 1
        // (machine 104) into the cart, then start.
        val token = call("POST", "oauth/token", "grant_type=password&username=jonas@example.com&password=secret1")
            .getString("access_token")
        val session = call("POST", "sessions", token = token).getString("sessionId")
        call("POST", "cart/machines", "machineId=104", token, session)
        assertTrue(call("POST", "cart/start", token = token, session = session).getBoolean("success"))
        drawer(home, 3)
        waitFor("history") { texts(home).contains("High Street Laundry") }
        assertTrue(texts(home).toString(), texts(home).any { it.startsWith("1.50") })
        val info = laundryDetails(home)
        waitFor("ordered machines") { idle(info) && texts(info).contains("Dryer 1") }
        // A purchase is listed as ordered, not as booked.
        assertTrue(texts(info).contains("No booked machines."))
    }

    /** Home, loaded; the location permission request it starts is left unanswered, as next() can't build it. */
    private fun home(): HomeActivity = logIn().also { home ->
        waitFor("home") { idle(home) && home.findViewById<View>(R.id.book_washer).isShown }
        // nextStartedActivity removes each intent it returns, so this loop empties the queue.
        while (shadowOf(home).nextStartedActivity != null) continue
    }

    /** Home again through the drawer, then its laundry-details button. */
    private fun laundryDetails(from: Activity): Activity {
        // Drawer position 0 is home, which comes back as a new activity.
        drawer(from, 0)
        val home = next(from)
        waitFor("laundry details") { idle(home) && home.findViewById<View>(R.id.button_laundry_details).isShown }
        click(home, R.id.button_laundry_details)
        return next(home).also { assertTrue(fragment(it) is InfoFragment) }
    }

    /**
     * This is also true when the screen has no progress panel, because a null view compares as not
     * shown.
     */
    private fun idle(activity: Activity) = activity.findViewById<View>(R.id.progress_panel)?.isShown != true

    /**
     * Gives null when no location is stored, and otherwise the stored id as a Long.
     */
    private fun locationId() = MainApplication.getInstance().sessionPreferences.getLocationID()?.toLong()

    /** Home's book button, the basic kind, the first washer, then go on: the confirmation. */
    private fun bookBasic(home: HomeActivity): Activity {
        val order = startBasic(home)
        chooseMachine(order, 0, more = false)
        return next(order) as BookingConfirmationActivity
    }

    private fun startBasic(home: HomeActivity): Activity {
        click(home, R.id.book_washer)
        val choose = next(home) as ChooseReservationActivity
        click(choose, R.id.basic_reservation)
        return next(choose) as OrderActivity
    }

    /** Books the washer at [position] (cancels when negative) and hands the answer to [order]. */
    private fun chooseMachine(order: Activity, position: Int, more: Boolean) {
        // Each choice happens in a new SelectMachineActivity that the order screen starts.
        val select = next(order) as SelectMachineActivity
        val grid = select.findViewById<AdapterView<*>>(R.id.items)
        // High Street has three washers in the seed data, one of them (Washer 3) broken, so the
        // grid is ready once it holds 3.
        waitFor("machines") { grid.adapter.count == 3 && idle(select) }
        if (position < 0) click(select, R.id.button_next) else {
            grid.performItemClick(null, position, 0)
            // The negative button asks for another machine; the positive one goes on with the
            // machines chosen so far.
            answerDialog(select, if (more) DialogInterface.BUTTON_NEGATIVE else DialogInterface.BUTTON_POSITIVE)
        }
        // Robolectric does not hand an activity's result to the activity that started it.
        // receiveResult passes the select screen's result code and data to the order screen's
        // onActivityResult.
        shadowOf(order).receiveResult(select.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
    }

    private fun openExtended(home: HomeActivity): Activity {
        click(home, R.id.book_washer)
        val choose = next(home) as ChooseReservationActivity
        click(choose, R.id.extended_reservation)
        return next(choose) as ExtendedReservationActivity
    }

    /** Picks a day and the machines of these labels, then waits for the hours. */
    private fun pick(form: Activity, day: Int, vararg machines: String) {
        waitFor("machines") { idle(form) }
        // day is the view id of the day button to click.
        click(form, day)
        val list = form.findViewById<ViewGroup>(R.id.f_er_machines)
        machines.forEach { name ->
            (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(name) }
                .findViewById<View>(R.id.i_erm_ll).performClick()
        }
        // The hours load after the choice, and at least one must be shown.
        waitFor("hours") { idle(form) && hours(form).adapter.count > 0 }
    }

    private fun hours(form: Activity) = form.findViewById<AdapterView<*>>(R.id.f_er_ehgv_time)

    /** Clicks the hour at [position] and returns its label. */
    private fun pickHour(form: Activity, position: Int): String {
        // The hour's id is passed as its position.
        hours(form).performItemClick(null, position, position.toLong())
        waitFor("submit") { form.findViewById<View>(R.id.f_er_b).isShown }
        // The label is read from the adapter after the click, in the form takeSlot expects, such
        // as "08:00".
        return (hours(form).adapter.getItem(position) as BookingHours)
            .getFormattedReservationHour()
    }

    private fun answerDialog(activity: Activity, button: Int) {
        val manager = (activity as AppCompatActivity).supportFragmentManager
        // getButton only returns a button once the dialog is showing, so the click waits until the
        // dialog fragment exists.
        waitFor("dialog") { manager.fragments.any { it is DialogFragment } }
        ((manager.fragments.first { it is DialogFragment } as DialogFragment).dialog as AlertDialog)
            .getButton(button).performClick()
        waitFor { true }
    }

    /**
     * The list is clicked without opening the drawer, with the same number as position and id.
     */
    private fun drawer(activity: Activity, position: Int) =
        activity.findViewById<ListView>(R.id.drawer_list).performItemClick(null, position, position.toLong())

    /**
     * Gives the local date in yyyy-MM-dd form, fromToday days ahead; day(1) is tomorrow.
     */
    private fun day(fromToday: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        .format(GregorianCalendar().apply { add(Calendar.DATE, fromToday) }.time)

    /** Another user books this washer at this hour ("08:00") through the stand-in. */
    private fun takeSlot(machineId: Long, date: String, hour: String) {
        val token = call("POST", "oauth/token", "grant_type=password&username=amy@example.com&password=secret2")
            .getString("access_token")
        // The hour is sent as a whole number: "08:00" becomes 8.
        assertTrue(call("POST", "extended-bookings", "machineId=$machineId&date=$date&hour=${hour.substringBefore(':').toInt()}", token).getBoolean("success"))
    }

    /**
     * Sends plain HTTP to the local server on port 8089. Body, token and session are empty unless
     * given, and the location header is always 1, High Street.
     */
    private fun call(method: String, path: String, body: String = "", token: String = "", session: String = ""): JSONObject {
        val connection = URL("http://127.0.0.1:8089/$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        // An empty token still sends "Bearer " with nothing after it.
        connection.setRequestProperty("Authorization", "Bearer $token")
        connection.setRequestProperty("X-Location-Id", "1")
        connection.setRequestProperty("X-Session-Id", session)
        // Only a POST sends the form body.
        if (method == "POST") {
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // For a status of 400 or above, HttpURLConnection's inputStream throws, so a refused call
        // fails the test instead of returning the error JSON.
        return JSONObject(connection.inputStream.reader().readText())
    }
}
