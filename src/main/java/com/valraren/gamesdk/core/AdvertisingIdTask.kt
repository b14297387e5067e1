/*
 * Fetches the device's advertising id on an AsyncTask background thread and saves it in the SDK
 * preferences. It then asks Firebase for the installation id, whose result
 * InstallationIdCompleteListener stores later and on its own thread. If the id cannot be read, the
 * task returns an empty string and skips both the save and the installation-id request.
 */
package com.valraren.gamesdk.core

import android.os.AsyncTask
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.firebase.installations.FirebaseInstallations
import java.io.IOException

class AdvertisingIdTask : AsyncTask<Void?, Void?, String>() {

    override fun doInBackground(vararg voids: Void?): String {
        var adsId = ""
        var adInfo: AdvertisingIdClient.Info? = null
        try {
            // The Play services lookup blocks, which is why it runs in doInBackground. Each of the
            // three caught failures leaves adInfo null, and the next block then returns the empty
            // string.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(SplayGameSDK.appContext)
        } catch (e: GooglePlayServicesNotAvailableException) {
            e.printStackTrace()
        } catch (e: GooglePlayServicesRepairableException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Without an advertising id nothing is stored
        try {
            adsId = adInfo!!.id
        } catch (ex: NullPointerException) {
            ex.printStackTrace()
            return adsId
        }


        try {
            Log.i(SplayGameSDK.TAG, "advertId = $adsId")
            SplayGameSDK.defaultInstance!!.preferenceHelper!!.googleAdvertising = adsId
            val firebaseInstallations = FirebaseInstallations.getInstance()
            // The installation-id request starts only after the advertising id is saved. Its
            // listener runs later, so instanceId can still be unset when this method returns.
            firebaseInstallations.id.addOnCompleteListener(InstallationIdCompleteListener)
        } catch (ex: NullPointerException) {
            ex.printStackTrace()
        }
        return adsId
    }

    override fun onPostExecute(adsId: String) {
    }
}
