/*
 * Buys washcoins from home through the coin packages, the payment types and the payment page. The
 * tests then have the server report the payment as paid or failed and follow the screen that comes
 * next. While the payment is unpaid the page keeps polling, and the tests drive it by advancing
 * the main looper in 100 ms steps with short real sleeps between them. One test builds the payment
 * page itself so it can pause and resume it during a request, and it counts the activities the
 * page starts. Another calls the payment-status listener directly with successful, declined and
 * unreadable answers.
 */
package com.drasalia.android.londris

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import com.drasalia.android.londris.fragments.PayzeeFragment
import com.drasalia.android.londris.fragments.SelectPaymentTypeFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class WashcoinsTest : AppTest() {

    /**
     * This is the payment id the app stored last, and the server's status is set for that id.
     */
    private val paymentId get() = MainApplication.instance.sessionPreferences.getPaymentId()

    /**
     * Home, settled on its first laundry (a late answer would choose it again), without its
     * request for the location permission, which next() can't follow.
     */
    private fun home() = logIn().also { home ->
        waitFor("home") { sessionId().isNotEmpty() && !home.findViewById<View>(R.id.progress_panel).isShown }
        // Drops the intents started so far, so next() sees only what the test starts.
        shadowOf(home).clearNextStartedActivities()
    }

    private fun sessionId() = MainApplication.instance.sessionPreferences.getSessionID()

    /** Home's washcoins button, then the first coin package of the chosen location. */
    private fun buyWashcoins(home: HomeActivity): OrderActivity {
        waitFor("the washcoins button") { home.findViewById<View>(R.id.buy_washcoins).isShown }
        click(home, R.id.buy_washcoins)
        val order = next(home) as OrderActivity
        val list = order.findViewById<ListView>(R.id.list_coin_packages)
        waitFor("coin packages") { list.adapter.count > 0 }
        // Position 0 is the first package listed for the chosen location.
        list.performItemClick(null, 0, list.adapter.getItemId(0))
        waitFor("payment types") { fragment(order) is SelectPaymentTypeFragment }
        return order
    }

    @Test
    fun washcoinsPaidOnThePaymentPageShowTheTopUp() {
        val order = buyWashcoins(home())
        val container = order.findViewById<LinearLayout>(R.id.checkout_payment_types_container)
        waitFor("payment type buttons") { container.childCount > 0 }
        val buttons = (0 until container.childCount).map { container.getChildAt(it) }
        // High Street offers card and bank payment, in that order.
        assertEquals(listOf("Payment card", "Bank link"), buttons.flatMap { texts(it) })
        buttons[1].performClick()
        val payzee = next(order) as PayzeeActivity
        assertTrue(fragment(payzee) is PayzeeFragment)
        // The stand-in answers unpaid: the page keeps polling.
        repeat(80) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(5) }
        assertNull(shadowOf(payzee).nextStartedActivity)
        // Once the payment is paid, the page's next poll starts the top-up screen.
        server.setPaymentStatus(paymentId, "paid")
        val topUp = next(payzee) as StartMachinesActivity
        assertTrue(texts(topUp).containsAll(listOf("Top-up successful", "The washcoins are in your wallet.")))
        click(topUp, R.id.button_start)
        assertTrue(next(topUp) is HomeActivity)
    }

    @Test
    fun thePaymentPageLeftWhileAskingPollsOnceWhenBack() {
        val order = buyWashcoins(home())
        val container = order.findViewById<LinearLayout>(R.id.checkout_payment_types_container)
        waitFor("payment type buttons") { container.childCount > 0 }
        container.getChildAt(0).performClick()
        var intent: Intent? = null
        // The intent is kept rather than letting next() build the page, so the test holds the
        // controller it needs for pause and resume.
        waitFor("the payment page") { shadowOf(order).nextStartedActivity?.also { intent = it } != null }
        val page = Robolectric.buildActivity(PayzeeActivity::class.java, intent).setup()
        // The page is left and comes back right after the first status request goes out, before its answer.
        Handler(Looper.getMainLooper()).postDelayed({ page.pause().resume() }, 3000)
        // Three seconds of looper time run the posted pause and resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        server.setPaymentStatus(paymentId, "paid")
        val started = ArrayList<Intent>()
        // Ten more seconds of looper time pass; exactly one StartMachinesActivity may start, not
        // one per poll.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
            shadowOf(page.get()).nextStartedActivity?.let { started.add(it) }
        }
        assertEquals(listOf(StartMachinesActivity::class.java.name), started.map { it.component?.className })
    }

    @Test
    fun onePaymentTypeGoesStraightToThePageAndAFailedPaymentShowsTheError() {
        val home = home()
        val session = sessionId()
        // Position 1 is Riverside, location 2, which has one payment type; a new session id shows
        // that home has switched to it.
        home.findViewById<Spinner>(R.id.spinner_select_location).setSelection(1)
        waitFor("a session at Riverside") { sessionId() != session }
        val order = buyWashcoins(home)
        val payzee = next(order) as PayzeeActivity
        // With a single payment type no buttons are built, and the payment page opens directly.
        assertEquals(0, order.findViewById<LinearLayout>(R.id.checkout_payment_types_container).childCount)
        server.setPaymentStatus(paymentId, "failed")
        val error = next(payzee) as ErrorApiActivity
        assertTrue(texts(error).contains("Payment failed"))
    }

    @Test
    fun checkoutSuccessShowsTheTopUpAndADeclinedOrUnreadableAnswerThePaymentError() {
        val order = buyWashcoins(home())
        // The listener is called directly three times in turn, and each answer starts its own
        // screen from the order activity.
        val listener = (fragment(order) as SelectPaymentTypeFragment).GetPaymentStatusResponseListener()
        listener.onResponse("""{"success": true, "payment_status": "success"}""")
        assertTrue(texts(next(order)).contains("Top-up successful"))
        listener.onResponse("""{"success": true, "payment_status": "failed"}""")
        assertTrue(texts(next(order)).contains("Payment failed"))
        // An answer that isn't JSON is handled like a declined payment.
        listener.onResponse("<html>Bad gateway</html>")
        assertTrue(texts(next(order)).contains("Payment failed"))
    }
}
