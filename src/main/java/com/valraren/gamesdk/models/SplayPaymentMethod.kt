/*
 * Describes one payment method: a name, a notice and two optional nested lists, payment options
 * and store items, whose elements are themselves Parcelable. Each list is preceded in the Parcel
 * by a flag byte, so a null list and an empty list stay distinct after a round trip.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayPaymentMethod() : Parcelable {
    var name: String? = null
    var notice: String? = null
    var paymentOptions: ArrayList<SplayPaymentOption>? = null

    var gpItems: ArrayList<InAppPurchaseItem>? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(notice)
        // Flag 0 means null and nothing follows; flag 1 is followed by the list, which may be
        // empty.
        if (paymentOptions == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(paymentOptions)
        }
        if (gpItems == null) {
            dest.writeByte(0.toByte())
        } else {
            dest.writeByte(1.toByte())
            dest.writeList(gpItems)
        }
    }

    protected constructor(`in`: Parcel) : this() {
        name = `in`.readString()
        notice = `in`.readString()
        // readList uses the given class loader to rebuild each element from its stored class name;
        // any byte other than 1 leaves the list null.
        if (`in`.readByte() == 0x01.toByte()) {
            paymentOptions = ArrayList<SplayPaymentOption>()
            `in`.readList(paymentOptions, SplayPaymentOption::class.java.classLoader)
        } else {
            paymentOptions = null
        }
        if (`in`.readByte() == 0x01.toByte()) {
            gpItems = ArrayList<InAppPurchaseItem>()
            `in`.readList(gpItems, InAppPurchaseItem::class.java.classLoader)
        } else {
            gpItems = null
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<SplayPaymentMethod> =
            object : Parcelable.Creator<SplayPaymentMethod> {
                override fun createFromParcel(`in`: Parcel): SplayPaymentMethod? {
                    return SplayPaymentMethod(`in`)
                }

                override fun newArray(size: Int): Array<SplayPaymentMethod?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
