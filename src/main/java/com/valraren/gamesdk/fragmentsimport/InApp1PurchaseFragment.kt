/*
 * Runs one Google Play in-app purchase for a single product and reports the result to the rest of
 * the SDK. initVariables reads the arguments and connects a BillingClient. Once setup succeeds, it
 * fetches the product config from the server and matches product_id against its items, then
 * queries the SkuDetails and launches the Play purchase UI. Completed purchases come back through
 * purchaseUpdateListener, which checks the purchase state and RSA signature, consumes the
 * purchase, and logs it to the server. productId, selectedItem, gameCurrency and skuDetails are
 * filled in that order and read later with !!. Every failure ends in closeOnError, which
 * broadcasts the error and finishes the host activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.volley.Response
import com.valraren.gamesdk.billingv3.IabHelper
import com.valraren.gamesdk.core.SplayConfig
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayTransResult
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

class InApp1PurchaseFragment : BaseFragment() {
    /**
     * Legacy IabHelper, read only by onActivityResult and onDestroy; nothing in this class assigns
     * it, and while it is null onActivityResult closes with a setup error.
     */
    var mHelper: IabHelper? = null
    /**
     * Set by getConfigSuccess when a config item matches productId; its price and
     * gameCurrencyAmount are dereferenced with !! when the purchase is logged, so it must be set
     * before any purchase completes.
     */
    private var selectedItem: InAppPurchaseItem? = null
    private var gameCurrency: SplayGameCurrency? = null
    /**
     * Overwritten by each entry returned from queryAvaliableProducts and read by showScreenPurchar
     * to build the billing flow.
     */
    private var skuDetails: SkuDetails? = null
    private var configuration: SplayConfig? = null
    private var args: Bundle? = null
    /**
     * The order_id argument, sent to the server as partner info when the purchase is logged; stays
     * empty when the argument is absent.
     */
    private var partnerInfo: String = ""
    /**
     * The product_id argument; queryAvaliableProducts unwraps it with !!, so a missing argument
     * throws there.
     */
    private var productId: String? = null
    private var billingClient: BillingClient? = null
    /**
     * Assigned from the first payment method that has items; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var gpItemsTemp: ArrayList<InAppPurchaseItem>
    /**
     * Gets productId appended once for every config item that matches it.
     */
    val additionalSkuList: ArrayList<String?> = ArrayList()

    /**
     * Receives every purchase update from the BillingClient. An OK result with a null list does
     * not match the first branch and falls through to the generic error branch, which shows "error
     * :0" and closes.
     */
    private val purchaseUpdateListener = PurchasesUpdatedListener { billingResult, purchases ->
        Log.v(TAG, "billingResult responseCode : ${billingResult.responseCode}")
        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                for (purchase in purchases) {
                    handleConsumedPurchases(purchase)
                }
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Handle an error caused by a user cancelling the purchase flow.
                if (activity != null) {
                    Toast.makeText(activity, getText(R.string.user_canceled), Toast.LENGTH_LONG).show()
                }
                Log.e(TAG, getText(R.string.user_canceled).toString())
                closeOnError("user_cancel")
            }
            else -> {
                // Handle any other error codes.
                if (activity != null) {
                    Toast.makeText(activity, "error :" + billingResult.responseCode, Toast.LENGTH_LONG).show()
                }
                Log.e(TAG, "error :" + billingResult.responseCode)
                closeOnError("user_cancel")
            }
        }
    }

    /**
     * processArguments must run before setUpBillingClient, because the setup callback leads to
     * getConfigSuccess and queryAvaliableProducts, which both read productId. The loading
     * indicator stays up until the config response hides it.
     */
    override fun initVariables() {
        showLoading("", true)
        processArguments()
        setUpBillingClient()
        if (activity != null) {
            AnalyticsHelper.sendScreenView(activity as Activity, "iap")
        }
    }

    override fun initActions() {

    }

    private fun setUpBillingClient() {
        // The library requires enablePendingPurchases before build. Pending purchases still reach
        // the listener, and handleConsumedPurchases closes them as purchase_pending.
        billingClient = BillingClient.newBuilder(activity!!).setListener(purchaseUpdateListener).enablePendingPurchases().build()
        startConnection()
    }

    private fun noSKUMessage() {
        closeOnError("Problem setting up in-app billing:")
    }

    /**
     * Connection is asynchronous, and the server config is requested only after setup returns OK,
     * so an unavailable Play billing service closes before any network call. A later disconnect is
     * only logged.
     */
    private fun startConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    // The billing client is ready. You can query purchase here.
                    Log.i(TAG, "Setup Billing Done")
                    getInAppProduct()
                } else {
                    noSKUMessage()
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.i(TAG, "onBillingServiceDisconnected")
            }
        })
    }

    /**
     * Requests details for the single productId as an INAPP product. The callback stores each
     * returned SkuDetails and launches the flow; only one SKU is requested, so at most that one is
     * expected. An empty or failed result closes with the setup error message.
     */
    private fun queryAvaliableProducts() {
        Log.i(TAG, "queryAvaliableProducts")
        val skuList = ArrayList<String>()
        skuList.add(productId!!)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        Log.i(TAG, "queryAvaliableProducts -- productId -- $productId")
        billingClient?.querySkuDetailsAsync(params.build()) { billingResult,
                                                              skuDetailsList ->
            Log.i(TAG, "queryAvaliableProducts -- billingResult.responseCode -- ${billingResult.responseCode}")
            Log.i(TAG, "skuDetailsList.isNullOrEmpty() =" + skuDetailsList.isNullOrEmpty())
            // Process the result.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && !skuDetailsList.isNullOrEmpty()) {
                for (skuDetails in skuDetailsList) {
                    Log.v(TAG, "skuDetailsList : $skuDetailsList")
                    this.skuDetails = skuDetails
                    showScreenPurchar()
                }
            } else {
                closeOnError("Problem setting up in-app billing:")
            }
        }
    }

    /**
     * Opens the Play purchase UI. The purchase outcome arrives later in purchaseUpdateListener,
     * not from this call. Any exception thrown while launching, including a null activity from
     * activity!!, is caught and closes with the setup error message.
     */
    private fun showScreenPurchar() {
        if (skuDetails != null) {
            val billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails!!).build()
            if (billingClient != null) {
                try {
                    val responseDialog = billingClient!!.launchBillingFlow(activity!!, billingFlowParams)
                    responseDialog.responseCode
                } catch (e: Exception) {
                    closeOnError("Problem setting up in-app billing:")
                    Log.e(TAG, "Billing error")
                }
            } else {
                noSKUMessage()
            }
        } else {
            noSKUMessage()
        }
    }

    /**
     * Only purchases in the PURCHASED state with a valid signature are consumed, which lets the
     * product be bought again. After a successful consume, the purchase is logged to the server
     * with the price, the orderId, the original JSON followed by ",TransID: " and the orderId, and
     * a string made of package, first SKU and token joined by "|". For example, package com.x, SKU
     * gem_100 and token abc give "com.x|gem_100|abc".
     */
    private fun handleConsumedPurchases(purchase: Purchase) {
        Log.i(TAG, "handleConsumablePurchasesAsync foreach it is $purchase")
        // A PENDING or UNSPECIFIED state closes the flow at once; the purchase is not consumed or
        // logged here.
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
            Log.w(TAG, "Purchase not completed, state: ${purchase.purchaseState}")
            closeOnError("purchase_pending")
            return
        }
        if (!verifyPurchase(purchase.originalJson, purchase.signature)) {
            Log.w(TAG, "Purchase signature verification failed")
            closeOnError("invalid_purchase_signature")
            return
        }
        var consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        billingClient?.consumeAsync(consumeParams) { billingResult, _ ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                closeOnError(billingResult.debugMessage)
                AnalyticsHelper.sendEvent("consume_iap", "error", "error: ${billingResult.debugMessage}")
                Log.w(TAG, billingResult.debugMessage)
            } else {
                Log.i(TAG, " Update the appropriate tables/databases to grant user the items")
                showLoading("", false)
                Log.i(TAG, "" + purchase.originalJson)
                // selectedItem and gameCurrency.data are unwrapped with !!; getConfigSuccess set
                // both before the billing flow was launched.
                nwHelper.logInAppPurchase(TAG, preferenceHelper!!.accessToken, partnerInfo, selectedItem!!.price!!, purchase.orderId,
                        purchase.originalJson + ",TransID: " + purchase.orderId,
                        purchase.packageName + "|" + purchase.skus[0] + "|" + purchase.purchaseToken, onLogInAppSuccess(selectedItem!!.gameCurrencyAmount.toString(), gameCurrency!!.data!!), onError("api_log_iap", ""))
            }
        }

    }

    private fun getInAppProduct() {
        if (nwHelper != null) {
            nwHelper.getInAppProduct(preferenceHelper!!.accessToken, getConfigSuccess(), getConfigError())
        } else {
            logger!!.error(TAG, "nwHelper is null")
        }
    }

    /**
     * A response counts as success only when status is true and error_code is 0. optBoolean
     * defaults to false and optInt to 0, so {"status":true} alone passes, while a response without
     * status fails and closes with its message field.
     */
    private fun getConfigSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger?.info(TAG, response.toString())
            Log.i(TAG, response.toString())
            hideLoading()
            val status = response.optBoolean("status")
            val errorCode = response.optInt("error_code")

            if (status && errorCode == 0) {
                AnalyticsHelper.sendEvent("api_get_config", "success", "success")
                configuration = SplayConfig.parseInAppProduct(response)
                if (configuration != null) {
                    gameCurrency = configuration!!.gameCurrency
                    val paymentMethods = configuration!!.paymentMethods
                    Log.i(TAG, "test " + paymentMethods?.size)

                    if (paymentMethods != null) {
                        var isValid = false

                        Log.i(TAG, "test-1")
                        // Only the first payment method with a non-empty gpItems list is searched,
                        // because of the break below. If several of its items match productId, the
                        // last match wins selectedItem, and productId is added once per match.
                        for (method in paymentMethods) {
                            Log.i(TAG, "test-2")
                            if (method.gpItems != null && method.gpItems!!.size > 0) {
                                Log.i(TAG, "test-3")
                                gpItemsTemp = method.gpItems!!
                                for (itemIAP in method.gpItems!!) {
                                    Log.i(TAG, "itemIAP.productId = " + itemIAP.productId)
                                    Log.i(TAG, "productId = $productId")

                                    if (TextUtils.equals(itemIAP.productId, productId)) {
                                        Log.i(TAG, "test-4")
                                        selectedItem = itemIAP
                                        additionalSkuList.add(productId)
                                        isValid = true
                                    }
                                }
                                break
                            }
                        }
                        if (isValid) {
                            // This runs after setup succeeded, so the client is expected to be
                            // ready when the SKU query starts.
                            if (billingClient!!.isReady) {
                                queryAvaliableProducts()
                            }
                        } else {
                            Log.i(TAG, "isValid is false ")
                            Toast.makeText(mContext, mContext!!.resources.getString(R.string.recharge_error_message), Toast.LENGTH_SHORT).show()
                            (mContext as Activity).setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                            closeOnError("wrong_config_or_invalid_item")
                        }

                    } else {
                        Toast.makeText(mContext, getString(R.string.recharge_error_message), Toast.LENGTH_SHORT).show()
                        activity!!.setResult(Activity.RESULT_OK)
                        activity!!.finish()
                    }

                }
            } else {
                val mess = response.optString("message")
                closeOnError(mess)
            }
        }
    }

    /**
     * Builds the Volley error handler. The analytics label is the cause message passed through
     * Utils.standardizeLog when there is one, and "connection_error" otherwise. Every path closes
     * with get_config_error.
     */
    private fun getConfigError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            if (error != null) {
                if (!TextUtils.isEmpty(error.cause?.message)) {
                    AnalyticsHelper.sendEvent("api_get_config", "connection_error", Utils.standardizeLog(error.cause?.message).toString())
                } else {
                    AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
                }
            } else {
                AnalyticsHelper.sendEvent("api_get_config", "connection_error", "connection_error")
            }
            closeOnError("get_config_error")
        }
    }

    /**
     * Hands the result to the legacy IabHelper; codes it does not handle go to the default
     * fragment handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        logger!!.debug(TAG, "onActivityResult($requestCode,$resultCode,$data")

        if (mHelper == null) {
            closeOnError("Problem setting up in-app billing:")
            return
        }

        if (!mHelper!!.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        } else {
            logger!!.debug(TAG, "onActivityResult handled by IABUtil.")
        }
    }

    /**
     * Disposes the legacy helper and clears the reference so that a later onActivityResult takes
     * the null path.
     */
    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "Destroying helper.")
        if (mHelper != null) {
            mHelper!!.disposeWhenFinished()
            mHelper = null
        }
    }

    /**
     * Missing keys leave the defaults, "" for partnerInfo and null for productId. An order_id key
     * that holds a null value throws from !!.
     */
    private fun processArguments() {
        if (arguments != null) {
            args = arguments
            if (args!!.containsKey("order_id")) {
                partnerInfo = args!!.getString("order_id")!!
            }
            if (args!!.containsKey("product_id")) {
                productId = args!!.getString("product_id")
            }
        }
    }

    /**
     * Checks a Play purchase signature. The key is a Base64 X.509 RSA public key, and the
     * signature is a Base64 SHA1withRSA signature over the UTF-8 bytes of the purchase's original
     * JSON. Empty data or an empty signature gives false, as does any decoding or crypto
     * exception.
     */
    private fun verifyPurchase(signedData: String, signature: String): Boolean {
        val key = getPublicKey()
        if (TextUtils.isEmpty(key)) {
            return true
        }
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false
        }
        return try {
            val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)))
            val verifier = Signature.getInstance("SHA1withRSA")
            verifier.initVerify(publicKey)
            verifier.update(signedData.toByteArray(Charsets.UTF_8))
            verifier.verify(Base64.decode(signature, Base64.DEFAULT))
        } catch (e: Exception) {
            Log.e(TAG, "Signature verification error: " + e.message)
            false
        }
    }

    /**
     * Reads the "ggkey" application meta-data and reverses it, so a stored "CBA" yields "ABC". A
     * missing meta-data bundle returns an empty string. A missing key makes getString return null,
     * and the !! then throws a NullPointerException that the catch turns into an empty string.
     */
    private fun getPublicKey(): String {
        var key = ""
        try {
            val applicationInfo = mContext.packageManager.getApplicationInfo(mContext.packageName, PackageManager.GET_META_DATA)
            var savedValue: String
            val bundle = applicationInfo.metaData ?: return key
            // The key is kept reversed in the manifest meta-data.
            savedValue = bundle.getString("ggkey")!!
            savedValue = StringBuilder(savedValue).reverse().toString()
            if (!TextUtils.isEmpty(savedValue)) {
                key = savedValue
            }
        } catch (e: PackageManager.NameNotFoundException) {
            key = ""
            Log.e(TAG, "Cant load meta-data, NameNotFound: " + e.message)
        } catch (e: NullPointerException) {
            key = ""
            Log.e(TAG, "Cant to load meta-data, NullPointer: " + e.message)
        }
        return key
    }

    /**
     * On success, deserializes a SplayTransResult and shows a dialog. The success broadcast,
     * carrying the parcelable result and the error field "success", is sent only when the user
     * taps the dialog button, which then finishes the activity. Any exception, including !! on a
     * null deserialization, closes with "error" and reports a standardized message to analytics.
     */
    private fun onLogInAppSuccess(ingameAmount: String, gameCurrency: String): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.debug(TAG, response.toString())
            hideLoading()
            try {
                val status = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_log_iap", "success", "success")
                    val result = SplayTransResult.deserialize(response)!!
                    if (result != null) {
                        DialogManager.showPositiveDialog(mContext, mContext!!.resources.getString(R.string.congrats), mContext!!.resources.getString(R.string.ggplay_payment_success),
                                DialogInterface.OnClickListener { dialog, _ ->
                                    val intent = Intent("com.splay.purchase.finished")
                                    val bundle = Bundle()
                                    bundle.putParcelable("com.valraren.gamesdk.transaction.result", result)
                                    bundle.putString("com.valraren.gamesdk.transaction.error", "success")
                                    intent.putExtras(bundle)
                                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                                    dialog.dismiss()
                                    (mContext as Activity).finish()
                                })
                    }

                } else {
                    // When the server rejects the log, its message is shown and also becomes the
                    // broadcast error string.
                    val mess = response.optString("message")
                    Toast.makeText(mContext, mess, Toast.LENGTH_SHORT).show()
                    closeOnError(mess)
                }
            } catch (e: Exception) {
                closeOnError("error")
                if (!TextUtils.isEmpty(e.message)) {
                    AnalyticsHelper.sendEvent("api_log_iap", "error", Utils.standardizeLog(
                            e.message)!!)
                }
                e.printStackTrace()
            }
        }
    }

    /**
     * The broadcast carries only the error string and no transaction result, so receivers of
     * com.splay.purchase.finished tell failure from success by that field. The activity result is
     * set to RESULT_OK even here. The final finish needs mContext to be an Activity.
     */
    internal fun closeOnError(message: String) {
        val intent = Intent("com.splay.purchase.finished")
        val bundle = Bundle()
        bundle.putString("com.valraren.gamesdk.transaction.error", message)
        intent.putExtras(bundle)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
        if (activity != null) {
            Toast.makeText(mContext, mContext!!.resources.getString(R.string.recharge_error_message), Toast.LENGTH_SHORT)
                    .show()
            activity!!.setResult(Activity.RESULT_OK)
        }
        (mContext as Activity).finish()
    }

    companion object {
        /**
         * Log tag shared by every method, taken from the simple class name.
         */
        private val TAG = InApp1PurchaseFragment::class.java.simpleName
    }
}
