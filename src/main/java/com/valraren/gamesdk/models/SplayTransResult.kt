/*
 * Represents the outcome of a payment transaction, built from a JSON reply by deserialize and
 * passed on as a Parcelable. The top-level status, error_code and message are required. The nested
 * "data" object is optional but, when present, must carry all five of its keys. writeToParcel and
 * the Parcel constructor share a fixed ten-field order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

class SplayTransResult() : Parcelable {
    var status = false
    var errorCode = 0
    var message: String? = null
    var amount = 0
    var time: String? = null
    var vtcTransactionId: Long = 0
    var currency: String? = null
    var paymentType: String? = null
    var inGameAmount = 0
    var orderId: String? = null


    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // status goes out as byte 1 or 0, and the reader treats any nonzero byte as true.
        dest.writeByte(if (status) 1.toByte() else 0.toByte())
        dest.writeInt(errorCode)
        dest.writeString(message)
        dest.writeInt(amount)
        dest.writeString(time)
        dest.writeLong(vtcTransactionId)
        dest.writeString(currency)
        dest.writeString(paymentType)
        dest.writeInt(inGameAmount)
        dest.writeString(orderId)
    }

    protected constructor(`in`: Parcel) : this() {
        status = `in`.readByte() != 0.toByte()
        errorCode = `in`.readInt()
        message = `in`.readString()
        amount = `in`.readInt()
        time = `in`.readString()
        vtcTransactionId = `in`.readLong()
        currency = `in`.readString()
        paymentType = `in`.readString()
        inGameAmount = `in`.readInt()
        orderId = `in`.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayTransResult> =
            object : Parcelable.Creator<SplayTransResult> {
                override fun createFromParcel(`in`: Parcel): SplayTransResult? {
                    return SplayTransResult(`in`)
                }

                override fun newArray(size: Int): Array<SplayTransResult?> {
                    return arrayOfNulls(size)
                }
            }

        fun deserialize(data: JSONObject): SplayTransResult? {
            try {
                var model = SplayTransResult()
                // The get methods throw JSONException on a missing key, so any absent required key
                // makes the method return null instead of a partial result.
                model.status = data.getBoolean("status")
                model.errorCode = data.getInt("error_code")
                model.message = data.getString("message")
                // Without "data", for example {"status":false,"error_code":5,"message":"x"}, the
                // model keeps amount 0, time null and vtcTransactionId 0.
                if (data.has("data")) {
                    var jObj = data.getJSONObject("data")
                    model.amount = jObj.getInt("amount")
                    model.time = jObj.getString("time")
                    model.paymentType = jObj.getString("type")
                    // deserialize never sets inGameAmount or orderId, so they stay 0 and null
                    // unless assigned elsewhere.
                    model.vtcTransactionId = jObj.getLong("transaction_id")
                    model.currency = jObj.getString("currency")
                }
                return model
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
    }
}
