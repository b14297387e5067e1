/*
 * Holds the logged-in account. deserialize fills it from a server reply, and it moves between
 * components as a Parcelable. writeToParcel and the Parcel constructor must handle the fields in
 * one fixed order. CREATOR is what Android calls to rebuild the object.
 */
package com.valraren.gamesdk.models

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONException
import org.json.JSONObject

/**
 * The logged-in account. The fields are plain Java fields because the host game reads them
 * directly.
 */
class SplaySession() : Parcelable {
    @JvmField var accessToken: String? = null
    @JvmField var refreshToken: String? = null
    @JvmField var expireDate: String? = null
    @JvmField var userId: String? = null
    @JvmField var userName: String? = null
    /**
     * This stays 0 when the reply has no account_type.
     */
    @JvmField var accountType = 0
    @JvmField var email: String? = null

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order here must match the Parcel constructor exactly, because swapping two writes would
     * shift every later field on read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(accessToken)
        dest.writeString(refreshToken)
        dest.writeString(expireDate)
        dest.writeString(userId)
        dest.writeString(userName)
        dest.writeInt(accountType)
        dest.writeString(email)
    }

    protected constructor(`in`: Parcel) : this() {
        accessToken = `in`.readString()
        refreshToken = `in`.readString()
        expireDate = `in`.readString()
        userId = `in`.readString()
        userName = `in`.readString()
        accountType = `in`.readInt()
        email = `in`.readString()
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SplaySession> =
            object : Parcelable.Creator<SplaySession> {
                override fun createFromParcel(`in`: Parcel): SplaySession? {
                    return SplaySession(`in`)
                }

                // Returns an array of the given size with every slot null.
                override fun newArray(size: Int): Array<SplaySession?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Reads the session from the "data" object of a login, register or check-device reply.
         * Returns null when "data", the token or the user id is missing.
         */
        fun deserialize(data: JSONObject): SplaySession? {
            try {
                // getJSONObject and getString throw JSONException for a missing key, and the catch
                // turns that into null.
                val jObj = data.getJSONObject("data")
                val model = SplaySession()
                model.accessToken = jObj.getString("access_token")
                // optString gives "" for a missing key, so a reply without refresh_token yields ""
                // here, not null.
                model.refreshToken = jObj.optString("refresh_token")
                model.expireDate = jObj.optString("expire_date")
                model.userId = jObj.getString("user_id")
                model.userName = jObj.optString("username")
                model.accountType = jObj.optInt("account_type")
                model.email = jObj.optString("email")
                return model
            } catch (e: JSONException) {
                e.printStackTrace()
                return null
            }
        }
    }
}
