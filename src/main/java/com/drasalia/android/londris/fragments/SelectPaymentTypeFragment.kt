/*
 * Loads the coin-package payment types when the fragment attaches, then checks out the package
 * with one of them. If there is only one type, it is used at once. With several types, one button
 * per type is shown and a click starts the checkout. The chosen id is kept in paymentType, which
 * requestCheckoutCoinPackage reads, so it must be set before each post. The checkout response
 * picks the next screen: StartMachinesActivity, PayzeeActivity or ErrorApiActivity. Each handled
 * result finishes the host activity, and each listener's onRestartRequest repeats its own request.
 */
package com.drasalia.android.londris.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.drasalia.android.londris.BaseDrawerActivity
import com.drasalia.android.londris.ErrorApiActivity
import com.drasalia.android.londris.MainApplication
import com.drasalia.android.londris.PayzeeActivity
import com.drasalia.android.londris.R
import com.drasalia.android.londris.StartMachinesActivity
import com.drasalia.android.londris.extensions.addExtras
import com.drasalia.android.londris.fragments.paymenttypes.PaymentType
import com.drasalia.android.londris.listeners.AuthRequestResponseListener
import com.drasalia.android.londris.models.Cart
import com.drasalia.android.londris.models.CoinPackage
import com.drasalia.android.londris.parsers.PayzeeResponseParser
import com.drasalia.android.londris.parsers.ResponseParser
import com.drasalia.android.londris.util.ToastHelper
import com.drasalia.android.londris.util.bundleOf
import com.drasalia.android.londris.views.Button

