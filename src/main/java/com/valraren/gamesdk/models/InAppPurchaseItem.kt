/*
 * Holds one store product entry (an id, a price string and two double amounts) and moves it across
 * a Parcel. The write method and the Parcel constructor must keep the same field order, because a
 * Parcel is read back by position.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class InAppPurchaseItem() : Parcelable {
    var productId: String? = null
    var price: String? = null
    var gameCurrencyAmount = 0.0
    var promotion = 0.0

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(productId)
        dest.writeString(price)
        dest.writeDouble(gameCurrencyAmount)
        dest.writeDouble(promotion)
    }

    /**
     * Reads the fields back in exactly the order writeToParcel wrote them; reordering either side
     * shifts every later value into the wrong field.
     */
    protected constructor(`in`: Parcel) : this() {
        productId = `in`.readString()
        price = `in`.readString()
        gameCurrencyAmount = `in`.readDouble()
        promotion = `in`.readDouble()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InAppPurchaseItem> =
            object : Parcelable.Creator<InAppPurchaseItem> {
                override fun createFromParcel(`in`: Parcel): InAppPurchaseItem? {
                    return InAppPurchaseItem(`in`)
                }

                override fun newArray(size: Int): Array<InAppPurchaseItem?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
