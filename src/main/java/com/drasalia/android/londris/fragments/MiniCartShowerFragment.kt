package com.drasalia.android.londris.fragments

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.drasalia.android.londris.R
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.Cart
import com.drasalia.android.londris.parsers.CartResponseParser

/*
This fragment shows the cart subtotal of the user
in a view at the bottom, as 'minicart.xml' shows.

The mini cart view is attached only once both the cart
and the subclass's own data are loaded, so subclasses
must call onDataLoaded() when their data is ready.
 */

abstract class MiniCartShowerFragment(private val showCart: Boolean = false) : BaseFragment() {

    /**
     * The mini cart is attached once both flags are true, whichever of the two arrives first.
     */
    private var cart: Cart? = null
    private var cartLoaded = false
    private var dataLoaded = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With showCart false the cart is never requested, so cartLoaded stays false and the mini
        // cart is never attached.
        if (showCart) {
            stateTracker.requestActivation()
            requestCart()
        }
    }

    fun requestCart() {
        webService.getCart(GetCartResponseListener())
    }

    private fun attachCartView() {
        // With no view, nothing is attached and no later attempt is made.
        if (view != null) {
            // The root view must be a ViewGroup, and it must contain a view with id content.
            val rootView = view as ViewGroup
            val inflater = activity?.layoutInflater
            val cartView = inflater?.inflate(R.layout.minicart, rootView, false)
            cartView?.findViewById<TextView>(R.id.subtotal_text)?.apply {
                text = cart?.price?.toString()
            }
            // Bottom padding equals the mini cart height, so the content can scroll clear of the
            // cart view added below it.
            val pixelHeight = resources.getDimension(R.dimen.mini_cart_height).toInt()
            rootView.findViewById<View>(R.id.content).setPadding(0, 0, 0, pixelHeight)
            cartView?.let(rootView::addView)
        }
    }


    inner class GetCartResponseListener : AuthRequestResponseListener(mainApplication) {
        override fun onRestartRequest() {
            requestCart()
        }

        override fun onResponse(response: String) {
            cart = CartResponseParser.parse(response)
            onCartLoaded()
            stateTracker.requestDeactivation()
        }
    }

    private fun onCartLoaded() {
        cartLoaded = true
        if (dataLoaded) {
            attachCartView()
        }
    }

    fun onDataLoaded() {
        dataLoaded = true
        if (cartLoaded) {
            attachCartView()
        }
    }

}
