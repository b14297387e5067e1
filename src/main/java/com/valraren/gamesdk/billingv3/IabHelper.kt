/*
 * Keeps the billing entry points the game still calls and turns billing response codes into
 * readable text. Purchases are made elsewhere, so the activity-result and dispose calls do
 * nothing. Only getResponseDesc holds logic, and it reads two fixed message tables.
 */
package com.valraren.gamesdk.billingv3

import android.content.Intent

/**
 * What is left of the in-app billing v3 helper: purchases now go through the Play BillingClient,
 * so this helper launches no purchase flow of its own and has no result to take.
 */
class IabHelper {

    // No flow was started here, so no activity result belongs to this helper.
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // False tells the caller that this helper did not consume the result.
        return false
    }

    fun disposeWhenFinished() {
    }

    companion object {
        private val IAB_MESSAGES = arrayOf(
            "0:OK", "1:User Canceled", "2:Unknown", "3:Billing Unavailable", "4:Item unavailable",
            "5:Developer Error", "6:Error", "7:Item Already Owned", "8:Item not owned"
        )
        /**
         * Entry i describes code -1000 - i, so -1001 sits at index 1.
         */
        private val IABHELPER_MESSAGES = arrayOf(
            "0:OK", "-1001:Remote exception during initialization", "-1002:Bad response received",
            "-1003:Purchase signature verification failed", "-1004:Send intent failed",
            "-1005:User cancelled", "-1006:Unknown purchase response", "-1007:Missing token",
            "-1008:Unknown error", "-1009:Subscriptions not available", "-1010:Invalid consumption attempt"
        )

        /**
         * Describes a billing response code: 0..8 are the store's codes, -1001..-1010 the
         * helper's own; any other code is "Unknown".
         */
        fun getResponseDesc(code: Int): String {
            if (code <= -1000) {
                // For -1003 the index is 3, which gives "-1003:Purchase signature verification
                // failed". For -1011 the index is 11, past the end of the table, which gives
                // "-1011:Unknown IAB Helper Error".
                val index = -1000 - code
                return if (index < IABHELPER_MESSAGES.size) IABHELPER_MESSAGES[index] else "$code:Unknown IAB Helper Error"
            }
            return if (code < 0 || code >= IAB_MESSAGES.size) "$code:Unknown" else IAB_MESSAGES[code]
        }
    }
}
