/*
 * Turns JSON responses into one shared SplayConfig: parseConfiguration fills the login, currency
 * and nested payment-method settings, and parseInAppProduct builds InAppPurchaseItem entries and
 * hangs them on each payment method already stored. Both functions write into and return the same
 * companion instance, so state accumulates across calls. parseConfiguration must run first, or
 * parseInAppProduct has no payment methods to attach its items to.
 */
package com.valraren.gamesdk.core

import android.text.TextUtils
import android.util.Log
import com.valraren.gamesdk.models.InAppPurchaseItem
import com.valraren.gamesdk.models.SplayGameCurrency
import com.valraren.gamesdk.models.SplayPaymentAmount
import com.valraren.gamesdk.models.SplayPaymentMethod
import com.valraren.gamesdk.models.SplayPaymentOption
import org.json.JSONException
import org.json.JSONObject

class SplayConfig {
    var isShowLog = false
    var serviceId: Long = 0
    var loginMethods: ArrayList<String>? = null
    var gameCurrency: SplayGameCurrency? = null
    var paymentMethods: List<SplayPaymentMethod>? = null

    companion object {
        private val TAG = SplayConfig::class.java.simpleName
        /**
         * The single instance every parse call mutates and returns; nothing here creates another
         * SplayConfig, so keys absent from a later response keep the values an earlier response
         * set.
         */
        private val config: SplayConfig = SplayConfig()

        fun parseConfiguration(json: JSONObject): SplayConfig {
            var jsonObject = json
            try {
                // Settings may arrive wrapped in a "data" object or at the top level; after this
                // unwrap both shapes are read the same way.
                if (jsonObject.has("data")) {
                    jsonObject = jsonObject.getJSONObject("data")
                }
                if (jsonObject.has("showLog")) {
                    config.isShowLog = jsonObject.getBoolean("showLog")
                }
                if (jsonObject.has("serviceId")) {
                    config.serviceId = jsonObject.getLong("serviceId")
                }
                // The list is rebuilt from scratch and replaces any earlier one, so a response
                // with an empty array clears the stored login methods.
                if (jsonObject.has("loginMethods")) {
                    val loginMethodsArr = jsonObject.getJSONArray("loginMethods")
                    val loginMethods = arrayListOf<String>()
                    for (i in 0 until loginMethodsArr.length()) {
                        loginMethods.add(loginMethodsArr.getString(i))
                    }
                    config.loginMethods = loginMethods
                }
                if (jsonObject.has("gameCurrency")) {
                    val gameCurrencyJSON = jsonObject.getJSONObject("gameCurrency")
                    config.gameCurrency = SplayGameCurrency().apply {
                        this.data = gameCurrencyJSON.optString("data")
                        this.type = gameCurrencyJSON.optString("type")
                    }
                }
                // Builds three levels: each method holds options, each option holds amounts; a
                // method without "options" gets no paymentOptions assigned here.
                if (jsonObject.has("paymentMethods")) {
                    val paymentMethodsJson = jsonObject.getJSONArray("paymentMethods")
                    val paymentMethods = arrayListOf<SplayPaymentMethod>()
                    val paymentMethodLen = paymentMethodsJson.length()
                    for (i in 0 until paymentMethodLen) {
                        val paymentMethodJSON = paymentMethodsJson.getJSONObject(i)
                        val splayPaymentMethod = SplayPaymentMethod()
                        splayPaymentMethod.name = paymentMethodJSON.optString("method")
                        if (paymentMethodJSON.has("notice")) {
                            splayPaymentMethod.notice = paymentMethodJSON.getString("notice")
                        }
                        if (paymentMethodJSON.has("options")) {
                            val paymentOptionsJSON = paymentMethodJSON.getJSONArray("options")
                            val paymentOptions = arrayListOf<SplayPaymentOption>()
                            val paymentOptionsLen = paymentOptionsJSON.length()
                            for (k in 0 until paymentOptionsLen) {
                                val paymentOption = SplayPaymentOption()
                                val paymentOptionJSON = paymentOptionsJSON.getJSONObject(k)
                                val paymentAmountsJSON = paymentOptionJSON.optJSONArray("amounts")
                                val paymentAmounts = arrayListOf<SplayPaymentAmount>()

                                // optJSONArray yields null when "amounts" is missing or not an
                                // array, so the length falls back to 0 and the option gets an
                                // empty amounts list.
                                val jsLength = paymentAmountsJSON?.length() ?: 0
                                for (j in 0 until jsLength) {
                                    val paymentAmountJSON = paymentAmountsJSON.getJSONObject(j)
                                    val paymentAmount = SplayPaymentAmount()
                                    // optDouble returns NaN for a missing or non-numeric key, so a
                                    // NaN amount means the field was absent or unusable.
                                    paymentAmount.amount = paymentAmountJSON.optDouble("amount")
                                    paymentAmount.gameCurrencyAmount = paymentAmountJSON.optDouble("gameCurrency")
                                    // Promotion is written only when the key exists; getDouble
                                    // throws JSONException if the value isn't numeric, which ends
                                    // the whole parse.
                                    if (paymentAmountJSON.has("promotion")) {
                                        paymentAmount.promotion = paymentAmountJSON.getDouble("promotion")
                                    }
                                    paymentAmounts.add(paymentAmount)
                                }

                                paymentOption.amounts = paymentAmounts
                                if (TextUtils.isEmpty("")) {
                                    paymentOption.currency = paymentOptionJSON.optString("currency")
                                } else {
                                    paymentOption.currency = ""
                                }
                                paymentOptions.add(paymentOption)
                            }
                            splayPaymentMethod.paymentOptions = paymentOptions
                        }
                        paymentMethods.add(splayPaymentMethod)
                    }
                    config.paymentMethods = paymentMethods
                }
            } catch (e: JSONException) {
                // Parsing stops at the first malformed field, but everything already assigned to
                // config stays in place and is still returned.
                Log.e(TAG, "#parseConfiguration ${e.message}")
            }
            return config
        }

        /**
         * Reads products from a top-level "data" array, not an object as in parseConfiguration,
         * and returns the shared config with them attached.
         */
        fun parseInAppProduct(json: JSONObject): SplayConfig {
            val items = arrayListOf<InAppPurchaseItem>()
            try {
                if (json.has("data")) {
                    val dataArr = json.getJSONArray("data")
                    for (i in 0 until dataArr.length()) {
                        val itemJSON = dataArr.getJSONObject(i)
                        val inAppPurchaseItem = InAppPurchaseItem().apply {
                            productId = itemJSON.optString("productid")
                            price = itemJSON.optString("price")
                            gameCurrencyAmount = itemJSON.optDouble("gameCurrency")
                            if (itemJSON.has("promotion")) {
                                promotion = itemJSON.getDouble("promotion")
                            }
                        }
                        items.add(inAppPurchaseItem)
                    }
                }
            } catch (e: Exception) {
                // Catches any Exception, so a bad entry partway through leaves items holding only
                // the entries parsed before it, and those are still attached below.
                Log.e(TAG, "#parseInAppProduct ${e.message}")
            }
            // Items are attached only when paymentMethods is non-null and non-empty; otherwise the
            // parsed list is dropped and config is returned as it was.
            config.paymentMethods?.let { itList ->
                if (itList.isNotEmpty()) {
                    for (m in itList) {
                        // Every method receives the same list instance, so a change to gpItems
                        // made through one method is visible through all of them.
                        m.gpItems = items
                    }
                    config.paymentMethods = itList
                }
            }
            return config
        }
    }
}
