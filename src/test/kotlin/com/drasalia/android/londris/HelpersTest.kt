/*
 * Tests public helpers directly, outside any screen: the cart and stored-card adapters,
 * CurrencyDecimal, TimeHelper, LocationHelper and BookingItemsAdapter's date parsing. It runs
 * under Robolectric without the server. Rows are built straight from the adapters, using a plain
 * FrameLayout as the parent.
 */
package com.drasalia.android.londris

import android.location.Location
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.drasalia.android.londris.adapters.BookingItemsAdapter
import com.drasalia.android.londris.adapters.CartItemsAdapter
import com.drasalia.android.londris.adapters.CreditCardsListAdapter
import com.drasalia.android.londris.models.CartItem
import com.drasalia.android.londris.models.CartItemType
import com.drasalia.android.londris.models.CreditCard
import com.drasalia.android.londris.models.LaundryLocation
import com.drasalia.android.londris.util.CreditCardPreferences
import com.drasalia.android.londris.util.CurrencyDecimal
import com.drasalia.android.londris.util.LocationHelper
import com.drasalia.android.londris.util.TimeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The public helpers that no screen calls. */
@RunWith(RobolectricTestRunner::class)
class HelpersTest {

    private val app = MainApplication.getInstance()
    private val parent = FrameLayout(app)

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun cartRowShowsPriceByWalletAndReportsItsItemForRemoval() {
        var removed: Pair<CartItemType, Long>? = null
        val adapter = CartItemsAdapter(app, object : CartItemsAdapter.RemoveClickListener {
            override fun onRemove(type: CartItemType, itemId: Long) { removed = type to itemId }
        })
        adapter.items = listOf(CartItem(101, CartItemType.MACHINE, "Washer 1", 1, CurrencyDecimal("3.5")),
                               CartItem(11, CartItemType.ADDON, "Softener", 2, CurrencyDecimal("0.80")))
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 1)
        // With the wallet off, the add-on's price shows with the currency sign.
        assertEquals("0.80 £", text(holder.view, R.id.item_price))
        holder.view.findViewById<View>(R.id.remove).performClick()
        // The remove click reports the row's item type and item id.
        assertEquals(CartItemType.ADDON to 11L, removed)

        // With the wallet on, 3.5 shows as "3.50" without the sign, and the star is shown.
        app.walletEnabled = true
        adapter.onBindViewHolder(holder, 0)
        assertEquals("3.50", text(holder.view, R.id.item_price))
        assertEquals(View.VISIBLE, holder.view.findViewById<View>(R.id.iv_item_star).visibility)
    }

    @Test
    fun storedCardsListAndRemoveByNumberWithoutTheirSecurityCode() {
        val preferences = CreditCardPreferences(app)
        val visa = CreditCard("4111111111111111", "visa", "Jonas Jonaitis", "123", "2030", "07")
        preferences.addCardData(visa)
        preferences.addCardData(CreditCard("5500000000000004", "mastercard", "Amy Brown", "456", "2031", "01"))
        val adapter = CreditCardsListAdapter(app, object : CreditCardsListAdapter.RemoveClickListener {
            override fun onRemoveClicked(cardNumber: String) = preferences.removeCardData(cardNumber)
        })
        // Sorted by number, so row 1 is the card ending in "0004".
        adapter.items = preferences.getAllCards().sortedBy { it.cardNumber }
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals("0004", text(holder.view, R.id.card_number_4))
        holder.view.findViewById<View>(R.id.remove).performClick()
        // Only the other card is left, and it was stored with an empty security code.
        assertEquals(listOf(visa.copy(csv = "")), preferences.getAllCards())
    }

    @Test
    fun currencyDecimalKeepsTwoPlacesRoundingHalfUp() {
        assertEquals("2.00", CurrencyDecimal("2").toString())
        // 1.005 rounds half up to 1.01, and 2 is padded to "2.00".
        assertEquals("1.01", CurrencyDecimal("1.005").toString())
        assertThrows(NumberFormatException::class.java) { CurrencyDecimal("abc") }
    }

    @Test
    fun timeLeftShowsHoursOnlyWhenThereAreAny() {
        // 3725 s is 1 h 2 min 5 s, so it shows "01:02:05"; 125 s has no hours, so it shows
        // "02:05".
        assertEquals("01:02:05", TimeHelper.formatTimeLeft(3725))
        assertEquals("02:05", TimeHelper.formatTimeLeft(125))
    }

    @Test
    fun closestLaundryIsTheNearestToTheDevice() {
        fun at(latitude: Double, longitude: Double) =
            Location("").apply { this.latitude = latitude; this.longitude = longitude }
        val london = LaundryLocation(1, "High Street Laundry", at(51.5072, -0.1276))
        val vilnius = LaundryLocation(2, "Riverside Laundry", at(54.6872, 25.2797))
        // The device point is far nearer to the second laundry than to the first.
        assertEquals(vilnius, LocationHelper.findClosestLaundryLocation(at(54.6, 24.0), listOf(london, vilnius)))
        // An empty list has no nearest laundry and throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { LocationHelper.findClosestLaundryLocation(at(0.0, 0.0), emptyList()) }
    }

    @Test
    fun bookingDatesReadTheServersTimeOrGiveNothing() {
        val adapter = BookingItemsAdapter(app)
        // Server times have the form "yyyy-MM-dd HH:mm:ss"; a time without a date gives an empty
        // string.
        assertEquals("03 09", adapter.getMonthAndDay("2024-03-09 09:30:00"))
        assertEquals("09:30", adapter.getHourAndMinutes("2024-03-09 09:30:00"))
        assertEquals("", adapter.getHourAndMinutes("09:30"))
    }
}
