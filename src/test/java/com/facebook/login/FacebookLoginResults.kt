/*
 * Builds the result Intent a test returns for a login started through the Facebook SDK. It reads
 * the LoginClient.Request the SDK packed into the starting Intent and wraps a token for that
 * request in a success result. Sitting in the SDK's own package is what gives it access to those
 * types.
 */
package com.facebook.login

import android.content.Intent
import com.facebook.AccessToken
import com.facebook.AccessTokenSource
import java.util.Date

/**
 * Stands in for Facebook's login activity (FacebookActivity), which answers the login request it
 * was started with by a LoginClient.Result: that class and its factory are package-private.
 */
object FacebookLoginResults {
    /** The data Facebook's activity finishes with when the user grants the requested permissions. */
    fun granted(started: Intent, userId: String): Intent {
        // The !! make a test fail at once when the Intent was not started with a login request.
        val request = started.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        // The token carries exactly the requested permissions, expires one hour (3600000 ms) from
        // now, and gets its string from userId, e.g. "token-of-42".
        val token = AccessToken("token-of-$userId", request.applicationId, userId, request.permissions, null, null,
                AccessTokenSource.FACEBOOK_APPLICATION_WEB, Date(System.currentTimeMillis() + 3600000), Date(), null)
        return Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
    }
}
