/*
 * Provides the shared lifecycle, loading dialog, error handling and locale restart for the SDK's
 * fragments. onAttach stores the host activity as mContext. onCreate then builds the analytics,
 * logger, preference and network helpers before calling the subclass's initVariables.
 * onViewCreated looks up the optional title view, and onActivityCreated calls initActions, so
 * subclasses can wire views there. One lazily built ProgressDialog is shared by showLoading,
 * hideLoading and onDestroy, and network requests tagged with TAG are cancelled when the fragment
 * detaches.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.android.volley.Response
import com.android.volley.VolleyError
import com.valraren.gamesdk.AuthenActivity
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.helper.SplayLogHelper
import com.valraren.gamesdk.helper.SplayNetworkHelper
import com.valraren.gamesdk.helper.SplayPrefHelper
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.gamesdk.utils.Utils
import com.valraren.splay.R

abstract class BaseFragment : Fragment() {
    /**
     * Holds the root view that subclasses inflate in onCreateView.
     */
    protected var mParent: View? = null
    /**
     * Subclasses use this to ignore repeated taps; it is the time of the last accepted tap in
     * elapsedRealtime milliseconds.
     */
    protected var mLastClickTime: Long = 0
    protected var tvTitle: TextView? = null
    protected var loadingView: View? = null
    protected var dialog: ProgressDialog? = null
    protected var logger: SplayLogHelper? = null
    protected var preferenceHelper: SplayPrefHelper? = null
    protected lateinit var nwHelper: SplayNetworkHelper
    protected lateinit var mContext: Context
    protected var loginMethodList: ArrayList<String>? = null
    /**
     * The simple class name serves as both the log tag and the request tag that onDetach cancels.
     */
    protected val TAG: String = javaClass.simpleName
    protected abstract fun initVariables()
    protected abstract fun initActions()
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        retainInstance = true
        // This runs after onCreateView and onViewCreated, so views that subclasses look up there
        // are ready in initActions.
        initActions()
    }

    override fun onAttach(context: Context) {
        // mContext is the host activity, not the context argument, and the Activity casts
        // elsewhere in this class rely on that.
        mContext = activity!!
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onAttach has already set mContext, because onAttach runs before onCreate.
        AnalyticsHelper.prepareAnalytics(mContext)
        logger = SplayLogHelper(mContext)
        preferenceHelper = SplayPrefHelper.getInstance(mContext)
        nwHelper = SplayNetworkHelper.getInstance()!!
        // Called last, so subclass setup sees every helper initialised.
        initVariables()
    }

    protected fun setTitle(title: String?) {
        if (tvTitle != null) {
            // The title may contain HTML markup, and OR-ing in the underline flag leaves it
            // unchanged when setTitle is called again.
            tvTitle!!.text = Html.fromHtml(title)
            tvTitle!!.paintFlags = tvTitle!!.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Layouts without R.id.title leave tvTitle null, and setTitle then does nothing.
        tvTitle = view.findViewById(R.id.title)
        super.onViewCreated(view, savedInstanceState)
        mContext = activity!!
    }

    override fun onDetach() {
        // Drops pending requests queued under this fragment's TAG, which is the tag subclasses
        // pass to nwHelper.
        nwHelper.cancelRequests(TAG)
        super.onDetach()
    }

    fun showLoading(msg: String?, cancelable: Boolean) {
        // The dialog and its custom view are built once and reused, so later calls only update the
        // cancelable flag and the message.
        if (dialog == null) {
            dialog = ProgressDialog(mContext)
            val li = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            loadingView = li.inflate(R.layout.progress_dialog_with_bg, null)
            // The transparent window background lets the custom layout supply its own background.
            dialog!!.window!!
                    .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog!!.setCancelable(cancelable)
        if (!(mContext as Activity).isFinishing) {
            dialog!!.show()
            val dialogMsg = loadingView!!.findViewById<TextView>(R.id.progress_dialog_msg)
            // A null or empty msg falls back to the loading string, so showLoading("", true) shows
            // that default text.
            dialogMsg.text = if (TextUtils.isEmpty(msg)) mContext.getString(R.string.loading) else msg
            // The content view is set after show() on each call.
            dialog!!.setContentView(loadingView!!)
        }
    }

    fun hideLoading() {
        // The dialog is dismissed only while it is showing and the activity is not finishing.
        if (mContext is Activity) {
            if (!(mContext as Activity).isFinishing) {
                if (dialog != null && dialog!!.isShowing) {
                    dialog!!.dismiss()
                }
            }
        }
    }

    override fun onDestroy() {
        if (!(mContext as Activity).isFinishing) {
            if (dialog != null && dialog!!.isShowing) {
                dialog!!.dismiss()
            }
        }
        super.onDestroy()
    }

    /**
     * Returns a Volley error listener. It hides loading, toasts errorMessage when non-empty, and
     * reports to analytics under apiTag, where a null apiTag becomes "null".
     */
    protected fun onError(apiTag: String?, errorMessage: String?): Response.ErrorListener {
        return object : Response.ErrorListener {
            override fun onErrorResponse(error: VolleyError?) {
                Log.i(TAG, "onError")
                hideLoading()
                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show()
                }
                // Analytics gets the standardised error message only when there is a cause and a
                // non-empty message; otherwise it gets the fixed "connection_error" label.
                if (error != null && error.cause != null && !TextUtils.isEmpty(error.message)) {
                    AnalyticsHelper.sendEvent(apiTag.toString(), "connection_error", Utils.standardizeLog(error.message))
                } else {
                    AnalyticsHelper.sendEvent(apiTag.toString(), "connection_error", "connection_error")
                }
            }
        }
    }

    /**
     * Applies the new locale, finishes the current activity and starts AuthenActivity for
     * RC_REQUEST_LOGIN with the login method list. A null languageCode is passed on as "null".
     */
    fun updateViews(languageCode: String?, loginMethod: ArrayList<String>?) {
        Log.e("updateViews","updateViews")
        LocaleManager.setNewLocale(mContext, languageCode.toString())
        (mContext as Activity).finish()
        Log.i(TAG, "Start activity")
        val intent = Intent(mContext, AuthenActivity::class.java)
        val bundle = Bundle()
        bundle.putStringArrayList("com.valraren.gamesdk.login.methods", loginMethod)
        intent.putExtras(bundle)
        (mContext as Activity).startActivityForResult(intent, Constants.RC_REQUEST_LOGIN)
    }

    /**
     * Both accessors lock the fragment instance, so a read never overlaps a write of the list
     * reference.
     */
    @Synchronized
    fun getLoginMethod(): ArrayList<String>? {
        return loginMethodList
    }

    @Synchronized
    fun setLoginMethod(loginMethod: ArrayList<String>?) {
        this.loginMethodList = loginMethod
    }
}
