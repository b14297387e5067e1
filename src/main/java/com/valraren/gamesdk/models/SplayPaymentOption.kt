/*
 * Holds one currency and country pairing with its list of payment amounts. A flag byte is
 * parcelled before the list so that a null list stays null after reading.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayPaymentOption() : Parcelable {
    var currency: String? = null
    var country: String? = null
    var amounts: List<SplayPaymentAmount>? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(currency)
        dest.writeString(country)
        if (amounts == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(amounts)
        }
    }

    /**
     * For amounts [a, b], the Parcel holds currency, country, byte 1, then the list; the reader
     * sees 1, creates an ArrayList and fills it with two SplayPaymentAmount objects using that
     * class's loader.
     */
    protected constructor(`in`: Parcel) : this() {
        currency = `in`.readString()
        country = `in`.readString()
        if (`in`.readByte() == 0x01.toByte()) {
            amounts = ArrayList<SplayPaymentAmount>()
            `in`.readList(amounts, SplayPaymentAmount::class.java.classLoader)
        } else {
            amounts = null
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayPaymentOption> =
            object : Parcelable.Creator<SplayPaymentOption> {
                override fun createFromParcel(`in`: Parcel): SplayPaymentOption? {
                    return SplayPaymentOption(`in`)
                }

                override fun newArray(size: Int): Array<SplayPaymentOption?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
