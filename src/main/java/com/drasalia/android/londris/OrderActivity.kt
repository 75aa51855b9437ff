package com.drasalia.android.londris

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.drasalia.android.londris.fragments.ExternalLockersFragment
import com.drasalia.android.londris.fragments.InfoFragment
import com.drasalia.android.londris.fragments.OrderFragment
import com.drasalia.android.londris.fragments.SelectCoinPackageFragment
import com.drasalia.android.londris.fragments.SelectPaymentTypeFragment
import com.drasalia.android.londris.fragments.SelectProgramFragment
import com.drasalia.android.londris.listeners.CoinPackageSelectListener
import com.drasalia.android.londris.models.CoinPackage
import com.drasalia.android.londris.models.Machine
import com.drasalia.android.londris.models.OrderType
import com.drasalia.android.londris.util.logInfo

/**
 * Runs one order of the type given under HomeActivity.EXTRAS_KEY_ORDER_TYPE.
 *
 * Washer and dryer: machine (SelectMachineActivity) -> program -> add-ons, again for each further
 * machine, then the cart is started (StartMachinesActivity). Basic booking: machine, again for each
 * further machine, then the booking confirmation. Add-ons alone: SelectAddonActivity, then the
 * cart is started. The other types only show their screen.
 */
class OrderActivity : BaseDrawerActivity(), SelectProgramFragment.SelectProgramListener, CoinPackageSelectListener {

    companion object {
        val REQUEST_CODE_MACHINE = 1
        val REQUEST_CODE_ADDON = 2
        val LOCKERS_PAGE = "lockers"
    }

    private val orderType by lazy {
        intent.getSerializableExtra(HomeActivity.EXTRAS_KEY_ORDER_TYPE) as? OrderType ?: OrderType.UNKNOWN
    }

    private var machineName = ""
    private var needMore = false
    private val bookedMachines = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (orderType) {
            OrderType.BUY_BOOKED_MACHINE -> replaceContent(InfoFragment())
            OrderType.LOCKER -> replaceContent(
                ExternalLockersFragment.newInstance(getString(R.string.web_service_base_url) + LOCKERS_PAGE))
            OrderType.COIN_PACKAGE -> {
                // A top-up alone: the top-up screen then returns home instead of starting machines.
                MainApplication.instance.isCartOrder = false
                replaceContent(SelectCoinPackageFragment(mainApplication.sessionPreferences.getLocationName()))
            }
            OrderType.ADDON -> {
                replaceContent(OrderFragment())
                startAddonActivity("")
            }
            else -> {
                replaceContent(OrderFragment())
                startMachineActivity(false)
            }
        }
    }

    private fun startMachineActivity(showCancel: Boolean) {
        val intent = Intent(this, SelectMachineActivity::class.java)
        intent.putExtra(SelectMachineActivity.EXTRA_KEY_ORDER_TYPE, orderType)
        intent.putExtra(SelectMachineActivity.EXTRA_KEY_SHOW_CANCEL, showCancel)
        startActivityForResult(intent, REQUEST_CODE_MACHINE)
    }

    /**
     * Called by OrderFragment when the location has add-ons for this machine.
     */
    fun startAddonActivity(machineName: String) {
        val intent = Intent(this, SelectAddonActivity::class.java)
        intent.putExtra(SelectAddonActivity.EXTRA_KEY_FRAGMENT_NAME, machineName)
        intent.putExtra(SelectAddonActivity.EXTRA_ONLY_ADDON, orderType == OrderType.ADDON)
        startActivityForResult(intent, REQUEST_CODE_ADDON)
    }

    /**
     * The add-on step is over (or there were none): the next machine, or the cart is started.
     */
    fun handleAddonActivityResult() {
        if (needMore) {
            startMachineActivity(true)
        } else {
            MainApplication.instance.isCartOrder = true
            startActivity(Intent(this, StartMachinesActivity::class.java))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Leaving a step with Back (or skipping add-ons bought alone) ends the order.
        if (resultCode != Activity.RESULT_OK) {
            finish()
            return
        }
        when (requestCode) {
            REQUEST_CODE_MACHINE -> onMachineResult(data)
            REQUEST_CODE_ADDON -> handleAddonActivityResult()
        }
    }

    private fun onMachineResult(data: Intent?) {
        val machine = data?.getSerializableExtra(SelectMachineActivity.EXTRA_KEY_MACHINE) as Machine?
        needMore = data?.getBooleanExtra(SelectMachineActivity.EXTRA_KEY_NEED_MORE, false) ?: false
        logInfo("machine = ${machine?.name}, need more = $needMore")
        if (orderType == OrderType.BOOK_WASHER) {
            machine?.let { bookedMachines.add(it.name) }
            if (machine != null && needMore) startMachineActivity(true) else showBookingConfirmation()
        } else if (machine == null) {
            // The cancel button of a further machine step: the machines chosen so far are started.
            needMore = false
            handleAddonActivityResult()
        } else {
            machineName = machine.name
            replaceContent(SelectProgramFragment(machine.name, machine.id, true))
        }
    }

    override fun onProgramSelected() {
        val orderFragment = OrderFragment()
        replaceContent(orderFragment)
        // The fragment must be attached before it sends the request and answers this activity.
        supportFragmentManager.executePendingTransactions()
        orderFragment.requestAddons(machineName)
    }

    override fun onCoinPackageSelected(coinPackage: CoinPackage) {
        replaceContent(SelectPaymentTypeFragment(coinPackage))
    }

    private fun showBookingConfirmation() {
        val intent = Intent(this, BookingConfirmationActivity::class.java)
        intent.putExtra(BookingConfirmationActivity.EXTRA_KEY_IS_EXTENDED_RESERVATION, false)
        intent.putExtra(BookingConfirmationActivity.EXTRA_KEY_EXTENDED_RESERVATION_TEXT_TO_ADD,
            bookedMachines.joinToString(", ", ". "))
        startActivity(intent)
        finish()
    }
}
