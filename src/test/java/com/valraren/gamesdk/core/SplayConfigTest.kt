/*
 * Checks how SplayConfig reads the server's config and product replies into one shared settings
 * object. parseConfiguration takes the settings from inside "data" or from the top level.
 * parseInAppProduct gives every payment method the same product list and returns that same object.
 * The helpers flatten methods and products into plain lists so whole structures compare in one
 * assertion. A value of the wrong type stops the parse quietly, and keys it did not reach keep
 * their earlier values.
 */
package com.valraren.gamesdk.core

import com.valraren.tienkiemphithien.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class SplayConfigTest : AppTest() {
    /**
     * Each method becomes [name, notice, options], and each option becomes its currency followed
     * by one [amount, gameCurrencyAmount, promotion] per amount. The USD option with no amounts
     * comes out as just [USD].
     */
    private fun methods(config: SplayConfig) = config.paymentMethods!!.map { m ->
        listOf(m.name, m.notice, m.paymentOptions?.map { o -> listOf(o.currency) + o.amounts!!.map { listOf(it.amount, it.gameCurrencyAmount, it.promotion) } })
    }

    private fun items(config: SplayConfig) = config.paymentMethods!!.map { m ->
        m.gpItems?.map { listOf(it.productId, it.price, it.gameCurrencyAmount, it.promotion) }
    }

    @Test
    fun configReplyAndProductsReplyAreParsedIntoTheSettings() {
        // The config reply as the server sends it: the settings inside "data".
        val reply = JSONObject("""{"status":true,"error_code":0,"message":"OK","data":{"showLog":true,"serviceId":1001,
            "loginMethods":["LOGIN_FAST","LOGIN_GG"],"gameCurrency":{"data":"Gold","type":"gold"},
            "paymentMethods":[{"method":"GOOGLE_PLAY","notice":"n","options":[{"currency":"VND","amounts":[
                {"amount":20000,"gameCurrency":200,"promotion":10},{"amount":50000}]},{"currency":"USD"}]},{"notice":"x"}]}}""")
        val config = SplayConfig.parseConfiguration(reply)
        assertEquals(listOf(true, 1001L, listOf("LOGIN_FAST", "LOGIN_GG"), "Gold", "gold"), listOf(config.isShowLog,
                config.serviceId, config.loginMethods, config.gameCurrency!!.data, config.gameCurrency!!.type))
        // A missing gameCurrency reads as NaN and a missing promotion as 0.0. A method with no
        // "method" key gets name "" and null options. List equality compares boxed Doubles, which
        // treat NaN as equal to NaN, so the NaN entry can match.
        assertEquals(listOf(listOf("GOOGLE_PLAY", "n", listOf(listOf("VND", listOf(20000.0, 200.0, 10.0), listOf(50000.0, Double.NaN, 0.0)), listOf("USD"))),
                listOf("", "x", null)), methods(config))

        // The products reply: "data" is an array, and every payment method gets the list.
        val products = SplayConfig.parseInAppProduct(JSONObject("""{"status":true,"error_code":0,"data":[
            {"productid":"pack_20000","price":"20000","gameCurrency":200},{"productid":"pack_50000","price":"50000","gameCurrency":550,"promotion":5}]}"""))
        // The products parse fills the same object the config parse returned.
        assertSame(config, products)
        val list = listOf(listOf("pack_20000", "20000", 200.0, 0.0), listOf("pack_50000", "50000", 550.0, 5.0))
        assertEquals(listOf(list, list), items(products))

        // A reply without the "data" wrapper is read the same; a later reply replaces the lists.
        SplayConfig.parseConfiguration(JSONObject("""{"loginMethods":["LOGIN_SCOIN"],"paymentMethods":[]}"""))
        // The empty paymentMethods array replaces the two methods from the first reply.
        assertEquals(listOf(listOf("LOGIN_SCOIN"), emptyList<Any>()), listOf(config.loginMethods, config.paymentMethods))
        // With no payment method the products have nowhere to go.
        SplayConfig.parseInAppProduct(JSONObject("""{"data":[{"productid":"p","price":"1"}]}"""))
        // Products that arrive while there are no methods are dropped, not kept for later.
        assertEquals(emptyList<Any>(), config.paymentMethods)
    }

    @Test
    fun aValueOfTheWrongTypeEndsTheParseWithoutThrowing() {
        val config = SplayConfig.parseConfiguration(JSONObject("""{"data":{"showLog":false,"serviceId":7,"loginMethods":["LOGIN_FB"],
            "gameCurrency":{"data":"Gem","type":"gem"},"paymentMethods":[{"method":"GOOGLE_PLAY"}]}}"""))
        // These values are the baseline that the later replies are checked against.
        assertEquals(listOf(false, 7L), listOf(config.isShowLog, config.serviceId))

        // "data" that is not an object: nothing changes.
        SplayConfig.parseConfiguration(JSONObject("""{"data":"maintenance","serviceId":9}"""))
        // A string under "data" is not read as top-level settings either: the serviceId 9 beside
        // it is ignored.
        assertEquals(7L, config.serviceId)
        // The keys before the wrong one are taken; the wrong one and those after it keep their values.
        SplayConfig.parseConfiguration(JSONObject("""{"serviceId":8,"loginMethods":"LOGIN_FAST","gameCurrency":{"data":"Ruby"}}"""))
        // serviceId 8 is taken. The string where a list belongs stops the parse, so loginMethods
        // keeps LOGIN_FB and gameCurrency keeps Gem.
        assertEquals(listOf(8L, listOf("LOGIN_FB"), "Gem"), listOf(config.serviceId, config.loginMethods, config.gameCurrency!!.data))
        SplayConfig.parseConfiguration(JSONObject("""{"paymentMethods":[{"method":"A"},"B"]}"""))
        // One non-object element leaves the whole previous list in place, so the valid method "A"
        // is not taken either.
        assertEquals(listOf("GOOGLE_PLAY"), config.paymentMethods!!.map { it.name })

        // A products reply whose "data" is not a list leaves every method with an empty list.
        SplayConfig.parseInAppProduct(JSONObject("""{"status":false,"error_code":-2,"data":"Session expired"}"""))
        // The one GOOGLE_PLAY method now has an empty product list, not null.
        assertEquals(listOf(emptyList<Any>()), items(config))
    }
}
