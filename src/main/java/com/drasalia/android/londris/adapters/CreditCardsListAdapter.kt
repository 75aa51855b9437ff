/*
 * Shows saved credit cards in a RecyclerView. Assigning a new list to items refreshes every row.
 * Each bound row masks the three leading card-number fields and writes only the last four
 * characters of the number into the fourth. Tapping a row's remove icon passes that card's full
 * number to the RemoveClickListener given at construction, which decides what removal means.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.text.method.PasswordTransformationMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.CreditCard
import com.drasalia.android.londris.util.logInfo
import kotlin.properties.Delegates

class CreditCardsListAdapter(context: Context, val listener: RemoveClickListener) :
    RecyclerView.Adapter<CreditCardsListAdapter.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Any assignment, even of an equal list, calls notifyDataSetChanged, so all rows rebind; no
     * per-item diff is computed.
     */
    var items: List<CreditCard> by Delegates.observable(emptyList()) { _, _, _ ->
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(newView(inflater, parent))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.view
        val item = items[position]

        // Mask the first 3 parts of the card number.
        val cardNumber1: TextView = view.findViewById(R.id.card_number_1)
        val cardNumber2: TextView = view.findViewById(R.id.card_number_2)
        val cardNumber3: TextView = view.findViewById(R.id.card_number_3)
        // The transformation is reapplied on every bind, so a recycled row never shows these
        // fields unmasked.
        listOf(cardNumber1, cardNumber2, cardNumber3).forEach {
            it.transformationMethod = PasswordTransformationMethod()
        }
        // For example, "4111111111111234" gives "1234"; a number shorter than four characters is
        // shown whole.
        view.findViewById<TextView>(R.id.card_number_4).text = item.cardNumber.takeLast(4)

        // Register remove button click listener.
        view.findViewById<ImageView>(R.id.remove).setOnClickListener {
            listener.onRemoveClicked(item.cardNumber)
        }

        logInfo("bind view holder, position = $position")
    }

    override fun getItemCount(): Int {
        return items.count()
    }

    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    interface RemoveClickListener {
        fun onRemoveClicked(cardNumber: String)
    }

    /* Private */

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        // attachToRoot is false because RecyclerView attaches the holder's view itself.
        return inflater.inflate(R.layout.item_credit_card, parent, false)
    }
}
