/*
 * Turns the "data" array of a JSON response into purchase records and carries them between
 * components as Parcelables. writeToParcel and the Parcel constructor share one fixed order of
 * five strings. The no-argument constructor is private, so instances come only from getList or
 * CREATOR.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

class PurchaseModel private constructor() : Parcelable {
    var transaction_id: String? = null
    var amount: String? = null
    var payment_type: String? = null
    var accountid: String? = null
    var currency: String? = null
    var eventName: String? = null
     /**
      * Reads the five strings in writeToParcel's order; any mismatch hands each value to the wrong
      * field.
      */
     protected constructor(parcel: Parcel) : this() {
        transaction_id = parcel.readString()
        amount = parcel.readString()
        payment_type = parcel.readString()
        currency = parcel.readString()
        eventName = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeString(transaction_id)
        parcel.writeString(amount)
        parcel.writeString(payment_type)
        parcel.writeString(currency)
        parcel.writeString(eventName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PurchaseModel> =
            object : Parcelable.Creator<PurchaseModel> {
                override fun createFromParcel(parcel: Parcel): PurchaseModel? {
                    return PurchaseModel(parcel)
                }

                override fun newArray(i: Int): Array<PurchaseModel?> {
                    return arrayOfNulls(i)
                }
            }

        fun getList(json: JSONObject): List<PurchaseModel>? {
             var list = ArrayList<PurchaseModel>()
            try {
                // optJSONArray gives null when "data" is absent or is not an array, so such a
                // response yields an empty list rather than null.
                var array = json.optJSONArray("data")
                if (array != null) {
                    val length = array.length()
                    for (i in 0 until length) {
                        // getJSONObject throws if an element is not an object. That JSONException
                        // discards the whole list, so the method returns null rather than the
                        // items parsed so far.
                        val jsonObject = array.getJSONObject(i)
                        var model = PurchaseModel()
                        // optString does not throw on a missing key, so an object lacking any of
                        // these keys still becomes a model with default strings.
                        model.transaction_id = jsonObject.optString("transactionId")
                        model.amount = jsonObject.optString("purchaseAmount")
                        model.payment_type = jsonObject.optString("paymentType")
                        model.currency = jsonObject.optString("currency")
                        model.eventName = jsonObject.optString("eventName")
                        list.add(model)
                    }
                }
                return list
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
    }
}
