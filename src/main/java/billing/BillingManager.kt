/*
 * Wraps the Play billing client so callers can read in-app purchases, query prices and start
 * purchases without handling the connection themselves. The init block builds the client with this
 * class as its purchase listener and starts a connection; when it succeeds, the updates listener
 * is told billing is ready and owned in-app purchases are queried. Both the inventory query and
 * live purchase updates go through onPurchasesUpdated, which sorts purchases by state into
 * purchasedList and pendingList, reports purchasedList, then acknowledges each entry.
 * queryProductPrices and launchPurchaseFlow run through runWhenReady, fetch product details and
 * either map them to ProductPriceInfo or open the billing flow. clientResponseCode keeps the last
 * setup result and backs isReady.
 */
package billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * Class that wraps Google Billing Library.
 *
 * @param mContext Android context
 * @param mBillingUpdatesListener instance of [BillingUpdatesListener]
 * @param acknowledgePurchaseResponseListener receives the results of acknowledging purchases
 */
internal class BillingManager(
    mContext: Context,
    private val mBillingUpdatesListener: BillingUpdatesListener,
    private val acknowledgePurchaseResponseListener: PurchaseAcknowledgeListener
) : PurchasesUpdatedListener {
    /**
     * Read by runWhenReady; while it is false, every action goes through startSetup and runs only
     * after that connection reports OK.
     */
    private var setupFinished = false // by default setup isn't finished
    /**
     * Starts as BILLING_UNAVAILABLE so isReady is false until a setup reports OK; every later
     * setup result overwrites it, failures included.
     */
    private var clientResponseCode: Int = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
    /**
     * Assigned once in init; nullable, so the query, connect and acknowledge paths check it or use
     * a safe call before touching it.
     */
    private var billingClient: BillingClient? = null
    /**
     * Purchases in PURCHASED state, cleared at the start of each successful inventory query and
     * refilled by onPurchasesUpdated; this is the list the updates listener receives and the one
     * that is acknowledged.
     */
    private val purchasedList: MutableList<Purchase> = ArrayList()
    /**
     * Purchases in PENDING state; entries are only appended, and onQueryPurchases does not clear
     * this list.
     */
    private val pendingList: MutableList<Purchase> = ArrayList()
    /**
     * Passed to queryPurchasesAsync so inventory results reach onQueryPurchases.
     */
    private val purchasesUpdatedListener: PurchasesResponseListener =
        PurchasesResponseListener { billingResult, purchases ->
            onQueryPurchases(billingResult, purchases)
        }

    /**
     * Called from the connection started in init: the listener is notified first, then the
     * inventory query is issued.
     */
    private fun onSetupFinished() {
        mBillingUpdatesListener.onBillingReady()
        Log.d(LOG_TAG, "Setup successful. Querying inventory.")
        queryInventory()
    }

    private val onSetupError: PurchaseResultListener?
        private get() {
            return null
        }

    /**
     * Already-acknowledged purchases get a locally built OK result, reported synchronously through
     * onPurchaseAcknowledged without contacting the client; others are acknowledged by purchase
     * token and reported later through onAcknowledgeFinished. With a null billingClient, nothing
     * is reported.
     */
    private fun acknowledgePurchase(purchase: Purchase) {
        if (purchase.isAcknowledged) {
            val billingResult = BillingResult.newBuilder()
                .setResponseCode(BillingClient.BillingResponseCode.OK)
                .build()
            acknowledgePurchaseResponseListener.onPurchaseAcknowledged(purchase, billingResult, null)
        } else {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult -> onAcknowledgeFinished(purchase, billingResult) }
        }
    }

    /**
     * Reports the asynchronous acknowledgement result through onPurchaseConsumed, with no result
     * listener attached.
     */
    private fun onAcknowledgeFinished(purchase: Purchase, billingResult: BillingResult) {
        acknowledgePurchaseResponseListener.onPurchaseConsumed(purchase, billingResult, null)
    }

    /**
     * Acknowledges every entry of purchasedList, so entries kept from earlier updates are
     * submitted again; those already acknowledged take the synchronous branch in
     * acknowledgePurchase.
     */
    private fun acknowledgePendingPurchases() {
        for (purchase in purchasedList) {
            acknowledgePurchase(purchase)
        }
    }

    /**
     * Runs the action at once when setupFinished is true; otherwise it starts a new connection and
     * runs the action only if that setup reports OK, so after a non-OK setup the action does not
     * run.
     */
    private fun runWhenReady(action: () -> Unit) {
        if (setupFinished) {
            action.invoke()
        } else {
            startSetup { action.invoke() }
        }
    }

    /**
     * Keeps one entry per product, in input order; products of type "inapp" take the formatted
     * price of their one-time offer, and every other type gets an empty price. A missing one-time
     * offer throws here, and queryProductPrices catches that and treats it as an empty result.
     */
    private fun mapProductDetails(productDetailsList: List<ProductDetails>): List<ProductPriceInfo> =
        productDetailsList.map { productDetail ->
            val price = if (productDetail.productType == "inapp") {
                productDetail.oneTimePurchaseOfferDetails!!.formattedPrice
            } else ""
            ProductPriceInfo(productDetail.productId, price)
        }

    /**
     * A purchase that is neither PURCHASED nor PENDING is only logged and is kept in neither list.
     */
    private fun addPurchaseByState(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED ->
                purchasedList.add(purchase)
            Purchase.PurchaseState.PENDING ->
                pendingList.add(purchase)
            Purchase.PurchaseState.UNSPECIFIED_STATE ->
                Log.e(LOG_TAG, "purchase with UNSPECIFIED state")
            else ->
                Log.e(LOG_TAG, "may this situation ever happen?")
        }
    }

    /**
     * Does nothing unless the client exists and the code is OK. Otherwise purchasedList is cleared
     * first, so the query replaces the purchased set instead of adding to it, and the results then
     * take the same path as live purchase updates.
     */
    private fun onQueryPurchases(billingResult: BillingResult, purchases: List<Purchase>) {
        if (billingClient == null || billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(LOG_TAG, "Billing client was null or result code (" + billingResult.responseCode + ") was bad - quitting")
            return
        }
        Log.d(LOG_TAG, "Query inventory was successful.")
        purchasedList.clear()
        onPurchasesUpdated(billingResult, purchases)
    }

    /**
     * Queries the in-app purchases once the billing client is ready.
     */
    private fun queryInventory() {
        runWhenReady {
            // The elapsed time logged below covers only issuing the asynchronous query, not its
            // completion.
            val time = System.currentTimeMillis()
            val client = billingClient
            if (client != null) {
                // fetch inapp purchases
                val queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(BillingClient.ProductType.INAPP).build()
                client.queryPurchasesAsync(queryPurchasesParams, purchasesUpdatedListener)
                Log.i(LOG_TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - time) + "ms")
            }
        }
    }

    /**
     * Starts the connection to Google Play asynchronously.
     *
     * @param runnable if all steps of the setup went fine, execute this
     */
    private fun startSetup(runnable: Runnable?) {
        // With a null billingClient no connection starts and the runnable never runs.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(LOG_TAG, "Setup finished. Response code: " + billingResult.responseCode)
                // The runnable runs before clientResponseCode is updated, so inside it isReady
                // still reflects the previous setup; during the first setup from init it is still
                // false.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchases here.
                    runnable?.run()
                } else {
                    onSetupError
                }
                clientResponseCode = billingResult.responseCode
            }

            override fun onBillingServiceDisconnected() {
                // no reconnection is attempted here
            }
        })
    }

    /**
     * Handle a callback that purchases were updated from the Billing library.
     * This is called either in a result of purchases update (new purchase was completed) or
     * after querying the purchases.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        // On OK, the whole purchasedList is reported, including entries from earlier updates not
        // cleared since, and then every entry is acknowledged. On USER_CANCELED and any other
        // code, both lists and all listeners are left untouched.
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (list != null) {
                    for (purchase in list) addPurchaseByState(purchase)
                }
                mBillingUpdatesListener.onPurchasesResult(purchasedList)
                acknowledgePendingPurchases()
            }

            BillingClient.BillingResponseCode.USER_CANCELED ->
                Log.i(LOG_TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping")

            else -> Log.w(LOG_TAG, "onPurchasesUpdated() got unknown resultCode: " + billingResult.responseCode)
        }
    }

    /**
     *
     * @return state of starting the connection to Google Play
     */
    val isReady: Boolean
        get() = clientResponseCode == BillingClient.BillingResponseCode.OK

    /**
     * Query prices of the given products
     *
     * @param productIds     product IDs list, whose prices needs to be queried
     * @param productType    type of the input in-app products. Input should be one of the following:
     *                       {"inapp", "subs"}.
     * @param responseListener listener to handle the asynchronous result of query operation
     */
    fun queryProductPrices(
        productIds: List<String>,
        productType: String,
        responseListener: ProductQueryListener
    ) {
        // Deferred through runWhenReady; if the client is null when the action runs,
        // responseListener is never called.
        runWhenReady {
            Log.d(LOG_TAG, "Starting query prices.")
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(productIds.map { id ->
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(id)
                        .setProductType(productType)
                        .build()
                })
                .build()

            val client = billingClient
            if (client != null)
            // Example: two ids of type "inapp" that both have one-time offers give onSuccess with
            // two ProductPriceInfo entries. A non-OK result reports its own code and debug
            // message, a null details list reports code 0, and a mapping that throws or yields
            // nothing reports ERROR.
            client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                val listNotEmptyOrNull =
                    billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK
                if (listNotEmptyOrNull) {
                    if (productDetailsList != null) {
                        val dst: List<ProductPriceInfo> = try {
                            mapProductDetails(productDetailsList)
                        } catch (e: Exception) {
                            emptyList()
                        }
                        // produce appropriate output
                        if (dst.isEmpty()) {
                            responseListener.onFailure(
                                BillingClient.BillingResponseCode.ERROR,
                                "format prices are handled with errors"
                            )
                        } else {
                            responseListener.onSuccess(dst)
                        }
                    } else {

                        responseListener.onFailure(0, "the list of sku details is null")
                    }
                } else {
                    val code = billingResult?.responseCode ?: BillingClient.BillingResponseCode.ERROR
                    val message: String = billingResult?.debugMessage ?: "no error message given"
                    responseListener.onFailure(code, message)
                }
            }
        }
    }

    /**
     * Launch the purchase flow for this product. See [com.android.billingclient.api.BillingClient.launchBillingFlow] for more details.
     * This should work only if Google Play is connected. [Activity] is only needed to start the
     * purchase activity. Otherwise, nothing happens. If there is a chance that this method will be
     * called before actual connection was initiated, consider building the queue. See [runWhenReady]
     *
     * @param listener listener for the result of the asynchronous purchase operation; currently not used.
     */
    fun launchPurchaseFlow(
        activity: Activity,
        productId: String,
        productType: String,
        listener: PurchaseResultListener? = null
    ) {
        // Queries details for this one product and opens the billing flow only if the result is OK
        // and the returned list holds a product with the same id.
        runWhenReady {
            Log.d(LOG_TAG, "Starting in-app purchase flow.")
            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(productType)
                        .build())
                )
                .build()
            val client = billingClient
            if (client != null)
                client.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
                    Log.d(LOG_TAG, "onProductDetailsResponse: start")
                    // find returns null when no returned detail has the requested productId, and
                    // that null blocks the launch below.
                    val requestedPrd = productDetailsList.find {
                        it.productId == productId
                    }

                    val sddOk = billingResult.responseCode ==
                            BillingClient.BillingResponseCode.OK &&
                            productDetailsList.isNotEmpty() &&
                            requestedPrd != null

                    if (sddOk) {
                        Log.d(LOG_TAG, "onSkuDetailsResponse: OK, launch")
                        val productDetailsParamsList =
                            listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    // retrieve a value for "productDetails"
                                    // by calling queryProductDetailsAsync()
                                    .setProductDetails(requestedPrd!!)
                                    .build()
                            )

                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList)
                            .build()
                        // Launch the billing flow
                        val billingResult = client.launchBillingFlow(activity, billingFlowParams)
                        // Only the launch result is logged here; the purchase outcome arrives
                        // later through onPurchasesUpdated, since init registers this class as the
                        // client's listener.
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.d(LOG_TAG, "successfully launched billing flow")
                        } else Log.d(LOG_TAG, "some errors occurred while launching billing flow")

                    } else{
                        onSetupError
                    }
                }
        }
    }

    companion object {
        private const val LOG_TAG = "BillingManager"
    }

    /**
     * Runs after the property initializers above, so the lists and the query callback exist before
     * the client is built and the connection starts.
     */
    init {
        Log.d(LOG_TAG, "Creating Billing client.")
        // enablePendingPurchases is set on the builder so the client can deliver purchases in
        // PENDING state, which addPurchaseByState puts in pendingList.
        billingClient = BillingClient.newBuilder(mContext).setListener(this).enablePendingPurchases().build()
        Log.d(LOG_TAG, "Starting setup.")
        // Only this connection leads to onSetupFinished; connections started later by runWhenReady
        // run just the action passed to them.
        startSetup { onSetupFinished() }
    }
}
