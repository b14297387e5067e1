/*
 * Carries three doubles across a Parcel: a payment amount, the game currency it buys and a
 * promotion value. They default to 0.0 and are written and read back in that fixed order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayPaymentAmount() : Parcelable {
     var amount = 0.0
     var gameCurrencyAmount = 0.0
     var promotion = 0.0
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(amount)
        dest.writeDouble(gameCurrencyAmount)
        dest.writeDouble(promotion)
    }

     /**
      * Reads by position, so swapping two reads would silently exchange values rather than fail,
      * since all three are doubles.
      */
     protected constructor(`in`: Parcel) : this() {
        amount = `in`.readDouble()
        gameCurrencyAmount = `in`.readDouble()
        promotion = `in`.readDouble()
    }

    companion object {


        @JvmField
        val CREATOR: Parcelable.Creator<SplayPaymentAmount> =  object : Parcelable.Creator<SplayPaymentAmount> {
            override fun createFromParcel(`in`: Parcel): SplayPaymentAmount? {
                return SplayPaymentAmount(`in`)
            }

            override fun newArray(size: Int): Array<SplayPaymentAmount?> {
                return arrayOfNulls(size)
            }
        }
    }
}
