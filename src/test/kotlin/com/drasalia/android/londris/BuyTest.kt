/*
 * Tests the buying flows: a washer with a program and an add-on, a start that the wallet cannot
 * pay, a laundry with no add-on step, and add-ons bought alone, plus one adapter test. A flow goes
 * from home to OrderActivity, then to a machine screen and a program row, then to add-ons,
 * StartMachinesActivity and RememberActivity. Robolectric does not pass results back on its own,
 * so answer() waits until the called screen finishes and hands its result to the caller. Only
 * after that does next pick up what the caller starts in reply. Calls must keep this order:
 * answer, then next.
 */
package com.drasalia.android.londris

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.drasalia.android.londris.adapters.OrderItemsAdapter
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.models.OrderType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class BuyTest : AppTest() {

    /** Logs in and waits until home has its session and buttons for the location at [position]. */
    private fun home(position: Int = 0): HomeActivity {
        val home = logIn()
        // Home asks for the location permission; the request stays unanswered.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).nextStartedActivity.action)
        val prefs = MainApplication.instance.sessionPreferences
        if (position > 0) {
            // The spinner is changed only after the first location has its session.
            waitFor("first session") { prefs.getSessionID().isNotEmpty() }
            home.findViewById<Spinner>(R.id.spinner_select_location).setSelection(position)
        }
        // Location ids are position + 1, so position 1 waits for location 2 and its lockers
        // button; position 0 waits for location 1 and its washcoins button.
        val button = if (position > 0) R.id.buy_locker else R.id.buy_washcoins
        waitFor("home") { prefs.getLocationID() == position + 1L && home.findViewById<View>(button).isShown }
        return home
    }

    @Test
    fun aMachineRowReusedForAnotherMachineShowsThatMachinesState() {
        // Loads the texts the row shows, such as "Select".
        loadTranslations()
        val app = MainApplication.instance
        val adapter = OrderItemsAdapter(app)
        adapter.items = listOf(
            Machine(1, "Washer 1", isBusy = true, statusName = "Busy", secLeft = 125, showTimeLeft = true, type = OrderType.WASHER),
            Machine(2, "Washer 2", isAvailable = true, type = OrderType.WASHER))
        val parent = FrameLayout(app)
        // The row is first built for the busy Washer 1, then reused for the available Washer 2 and
        // checked for its select text and color. It is then reused for Washer 1 again, where 125
        // seconds left must show as "02:05".
        val row = adapter.getView(0, null, parent)
        adapter.getView(1, row, parent)
        val action = row.findViewById<TextView>(R.id.action_select)
        assertEquals("Select", action.text.toString())
        assertEquals(ContextCompat.getColor(app, R.color.buttons_home), action.currentTextColor)
        adapter.getView(0, row, parent)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.time_left_container).visibility)
        assertEquals("02:05", row.findViewById<TextView>(R.id.time_left_value).text.toString())
    }

    /** Passes the result of the finished [callee] back to [caller], as Android would. */
    private fun answer(caller: Activity, callee: Activity) {
        waitFor("${callee.javaClass.simpleName} to finish") { callee.isFinishing }
        // Passes the callee's own intent, result code and result data, as the activity framework
        // would.
        shadowOf(caller).receiveResult(callee.intent, shadowOf(callee).resultCode, shadowOf(callee).resultIntent)
    }

    /** Clicks row [position] of the list [id] once it has loaded. */
    private fun clickRow(activity: Activity, id: Int, position: Int) {
        lateinit var list: AdapterView<*>
        waitFor("rows of ${activity.resources.getResourceEntryName(id)}") {
            // The list may not be in the layout yet; a null view makes this poll return false.
            list = activity.findViewById(id) ?: return@waitFor false
            // The adapter count and the laid-out child count must both pass the position, because
            // the click hands over the child view.
            list.count > position && list.childCount > position
        }
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position))
    }

    private fun dialogButton(which: Int) {
        // Waits until the latest dialog is showing, then clicks BUTTON_POSITIVE or BUTTON_NEGATIVE
        // on it.
        waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    }

    /** Chooses a machine of the machine step [order] starts, and its program. */
    private fun machineAndProgram(order: Activity, machine: Int, dialog: Int?, cancel: Boolean = false) {
        val select = next(order)
        // The next button is expected to show only when cancel is true, as on the second machine
        // of a flow.
        assertEquals(cancel, select.findViewById<View>(R.id.button_next).isShown)
        clickRow(select, R.id.items, machine)
        // A null dialog skips this step, as at the laundry without add-ons.
        dialog?.let { dialogButton(it) }
        answer(order, select)
        // "Subtotal" in the order screen's texts shows that the machine's result has arrived.
        waitFor("mini cart") { "Subtotal" in texts(order) }
        clickRow(order, R.id.list_programs, 0)
    }

    @Test
    fun buyingAWasherWithAProgramAndAnAddonStartsIt() {
        val home = home()
        click(home, R.id.buy_washer)
        val order = next(home) as OrderActivity
        machineAndProgram(order, 0, DialogInterface.BUTTON_POSITIVE)
        val addons = next(order) as SelectAddonActivity
        clickRow(addons, R.id.list_addons, 1)
        waitFor("amounts") { addons.findViewById<View>(R.id.amount_1_container) != null }
        click(addons, R.id.amount_1_container)
        answer(order, addons)
        val start = next(order)
        assertTrue(start is StartMachinesActivity)
        val remember = next(start) as RememberActivity
        waitFor("cart") { "Washer 1" in texts(remember) }
        click(remember, R.id.button_ok)
        val again = next(remember) as HomeActivity
        waitFor("pending order") { again.findViewById<View>(R.id.button_laundry_details).isShown }
        click(again, R.id.button_laundry_details)
        val info = next(again)
        waitFor("ordered machines") { "Washer 1" in texts(info) }
        // The ordered washer is reported as busy once the machines have started.
        assertTrue("Busy" in texts(info))
    }

    @Test
    fun aStartTheWalletCantPayShowsTheError() {
        val home = home()
        click(home, R.id.buy_washer)
        val order = next(home) as OrderActivity
        machineAndProgram(order, 0, DialogInterface.BUTTON_NEGATIVE)
        val addons = next(order)
        clickRow(addons, R.id.list_addons, 0)
        answer(order, addons)
        // The second machine is chosen through the same order screen, after the first machine's
        // add-on step.
        machineAndProgram(order, 1, DialogInterface.BUTTON_POSITIVE, cancel = true)
        val skip = next(order)
        clickRow(skip, R.id.list_addons, 0)
        answer(order, skip)
        val start = next(order)
        // The wallet cannot pay for both starts, so the start screen leads to the error screen.
        val error = next(start) as ErrorApiActivity
        assertTrue("The machines could not be started." in texts(error))
    }

    @Test
    fun aLaundryWithoutAddonsSkipsThatStepAndHomeThenOpensAtIt() {
        val home = home(1)
        click(home, R.id.buy_washer)
        val order = next(home)
        machineAndProgram(order, 0, null)
        // With no add-on step, choosing the program leads straight to the start screen.
        val start = next(order)
        assertTrue(start is StartMachinesActivity)
        val remember = next(start)
        waitFor("cart") { "Washer 1" in texts(remember) }
        click(remember, R.id.button_ok)
        val again = next(remember)
        // The new home changes to the last order's location, id 2, which is spinner position 1.
        waitFor("last order's laundry") { MainApplication.instance.sessionPreferences.getLocationID() == 2L }
        assertEquals(1, again.findViewById<Spinner>(R.id.spinner_select_location).selectedItemPosition)
    }

    private fun addonsAlone(): Pair<Activity, Activity> {
        val home = home()
        click(home, R.id.buy_addons)
        // buy_addons skips the machine step: the order screen opens the add-on list at once.
        val order = next(home)
        val addons = next(order)
        waitFor("add-ons") { "Liquid detergent" in texts(addons) }
        return order to addons
    }

    @Test
    fun buyingAddonsAloneStartsTheCart() {
        val (order, addons) = addonsAlone()
        assertTrue("Continue without add-ons" in texts(addons))
        clickRow(addons, R.id.list_addons, 1)
        waitFor("amounts") { addons.findViewById<View>(R.id.amount_3_container) != null }
        click(addons, R.id.amount_3_container)
        answer(order, addons)
        val start = next(order)
        assertTrue(next(start) is RememberActivity)
    }

    @Test
    fun skippingAddonsBoughtAloneEndsTheOrder() {
        val (order, addons) = addonsAlone()
        clickRow(addons, R.id.list_addons, 0)
        answer(order, addons)
        // Skipping add-ons when no machine was chosen finishes the order and starts nothing more.
        assertTrue(order.isFinishing)
        assertEquals(null, shadowOf(order).nextStartedActivity)
    }
}