class SelectPaymentTypeFragment(
        private val coinPackage: CoinPackage = CoinPackage(),
        private var cart: Cart? = null
) : BaseFragment() {

    companion object {
        private const val TAG = "SelectPaymentTypeFragment"

        /**
         * Only the URL is stored in the arguments, under PayzeeActivity.EXTRA_KEY_URL; coinPackage
         * and cart keep their constructor defaults.
         */
        fun newInstance(url: String): SelectPaymentTypeFragment {
            val args: Bundle? = bundleOf(PayzeeActivity.EXTRA_KEY_URL to url)
            return SelectPaymentTypeFragment().apply {
                arguments = args
            }
        }
    }

    /**
     * Sent as-is with the checkout until a response or click replaces it with a real type id.
     */
    private var paymentType: String = "UNKNOWN"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Global flag read by handleResponseSuccess, so a successful checkout started here reports
        // a wallet top-up.
        MainApplication.instance.isWalletTopUp = true
        return inflater.inflate(R.layout.fragment_select_payment_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        (activity as BaseDrawerActivity).setToolbarTitle(translations.value.get("select_payment_type"))
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The request goes out before onCreateView, so its response may arrive while view is still
        // null.
        requestCoinPackagePaymentTypes()
    }

    private fun requestCoinPackagePaymentTypes() {
        // Activated here and deactivated only when a non-empty list arrives; an empty list
        // finishes the activity instead.
        stateTracker.requestActivation()
        getWebService(this)
                .getCoinPackagePaymentTypes(GetCoinPackagePaymentTypesResponseListener())
    }

    private fun requestCheckoutCoinPackage() {
        // The payment-status listener never deactivates the tracker, because each result it
        // handles leaves this screen.
        stateTracker.requestActivation()
        getWebService(this).postCheckoutCoinPackage(
                coinPackage,
                paymentType,
                GetPaymentStatusResponseListener()
        )
    }

    inner class GetCoinPackagePaymentTypesResponseListener : AuthRequestResponseListener(
            mainApplication
    ) {
        override fun onRestartRequest() {
            requestCoinPackagePaymentTypes()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            val paymentTypes: List<PaymentType> =
                    ResponseParser.parsePaymentTypeItems(response)
            // With no payment types nothing can be checked out, so the user gets a toast and the
            // screen closes.
            if (paymentTypes.isEmpty()) {
                context?.also {
                    ToastHelper.show(it, translations.value.get("error_confirm_cart"))
                }
                activity?.finish()
                return
            }
            stateTracker.requestDeactivation()

            // Both lookups go through view?, so before the view exists they yield null and the
            // later view changes do nothing.
            val container: LinearLayout? =
                    view?.findViewById(R.id.coin_package_payment_types)
            val paymentTypesContainer: LinearLayout? =
                    view?.findViewById(R.id.checkout_payment_types_container)
            // Clears buttons from an earlier response, so a restarted request does not show
            // duplicates.
            paymentTypesContainer?.removeAllViews()
            // Empty lists returned above, so this branch means exactly one type; for example, a
            // single card type hides the picker and posts its id right away.
            if (paymentTypes.size <= 1) {
                // A single payment type is used directly without asking the user
                container?.visibility = View.GONE
                paymentType = paymentTypes[0].id
                requestCheckoutCoinPackage()
            } else {
                for (type in paymentTypes) {
                    with(view?.context?.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE
                    ) as? LayoutInflater) {
                        // Without an inflater this type gets no button, and the loop continues
                        // with the next type.
                        this ?: return@with
                        val typeView: View =
                                inflate(R.layout.view_payment_type_button, null)
                        val button: Button =
                                typeView.findViewById(R.id.view_payment_type_button)
                        // A type without a name shows as a blank button.
                        button.text = type.name ?: ""
                        // Each listener captures its own type; every click stores that id and
                        // posts a new checkout, including repeated clicks.
                        button.setOnClickListener {
                            paymentType = type.id
                            requestCheckoutCoinPackage()
                        }
                        paymentTypesContainer?.addView(typeView)
                    }
                }
            }
        }
    }

    /**
     * Turns the checkout result into navigation and closes this activity afterwards.
     */
    inner class GetPaymentStatusResponseListener : AuthRequestResponseListener(
            mainApplication
    ) {
        override fun onRestartRequest() {
            requestCheckoutCoinPackage()
        }

        override fun onResponse(response: String) {
            super.onResponse(response)
            // Success and redirect leave this activity; failed and null open the payment error
            // screen.
            when (PayzeeResponseParser.parseInitPaymentResponse(response)) {
                "success" -> handleResponseSuccess()
                "failed" -> handleResponseFailed()
                "redirect" -> {
                    val redirectUrl: String =
                            PayzeeResponseParser.parseRedirectUrl(response)
                    // Stored before PayzeeActivity starts.
                    val paymentId: Long =
                            PayzeeResponseParser.parsePaymentId(response)
                    handleResponseRedirect(redirectUrl, paymentId)
                }
                // The response carried no status the parser could read.
                null -> {
                    val paymentError: MutableMap<String, Any> = mutableMapOf(
                            ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR to true
                    )
                    activity?.apply {
                        startActivity(Intent(this, ErrorApiActivity::class.java).apply {
                            addExtras(paymentError)
                        })
                    }
                    activity?.finish()
                }
            }
        }

        private fun handleResponseRedirect(redirectUrl: String, paymentId: Long) {
            // Saved in session preferences before leaving.
            mainApplication.sessionPreferences.setPaymentId(paymentId)
            activity?.apply {
                val args: Map<String, Any> = mapOf(
                        PayzeeActivity.EXTRA_KEY_URL to redirectUrl
                )
                startActivity(
                        Intent(this, PayzeeActivity::class.java).apply {
                            addExtras(args)
                        })
            }
            activity?.finish()
        }

        private fun handleResponseSuccess() {
            // The extra is true only when the wallet is enabled and isWalletTopUp is set; both
            // true gives true, and either false gives false.
            val successArg: MutableMap<String, Any> = mutableMapOf(
                    StartMachinesActivity.EXTRA_KEY_TOP_UP_SUCCESS to
                            (MainApplication.instance.walletEnabled &&
                                MainApplication.instance.isWalletTopUp)
            )
            activity?.apply {
                startActivity(Intent(this, StartMachinesActivity::class.java).apply {
                    addExtras(successArg)
                })
            }
            activity?.finish()
        }

        private fun handleResponseFailed() {
            // A declined checkout is not posted again: the user is shown the payment error.
            activity?.apply {
                startActivity(Intent(this, ErrorApiActivity::class.java).apply {
                    addExtras(mapOf(ErrorApiActivity.EXTRA_KEY_PAYMENT_ERROR to true))
                })
            }
            activity?.finish()
        }
    }
}
