/*
 * Shows a six-box one-time-code screen that confirms a mobile sign-up and, on success, saves the
 * session and closes the host activity. Typing goes into one hidden field, editOTPHidden. Its
 * TextWatcher redraws the six visible boxes, its key listener handles delete, and focus on any
 * visible box is sent back to it. Arguments supply the user name, the password and an optional
 * country code. Without the country code, a mobile registration request is sent as the screen
 * opens. Confirm sends the hidden field's text with those credentials, and the Volley listener
 * saves the session, broadcasts it locally and finishes the activity.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.volley.Response
import com.facebook.login.LoginManager
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplaySession
import com.valraren.gamesdk.utils.Constants
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is its own click, text, focus and key listener, so each callback below tells views
 * apart by id instead of using separate listener objects.
 */
class ConfirmMobileFragment : BaseFragment(), View.OnClickListener, TextWatcher,
    View.OnFocusChangeListener, View.OnKeyListener {

    /**
     * These boxes only display one character each; onTextChanged and onKey rewrite their contents
     * from editOTPHidden.
     */
    private lateinit var editOTP1: TextInputEditText
    private lateinit var editOTP2: TextInputEditText
    private lateinit var editOTP3: TextInputEditText
    private lateinit var editOTP4: TextInputEditText
    private lateinit var editOTP5: TextInputEditText
    private lateinit var editOTP6: TextInputEditText
    /**
     * Holds the whole code typed so far, and its text is the code that confirm sends.
     */
    private lateinit var editOTPHidden: TextInputEditText

    private lateinit var tvNoticeStart: TextView
    private lateinit var tvNoticeEnd: TextView

    private lateinit var btnSendSMS: Button

    /**
     * Filled from the fragment arguments; userName also appears in the start notice and the SMS
     * button label.
     */
    private var userName: String? = null
    private var password: String? = null
    /**
     * Stays null unless the arguments carry a country code, and is passed as is to
     * activeMobileRegister.
     */
    private var countryCode: String? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_confirm_mobile, container, false)

        editOTP1 = view.findViewById(R.id.edt_otp1)
        editOTP2 = view.findViewById(R.id.edt_otp2)
        editOTP3 = view.findViewById(R.id.edt_otp3)
        editOTP4 = view.findViewById(R.id.edt_otp4)
        editOTP5 = view.findViewById(R.id.edt_otp5)
        editOTP6 = view.findViewById(R.id.edt_otp6)
        editOTPHidden = view.findViewById(R.id.edt_otp_full)

        tvNoticeStart = view.findViewById(R.id.tv_confirm_notice_start)
        tvNoticeEnd = view.findViewById(R.id.tv_confirm_notice_end)

        btnSendSMS = view.findViewById(R.id.btn_send_sms)

        // Must run after the views above are bound, because it writes the notice texts and the SMS
        // button label into lateinit fields that would throw if read or used unset.
        processArguments()

        initView()

        // initView has already installed the focus listener, so this request is redirected at once
        // to the hidden field and the keyboard is shown.
        editOTP1.requestFocus()

        val confirm: Button = view.findViewById(R.id.btn_confirm)
        val close: ImageButton = view.findViewById(R.id.btn_close)

        confirm.setOnClickListener(this)
        close.setOnClickListener(this)

        btnSendSMS.setOnClickListener(this)

        return view
    }

    private fun initView() {
        // Only the hidden field has the TextWatcher, so the setText calls on the visible boxes in
        // onTextChanged do not call it again.
        editOTPHidden.addTextChangedListener(this)

        // A tap on any box arrives in onFocusChange, which moves focus to the hidden field.
        editOTP1.onFocusChangeListener = this
        editOTP2.onFocusChangeListener = this
        editOTP3.onFocusChangeListener = this
        editOTP4.onFocusChangeListener = this
        editOTP5.onFocusChangeListener = this
        editOTP6.onFocusChangeListener = this

        editOTP1.setOnKeyListener(this)
        editOTP2.setOnKeyListener(this)
        editOTP3.setOnKeyListener(this)
        editOTP4.setOnKeyListener(this)
        editOTP5.setOnKeyListener(this)
        editOTP6.setOnKeyListener(this)

        // Only this listener acts, because onKey ignores every view except the one with the
        // edt_otp_full id.
        editOTPHidden.setOnKeyListener(this)
    }

    override fun initVariables() {
        // mContext must be an Activity for this cast to succeed.
        AnalyticsHelper.sendScreenView(mContext as Activity, "confirm_mobile")
        setTitle(mContext.getString(R.string.confirmation))
    }

    private fun processArguments() {
        // With no arguments nothing is read, the notice texts stay as laid out, and no request is
        // sent.
        if (arguments != null) {
            if (arguments!!.containsKey("com.valraren.gamesdk.user_name")) {
                userName =
                    arguments!!.getString("com.valraren.gamesdk.user_name", null)
            }

            if (arguments!!.containsKey("com.valraren.gamesdk.user_pw")) {
                password = arguments!!.getString("com.valraren.gamesdk.user_pw", null)
            }

            val sendSMSNotice =
                mContext.getString(R.string.send_sms_confirm_otp_start, "<b>$userName</b>")
            // The user name is wrapped in bold tags before Html.fromHtml, so it shows in bold
            // inside the start notice.
            tvNoticeStart.text = Html.fromHtml(sendSMSNotice)

            btnSendSMS.text = "MID OTP $userName gửi 8030 "

            tvNoticeEnd.text = mContext.getString(R.string.send_sms_confirm_otp_end)

            // A supplied country code skips the registration step here. Otherwise registerByMobile
            // is sent at once and needs both userName and password, which are force-unwrapped.
            if (arguments!!.containsKey("com.valraren.gamesdk.user_phone.cpp")) {
                countryCode =
                    arguments!!.getString("com.valraren.gamesdk.user_phone.cpp", null)
            } else {
                nwHelper.registerByMobile(
                    TAG, userName!!, password!!, onRegisterSuccess(), onError("api_register_mobile", "")
                )
            }
        }
    }

    override fun initActions() {
        // Sets the same title as initVariables.
        setTitle(mContext.getString(R.string.confirmation))
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_confirm -> {
                // Ignores a second tap within 1000 ms of the last accepted one. For example, taps
                // at 5000 and 5600 ms elapsed count once. mLastClickTime is updated only when a
                // tap is accepted.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return
                mLastClickTime = SystemClock.elapsedRealtime()

                // Exactly six characters are needed; a shorter code shows a toast and sends
                // nothing.
                if (editOTPHidden.text.toString().length != 6) {
                    Toast.makeText(
                        mContext, mContext.getString(R.string.must_input_otp), Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Loading is shown before the network check, so the offline branch has to hide
                    // it again.
                    showLoading("", true)

                    if (Utils.isNetworkAvailable(activity)) {
                        // Success goes to onLoginSuccess; failures go to onError with the
                        // maintenance message as the fallback text.
                        nwHelper.activeMobileRegister(
                            TAG,
                            userName!!,
                            password!!,
                            countryCode,
                            editOTPHidden.text.toString(),
                            onLoginSuccess(),
                            onError("api_confirm_mobile", mContext.getString(R.string.maintain_error_message))
                        )
                    } else {
                        hideLoading()
                        Toast.makeText(
                            mContext,
                            mContext.getString(R.string.network_error_message),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
            R.id.btn_close -> {
                // Close also reports RESULT_OK to the caller, the same code used after a
                // successful confirmation.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            R.id.btn_send_sms -> {
                Log.i(TAG, "send sms called")
                // Passes the user name to Utils.sendSMS with the activity; nothing here waits for
                // or reads a reply.
                Utils.sendSMS(activity!!, userName)
            }
            else -> {
            }
        }
    }

    /**
     * Builds the listener for the confirm response. status and error_code are read with getBoolean
     * and getInt, so a missing key throws and lands in the catch. first_login defaults to 0 when
     * absent.
     */
    private fun onLoginSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())

            hideLoading()

            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                val firstLogin = response.optInt("first_login")
                // The Facebook LoginManager is logged out on every response whose status and
                // error_code parse, before the status is checked.
                LoginManager.getInstance().logOut()

                // Only status true together with error_code 0 counts as success; any other
                // combination shows the server message in a dialog.
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_confirm_mobile", "success", "success")
                    val session: SplaySession? =
                        (SplaySession.deserialize(response))!!
                    if (session != null) {
                        // The session is saved before it is broadcast and before the welcome
                        // message.
                        preferenceHelper!!.setSession(session)

                        // Returning user: log a login
                        if (firstLogin == 0)
                            AnalyticsHelper.logLoginEvent("splay_mobile")
                        // Log sign up for first time only
                        else {
                            // first_login is passed through as the registration value, so a
                            // response with first_login 1 logs a completed registration with 1.
                            AnalyticsHelper.logCompletedRegistrationEvent("splay_mobile", firstLogin)
                            AnalyticsHelper.setUserProperties("splay_mobile", session.userId)
                        }

                        // Broadcast login success
                        val intent = Intent("com.splay.login.success")
                        val bundle = Bundle()
                        bundle.putParcelable("com.valraren.gamesdk.user", session)
                        intent.putExtras(bundle)
                        // Sent through LocalBroadcastManager, so only receivers registered in this
                        // app process get the session.
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

                        Utils.showWelcomeMessage(mContext, session.userName)

                        if (mContext != null && !(mContext as Activity).isFinishing) {
                            activity!!.setResult(Activity.RESULT_OK)
                            (mContext as Activity).finish()
                        }
                    }
                } else {
                    // optString falls back to an empty string when message is absent, so the
                    // dialog still opens.
                    val message: String = response.optString("message")
                    AnalyticsHelper.sendEvent("api_confirm_mobile", "error", "error: $message")
                    DialogManager.showPositiveDialog(
                        mContext,
                        mContext.resources
                            .getString(R.string.title_login_err),
                        message,
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                    )
                }
            } catch (e: Exception) {
                // Any exception while reading the response or saving the session is only printed;
                // loading is already hidden and the screen stays open.
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles the registration response for analytics only: success, the not-active code from
     * Constants, or any other error with its message passed through Utils.standardizeLog. The
     * screen stays as it is in every case, and only JSONException is caught.
     */
    private fun onRegisterSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())

            hideLoading()

            try {
                val status = response.getBoolean("status")
                val errorCode = response.getInt("error_code")
                if (status && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_register_mobile", "success", "success")
                } else if (errorCode == Constants.ERROR_CODE_MOBILE_NOT_ACTIVE) {
                    AnalyticsHelper.sendEvent("api_register_mobile", "error", "error: -701")
                } else {
                    val message: String = response.optString("message")
                    AnalyticsHelper.sendEvent(
                        "api_register_mobile",
                        "error",
                        Utils.standardizeLog(message)
                    )
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Redraws the six boxes from the full hidden text s. Every box first gets the normal
     * background. The branch for the current length then fills the box of the newest character,
     * clears the boxes after it and highlights the next one. For example, s = 123 sets box 3 to 3,
     * clears boxes 4 to 6 and highlights box 4, while the loop below sets boxes 1 and 2.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        setDefaultPinBackground(editOTP1)
        setDefaultPinBackground(editOTP2)
        setDefaultPinBackground(editOTP3)
        setDefaultPinBackground(editOTP4)
        setDefaultPinBackground(editOTP5)
        setDefaultPinBackground(editOTP6)
        // A pasted or autofilled code arrives in one change, so the boxes before the last digit
        // are filled here as well.
        arrayOf(editOTP1, editOTP2, editOTP3, editOTP4, editOTP5).forEachIndexed { i, box -> if (i < s.length - 1) box.setText(s[i].toString()) }

        when {
            // Empty text clears box 1 and highlights it as the next box.
            s.isEmpty() -> {
                setFocusedPinBackground(editOTP1)
                editOTP1.setText("")
            }

            s.length == 1 -> {
                setFocusedPinBackground(editOTP2)

                editOTP1.setText(s[0].toString() + "")
                editOTP2.setText("")
                editOTP3.setText("")
                editOTP4.setText("")
                editOTP5.setText("")
                editOTP6.setText("")
            }

            s.length == 2 -> {
                setFocusedPinBackground(editOTP3)

                editOTP2.setText(s[1].toString() + "")
                editOTP3.setText("")
                editOTP4.setText("")
                editOTP5.setText("")
                editOTP6.setText("")
            }

            s.length == 3 -> {
                setFocusedPinBackground(editOTP4)

                editOTP3.setText(s[2].toString() + "")
                editOTP4.setText("")
                editOTP5.setText("")
                editOTP6.setText("")
            }

            s.length == 4 -> {
                setFocusedPinBackground(editOTP5)

                editOTP4.setText(s[3].toString() + "")
                editOTP5.setText("")
                editOTP6.setText("")
            }

            s.length == 5 -> {
                setFocusedPinBackground(editOTP6)

                editOTP5.setText(s[4].toString() + "")
                editOTP6.setText("")
            }

            // A full code hides the keyboard, and no box is highlighted. Text longer than six
            // matches no branch, so only the loop above runs.
            s.length == 6 -> {
                setDefaultPinBackground(editOTP5)
                editOTP6.setText(s[5].toString() + "")
                hideSoftKeyboard(editOTP6)
            }
        }
    }

    /**
     * Left empty because TextWatcher requires them; onTextChanged does all the work.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable) {

    }

    /**
     * Only a box gaining focus acts: focus moves to the hidden field, where typed characters go,
     * and the keyboard opens for it. Losing focus does nothing.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (v.id) {
            R.id.edt_otp1, R.id.edt_otp2, R.id.edt_otp3, R.id.edt_otp4, R.id.edt_otp5, R.id.edt_otp6 -> {
                if (hasFocus) {
                    setFocus(editOTPHidden)
                    showSoftKeyboard(editOTPHidden)
                }
            }
        }
    }

    /**
     * The normal and focus drawables are the only two box states; the highlighted box marks where
     * the next character goes.
     */
    private fun setDefaultPinBackground(editText: EditText) {
        setViewBackground(editText, mContext.resources.getDrawable(R.drawable.edt_fix_bg_normal))
    }

    private fun setFocusedPinBackground(editText: EditText) {
        setViewBackground(editText, mContext.resources.getDrawable(R.drawable.edt_fix_bg_focus))
    }

    /**
     * The background setter is used from Jelly Bean on and setBackgroundDrawable below it; a null
     * view or drawable is ignored.
     */
    fun setViewBackground(view: View?, background: Drawable?) {
        if (view == null || background == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) view.background = background else view.setBackgroundDrawable(
            background
        )
    }

    /**
     * Hides the keyboard by the box's window token; activity must be attached because it is
     * force-unwrapped.
     */
    fun hideSoftKeyboard(editText: EditText?) {
        if (editText == null) return
        val imm =
            activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(editText.windowToken, 0) //hide keyboard
    }

    /**
     * Flag 0 requests the keyboard without forcing it.
     */
    fun showSoftKeyboard(editText: EditText?) {
        if (editText == null) return
        val imm =
            activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    /**
     * On key down of delete in the hidden field, clears the box at the current length and then
     * cuts off the last character, which fires onTextChanged to redraw. For example, with 1234 box
     * 4 is cleared and the text becomes 123. Returning true consumes the key so the field does not
     * delete a second character itself; every other key returns false.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && v.id == R.id.edt_otp_full) {
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    if (editOTPHidden.text!!.length == 6) editOTP6.setText("")
                    if (editOTPHidden.text!!.length == 5) editOTP5.setText("")
                    if (editOTPHidden.text!!.length == 4) editOTP4.setText("")
                    if (editOTPHidden.text!!.length == 3) editOTP3.setText("")
                    if (editOTPHidden.text!!.length == 2) editOTP2.setText("")
                    if (editOTPHidden.text!!.length == 1) editOTP1.setText("")

                    if (editOTPHidden.length() > 0) editOTPHidden.setText(
                        editOTPHidden.text!!.subSequence(
                            0,
                            editOTPHidden.length() - 1
                        )
                    )

                    return true
                }
            }
        }
        return false
    }

    companion object {
        /**
         * Makes the field focusable in both modes first, so the focus request is not refused for a
         * field that was not focusable.
         */
        fun setFocus(editText: EditText?) {
            if (editText == null) return
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }
    }
}
