/*
 * Holds the user name and the masked mobile and email of the account being recovered. deserialize
 * reads them from a reply, and the object passes between the forgot-password steps as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

/**
 * The account found by name on the forgot-password screens. The mobile and email come masked
 * from the server.
 */
class SplayUserInfo() : Parcelable {
    var userName: String? = null
    var mobile: String? = null
    var email: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order is name, mobile, email, and the Parcel constructor reads them back in that same
     * order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(userName)
        dest.writeString(mobile)
        dest.writeString(email)
    }

    protected constructor(`in`: Parcel) : this() {
        userName = `in`.readString()
        mobile = `in`.readString()
        email = `in`.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplayUserInfo> =
            object : Parcelable.Creator<SplayUserInfo> {
                override fun createFromParcel(`in`: Parcel): SplayUserInfo? {
                    return SplayUserInfo(`in`)
                }

                override fun newArray(size: Int): Array<SplayUserInfo?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Reads the "data" object of a user-info reply. Returns null when "data" is missing.
         */
        fun deserialize(data: JSONObject): SplayUserInfo? {
            try {
                // getJSONObject throws when "data" is absent or is not an object, and the catch
                // turns that into null.
                val jObj = data.getJSONObject("data")
                val model = SplayUserInfo()
                // Each missing field becomes "" through optString, so a reply without email gives
                // email "".
                model.userName = jObj.optString("username")
                model.mobile = jObj.optString("mobile")
                model.email = jObj.optString("email")
                return model
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
    }
}
