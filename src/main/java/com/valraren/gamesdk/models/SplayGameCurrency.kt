/*
 * Carries a pair of nullable strings, type and data, across a Parcel in that order, so the
 * constructor and writeToParcel must change together.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

class SplayGameCurrency() : Parcelable {
    var type: String? = null
    var data: String? = null

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(data)
    }

    protected constructor(`in`: Parcel) : this() {
        type = `in`.readString()
        data = `in`.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayGameCurrency> =
            object : Parcelable.Creator<SplayGameCurrency> {
                override fun createFromParcel(`in`: Parcel): SplayGameCurrency? {
                    return SplayGameCurrency(`in`)
                }

                override fun newArray(size: Int): Array<SplayGameCurrency?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
