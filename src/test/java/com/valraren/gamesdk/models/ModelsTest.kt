/*
 * Checks the SDK's data models two ways: parsing the server's JSON replies and surviving a Parcel
 * round trip. Small helpers flatten each model into a list of its fields, so assertEquals compares
 * values field by field and a null model stays null. roundTrip writes a model into a Parcel and
 * reads it back by its class, as Android does when models pass between screens in an intent or
 * bundle.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable
import com.valraren.tienkiemphithien.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelsTest : AppTest() {
    private fun session(s: SplaySession?) = s?.run { listOf(accessToken, refreshToken, expireDate, userId, userName, accountType, email) }

    private fun userInfo(u: SplayUserInfo?) = u?.run { listOf(userName, mobile, email) }

    private fun trans(t: SplayTransResult) = t.run { listOf(status, errorCode, message, amount, time, vtcTransactionId, currency, paymentType, inGameAmount, orderId) }

    private fun method(m: SplayPaymentMethod) = m.run {
        // Nested options and amounts are flattened too, and a null list stays null rather than
        // becoming empty, so the parcel's handling of absent lists shows in the result.
        listOf(name, notice, paymentOptions?.map { o -> listOf(o.currency, o.country, o.amounts?.map { listOf(it.amount, it.gameCurrencyAmount, it.promotion) }) },
                gpItems?.map { listOf(it.productId, it.price, it.gameCurrencyAmount, it.promotion) })
    }

    /** As the framework hands a model between screens: by class name and CREATOR. */
    private inline fun <reified T : Parcelable> roundTrip(model: T): T {
        // recycle in finally returns the parcel to the pool even when reading fails.
        val parcel = Parcel.obtain()
        try {
            parcel.writeParcelable(model, 0)
            // Rewinds to the start, since writing left the position at the end.
            parcel.setDataPosition(0)
            @Suppress("DEPRECATION")
            return parcel.readParcelable<T>(T::class.java.classLoader)!!
        } finally {
            parcel.recycle()
        }
    }

    @Test
    fun repliesOfTheServerGiveTheSessionAndTheUserInfo() {
        // The login / register / check-device reply (AccountServer.sessionReply).
        val login = JSONObject("""{"status":true,"error_code":0,"message":"Login success","first_login":1,"data":{
            "access_token":"t0k","refresh_token":"r3f","expire_date":"2030-01-02 03:04:05","user_id":"100000001",
            "username":"player01","account_type":1,"email":""}}""")
        assertEquals(listOf("t0k", "r3f", "2030-01-02 03:04:05", "100000001", "player01", 1, ""), session(SplaySession.deserialize(login)))
        // Each of these must give no session: one lacks the token, one lacks the user id, and the
        // failed reply has no data at all. The reply text serves as the assertion's message.
        for (reply in listOf("""{"data":{"user_id":"1"}}""", """{"data":{"access_token":"t"}}""", """{"status":false,"error_code":-53}"""))
            assertNull(reply, SplaySession.deserialize(JSONObject(reply)))
        // Only the token and the user id are required.
        assertEquals(listOf("t", "", "", "1", "", 0, ""), session(SplaySession.deserialize(JSONObject("""{"data":{"access_token":"t","user_id":"1"}}"""))))

        // get_user_info_by_name: masked mobile and email.
        val info = JSONObject("""{"status":true,"error_code":0,"message":"OK","data":{"username":"player01","mobile":"091234****","email":"p***@mail.example"}}""")
        assertEquals(listOf("player01", "091234****", "p***@mail.example"), userInfo(SplayUserInfo.deserialize(info)))
        // A failed lookup gives no user info.
        assertNull(SplayUserInfo.deserialize(JSONObject("""{"status":false,"error_code":-51,"message":"Account does not exist"}""")))
    }

    @Test
    fun modelsHandedBetweenScreensComeBackWholeFromAParcel() {
        val session = SplaySession.deserialize(JSONObject("""{"data":{"access_token":"t","refresh_token":"r","expire_date":"e",
            "user_id":"42","username":"u","account_type":1,"email":"m@x"}}"""))!!
        assertEquals(session(session), session(roundTrip(session)))

        val info = SplayUserInfo.deserialize(JSONObject("""{"data":{"username":"u","mobile":"09****","email":"e"}}"""))!!
        assertEquals(userInfo(info), userInfo(roundTrip(info)))

        val paid = SplayTransResult.deserialize(JSONObject("""{"status":true,"error_code":0,"message":"Purchase recorded",
            "data":{"amount":20000,"time":"2030-01-01 00:00:00","type":"google_play","transaction_id":3000000001,"currency":"VND"}}"""))!!
        // inGameAmount and orderId are set after parsing, not taken from the reply, so the round
        // trip also shows they are written to the parcel.
        paid.inGameAmount = 200
        paid.orderId = "GPA.1"
        // transaction_id 3000000001 is above Int.MAX_VALUE (2147483647), so it is expected back as
        // the Long 3000000001L.
        assertEquals(listOf(true, 0, "Purchase recorded", 20000, "2030-01-01 00:00:00", 3000000001L, "VND", "google_play", 200, "GPA.1"),
                trans(roundTrip(paid)))

        val method = SplayPaymentMethod().apply {
            name = "GOOGLE_PLAY"
            paymentOptions = arrayListOf(SplayPaymentOption().apply {
                currency = "VND"
                country = "VN"
                amounts = listOf(SplayPaymentAmount().apply { amount = 1.5; gameCurrencyAmount = 2.0; promotion = 3.0 })
            }, SplayPaymentOption())
            gpItems = arrayListOf(InAppPurchaseItem().apply { productId = "pack"; price = "20000"; gameCurrencyAmount = 200.0; promotion = 1.0 })
        }
        assertEquals(method(method), method(roundTrip(method)))
        // Lists that are absent stay absent, an empty list stays empty.
        val bare = SplayPaymentMethod().apply { gpItems = arrayListOf() }
        // name, notice and paymentOptions come back null, and gpItems comes back as an empty list.
        assertEquals(listOf(null, null, null, emptyList<Any>()), method(roundTrip(bare)))
    }
}
