/*
 * Feeds cart items to a RecyclerView, one item_checkout row each, with name, amount, price and a
 * remove button. Assigning items redraws the whole list. The price shows beside a star when the
 * application's wallet setting is on, and with the currency symbol otherwise. Tapping remove only
 * forwards the item's type and remote id to the RemoveClickListener, and the listener decides what
 * happens next.
 */
package com.drasalia.android.londris.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.R
import com.drasalia.android.londris.models.CartItem
import com.drasalia.android.londris.models.CartItemType
import kotlin.properties.Delegates

class CartItemsAdapter(context: Context, val listener: RemoveClickListener) : RecyclerView.Adapter<CartItemsAdapter.ViewHolder>() {

    /**
     * Any new list causes a full notifyDataSetChanged rather than item-level updates.
     */
    var items by Delegates.observable(emptyList<CartItem>()) { _, _, _ -> notifyDataSetChanged() }

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = newView(inflater, parent)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val view = holder.view
        val item = items[position]

        val currencySymbol = view.context.resources.getString(R.string.currency_symbol)

        view.findViewById<TextView>(R.id.item_name).text = item.name
        view.findViewById<TextView>(R.id.item_count).text = item.amount.toString()
        // The wallet setting is read again at each bind, so rows bound later follow its current
        // value.
        if(MainApplication.instance.walletEnabled){
            view.findViewById<ImageView>(R.id.iv_item_star).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.item_price).text = item.price.toString()
        }else{
            view.findViewById<TextView>(R.id.item_price).text = "${item.price} $currencySymbol"
        }

        // The click handler keeps the item bound at this moment and reports its remote id, not its
        // adapter position.
        view.findViewById<View>(R.id.remove).setOnClickListener { listener.onRemove(item.itemType, item.remoteId) }

    }

    override fun getItemCount() = items.size

    private fun newView(inflater: LayoutInflater, parent: ViewGroup): View {
        return inflater.inflate(R.layout.item_checkout, parent, false)
    }

    /**
     * The holder keeps only the root view, so each bind looks up its child views again.
     */
    inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    interface RemoveClickListener {
        fun onRemove(type: CartItemType, itemId: Long)
    }

}
