/*
 * Checks how IabResult turns a response code and an optional caller message into its success flag,
 * message and text. A null or blank message yields "code:description"; any other message is kept
 * and followed by "(response: code:description)". Only code 0 is a success, and codes with no
 * known description read "Unknown". IabException must build the same message as IabResult.
 */
package com.valraren.gamesdk.billingv3import

import com.valraren.tienkiemphithien.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class IabResultTest : AppTest() {
    @Test
    fun messageIsTheCallersTextWithTheDescriptionOfTheResponse() {
        // response, message given -> success, message
        val cases = listOf(
                Triple(0, null, true) to "0:OK",
                Triple(1, "", false) to "1:User Canceled",
                Triple(3, "  ", false) to "3:Billing Unavailable",
                Triple(6, "timeout", false) to "timeout (response: 6:Error)",
                Triple(8, null, false) to "8:Item not owned",
                Triple(9, null, false) to "9:Unknown",
                Triple(-1, null, false) to "-1:Unknown",
                Triple(-1001, null, false) to "-1001:Remote exception during initialization",
                Triple(-1005, "Purchase flow", false) to "Purchase flow (response: -1005:User cancelled)",
                Triple(-1010, null, false) to "-1010:Invalid consumption attempt",
                Triple(-1011, null, false) to "-1011:Unknown IAB Helper Error")
        for ((input, message) in cases) {
            val result = IabResult(input.first, input.second)
            // The triple's text labels a failing case, and all three properties are compared in
            // one assertion.
            assertEquals("$input", listOf(input.third, message, "IabResult: $message"), listOf(result.isSuccess, result.message, result.toString()))
        }
        assertEquals("Purchase flow (response: -1005:User cancelled)", IabException(-1005, "Purchase flow").message)
    }
}
