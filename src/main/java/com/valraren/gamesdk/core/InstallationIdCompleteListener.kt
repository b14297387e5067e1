/*
 * Receives the Firebase installation id that AdvertisingIdTask requests and stores it as
 * instanceId. On failure it stores an empty string instead, so the field is written on either
 * outcome.
 */
package com.valraren.gamesdk.core

import android.util.Log
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

internal object InstallationIdCompleteListener
    : OnCompleteListener<String> {

    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            Log.i("Installations", "Installation ID: " + task.result)
            SplayGameSDK.defaultInstance!!.preferenceHelper!!.instanceId = task.result.toString()
        } else {
            Log.e("Installations", "Unable to get Installation ID")
            SplayGameSDK.defaultInstance!!.preferenceHelper!!.instanceId = ""
        }
    }
}
