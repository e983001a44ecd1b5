/*
 * Keeps the VIP flag in ReminderPrefs in step with the user's Play Billing subscriptions. One
 * shared instance connects the BillingClient, and each successful setup triggers a subscription
 * query. Query results and live purchase updates both go through processPurchases, which sets VIP
 * true only when some purchase is in the PURCHASED state. refreshPurchases either re-queries or
 * reconnects, depending on the connected flag that the connection callbacks maintain.
 */
package alarm

import android.annotation.SuppressLint
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.queryPurchasesAsync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BillingManager private constructor(context: Context) {
    private val context: Context = context.applicationContext

    private val billingClient: BillingClient
    /**
     * Set by the connection callbacks; refreshPurchases uses it to choose between querying and
     * reconnecting.
     */
    private var connected = false
    /**
     * The running query, kept so that a newer query can cancel it before it writes the VIP flag.
     */
    private var queryJob: Job? = null

    private val purchasesUpdatedListener = PurchasesUpdatedListener {
            billingResult: BillingResult,
            purchases: List<Purchase>? ->
        processPurchases(
            billingResult,
            purchases
        )
    }

    init {
        billingClient = BillingClient.newBuilder(context)
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build()
    }

    fun connectBilling() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup marks the client connected and queries purchases; any
                // other setup result leaves connected unchanged.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    connected = true
                    queryPurchasesAsync()
                }
            }

            override fun onBillingServiceDisconnected() {
                connected = false
            }
        })
    }

    private fun processPurchases(billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // Example: purchases in the PENDING and PURCHASED states give true; an empty list
            // gives false and clears VIP.
            val anyActive = purchases.stream().anyMatch { p: Purchase -> p.purchaseState == Purchase.PurchaseState.PURCHASED }
            ReminderPrefs.getInstance(context).setVip(anyActive)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Cancellations and every other non-OK result also clear VIP.
            ReminderPrefs.getInstance(context).setVip(false)
        } else {
            ReminderPrefs.getInstance(context).setVip(false)
        }
    }

    private suspend fun queryPurchasesSuspend() {
        val params =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS)
        val result = withContext(Dispatchers.IO) {
            billingClient.queryPurchasesAsync(params.build())
        }
        processPurchases(result.billingResult, result.purchasesList)
    }

    fun queryPurchasesAsync() {
        // Cancelling first means only the latest request can finish and update VIP.
        queryJob?.cancel()
        queryJob = GlobalScope.launch {
            queryPurchasesSuspend()
        }
    }

    fun refreshPurchases() {
        if (connected) {
            queryPurchasesAsync()
        } else {
            connectBilling()
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: BillingManager? = null

        /**
         * Double-checked creation, so all callers share one client and one connection state.
         */
        fun getInstance(context: Context): BillingManager {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = BillingManager(context)
                    }
                }
            }
            return instance!!
        }
    }
}
