/*
 * Verifies a six-character code typed into six display boxes and, on success, moves to
 * ForgotPassS3Fragment. Keystrokes actually go into one hidden field: its TextWatcher copies the
 * text into the boxes and moves the highlight, and focus on any box is sent back to that hidden
 * field with the keyboard. Backspace on the hidden field is handled in onKey, which trims the
 * hidden text and lets the watcher redraw the boxes. The next button sends the code with the user
 * name and last digits taken from the fragment arguments. A successful response hands the same
 * user, last digits and code on to the next screen.
 */
package com.valraren.gamesdk.fragmentsimport

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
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

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.gamesdk.models.SplayUserInfo
import com.valraren.gamesdk.utils.Utils
import com.valraren.gamesdk.widgets.DialogManager
import com.valraren.splay.R

import org.json.JSONObject

class ForgotPassS2Fragment : BaseFragment(), View.OnClickListener, TextWatcher, View.OnFocusChangeListener,
    View.OnKeyListener {
    /**
     * Read from the arguments under "com.valraren.gamesdk.user". Its mobile and userName are
     * dereferenced with !!, so it must be present whenever arguments are supplied.
     */
    var userInfo: SplayUserInfo? = null
    /**
     * Holds the code being entered. The six boxes only display its characters and are rewritten
     * from it on every change.
     */
    var editOTPHidden: TextInputEditText? = null
    private var editOTP1: TextInputEditText? = null
    private var editOTP2: TextInputEditText? = null
    private var editOTP3: TextInputEditText? = null
    private var editOTP4: TextInputEditText? = null
    private var editOTP5: TextInputEditText? = null
    private var editOTP6: TextInputEditText? = null
    private var tvNotice: TextView? = null
    /**
     * Read from the arguments. It is passed with !! to the code check and forwarded unchanged to
     * the next fragment.
     */
    var lastDigits: String? = null
    private var btnSendSMS: Button? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Every view is looked up before processArguments and initView run, because both
        // dereference these fields with !!.
        mParent = inflater.inflate(R.layout.fragment_forgot_pw_2, container, false)
        editOTP1 = mParent!!.findViewById(R.id.edt_otp1)
        editOTP2 = mParent!!.findViewById(R.id.edt_otp2)
        editOTP3 = mParent!!.findViewById(R.id.edt_otp3)
        editOTP4 = mParent!!.findViewById(R.id.edt_otp4)
        editOTP5 = mParent!!.findViewById(R.id.edt_otp5)
        editOTP6 = mParent!!.findViewById(R.id.edt_otp6)
        editOTPHidden = mParent!!.findViewById(R.id.edt_otp_full)
        tvNotice = mParent!!.findViewById(R.id.tv_confirm_notice_start)
        btnSendSMS = mParent!!.findViewById(R.id.btn_send_sms)

        processArguments()
        initView()

        // initView has already installed the focus listener, so this focus goes through
        // onFocusChange. That moves focus to the hidden field and asks for the keyboard.
        editOTP1!!.requestFocus()

        val btnNext = mParent!!.findViewById<Button>(R.id.btn_next)
        val btnBack = mParent!!.findViewById<Button>(R.id.btn_back)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        btnNext.setOnClickListener(this)
        btnClose.setOnClickListener(this)
        btnBack.setOnClickListener(this)
        btnSendSMS!!.setOnClickListener(this)
        return mParent
    }

    override fun onPause() {
        super.onPause()
    }

    private fun initView() {
        // Only the hidden field carries the text watcher, and only the boxes carry the focus
        // listener. All seven fields get the key listener, but onKey acts only on the delete key
        // of the hidden field.
        editOTPHidden!!.addTextChangedListener(this)
        editOTP1!!.onFocusChangeListener = this
        editOTP2!!.onFocusChangeListener = this
        editOTP3!!.onFocusChangeListener = this
        editOTP4!!.onFocusChangeListener = this
        editOTP5!!.onFocusChangeListener = this
        editOTP6!!.onFocusChangeListener = this
        editOTP1!!.setOnKeyListener(this)
        editOTP2!!.setOnKeyListener(this)
        editOTP3!!.setOnKeyListener(this)
        editOTP4!!.setOnKeyListener(this)
        editOTP5!!.setOnKeyListener(this)
        editOTP6!!.setOnKeyListener(this)
        editOTPHidden!!.setOnKeyListener(this)
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity, "forgot_password_2")

    }

    /**
     * With null arguments nothing is read, and userInfo and lastDigits stay null. With arguments
     * present, userInfo is required for the notice and button texts, or the !! throws.
     */
    @SuppressLint("SetTextI18n")
    private fun processArguments() {
        if (arguments != null) {
            val args = arguments!!
            if (args.containsKey("com.valraren.gamesdk.user")) {
                this.userInfo = args.getParcelable("com.valraren.gamesdk.user")
            }
            if (args.containsKey("com.valraren.last.digits")) {
                this.lastDigits = args.getString("com.valraren.last.digits")
            }
            this.tvNotice!!.text = getString(R.string.send_sms_confirm_otp_start, this.userInfo!!.mobile)
            this.btnSendSMS!!.text = "MID OTP " + this.userInfo!!.userName + " gửi 8030 "
        }
    }

    override fun initActions() {
        setTitle(getString(R.string.lbl_title_forgot_pass_s2))
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.btn_next) {
            // Prevent spam clicks
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return
            }
            // The timestamp is stored before the length check, so a click rejected for a short
            // code still starts the 1000 ms window. For example, after a click at 5000 ms, another
            // at 5800 ms is ignored.
            mLastClickTime = SystemClock.elapsedRealtime()

            // Only exactly six characters are submitted. The loading indicator is shown before the
            // network check and hidden again when offline.
            if (editOTPHidden!!.text.toString().length == 6) {
                showLoading("", true)
                if (Utils.isNetworkAvailable(getActivity())) {
                    val otp = editOTPHidden!!.text.toString()
                    // The success listener is built here and receives the parsed response.
                    // userName and lastDigits must be non-null at this point.
                    nwHelper.checkOTPInResetPass(TAG, userInfo!!.userName!!, otp, lastDigits!!, onCheckOTPSuccess(), onError("api_register_account", mContext.getString(R.string.maintain_error_message)))
                } else {
                    hideLoading()
                    Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT)
                        .show()
                }
            } else
                Toast.makeText(mContext, getString(R.string.must_input_otp), Toast.LENGTH_SHORT).show()
        } else if (id == R.id.btn_close) {
            // Close ends the hosting activity with RESULT_OK rather than returning to an earlier
            // step.
            getActivity()!!.setResult(Activity.RESULT_OK)
            getActivity()!!.finish()
        } else if (id == R.id.btn_back) {
            getActivity()!!.onBackPressed()
        } else if (id == R.id.btn_send_sms) {
            Utils.sendSMS(getActivity()!!, this.userInfo!!.userName)
        }
    }

    /**
     * Success needs "status" true and "error_code" 0. Because optBoolean defaults to false, a
     * response without "status" is treated as a failure. The code passed on is read from the
     * hidden field when the response arrives, not when it was sent.
     */
    private fun onCheckOTPSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val success = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (success && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_verify_otp", "success", "success")

                    val frag = ForgotPassS3Fragment()
                    val fragmentManager = getActivity()!!.supportFragmentManager
                    val fragmentTransaction = fragmentManager.beginTransaction()
                    val bundle = Bundle()
                    bundle.putString("message", response.optString("message"))
                    bundle.putParcelable("com.valraren.gamesdk.user", userInfo)
                    bundle.putString("com.valraren.last.digits", lastDigits)
                    bundle.putString("com.valraren.otp", this.editOTPHidden!!.text.toString())
                    frag.arguments = bundle
                    // The next step replaces the content of R.id.container and is put on the back
                    // stack, so back returns to this screen.
                    fragmentTransaction.replace(R.id.container, frag)
                    fragmentTransaction.addToBackStack(null)
                    fragmentTransaction.commit()
                } else {
                    var message = response.optString("message")

                    AnalyticsHelper.sendEvent("api_verify_otp", "error", Utils.standardizeLog(message))
                    DialogManager.showPositiveDialog(mContext, mContext.resources.getString(R.string.notice), message, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_verify_otp", "error", "error")
                e.printStackTrace()
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Keeps the caret at the end of the hidden text, so every insertion is an append.
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    /**
     * The newest digit is written and the earlier boxes are written again from the text. For
     * example, going from "12" to "123" sets box 3 to "3", clears boxes 4 to 6 and highlights box
     * 4.
     */
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // All boxes are reset to the normal background first, so that only the branch below
        // highlights a box: the next one to be filled.
        setDefaultPinBackground(editOTP1)
        setDefaultPinBackground(editOTP2)
        setDefaultPinBackground(editOTP3)
        setDefaultPinBackground(editOTP4)
        setDefaultPinBackground(editOTP5)
        setDefaultPinBackground(editOTP6)
        // A pasted or autofilled code arrives in one change, so the boxes before the last digit
        // are filled here as well.
        arrayOf(editOTP1, editOTP2, editOTP3, editOTP4, editOTP5).forEachIndexed { i, box -> if (i < s.length - 1) box!!.setText("" + s[i]) }
        when {
            // Each branch writes only the newest digit and clears the boxes after it. Because the
            // branches depend on the length, deleting from "123" to "12" also clears box 3.
            s.isEmpty() -> {
                setFocusedPinBackground(editOTP1)
                editOTP1!!.setText("")
            }
            s.length == 1 -> {
                setFocusedPinBackground(editOTP2)
                editOTP1!!.setText("" + s[0])
                editOTP2!!.setText("")
                editOTP3!!.setText("")
                editOTP4!!.setText("")
                editOTP5!!.setText("")
                editOTP6!!.setText("")
            }
            s.length == 2 -> {
                setFocusedPinBackground(editOTP3)
                editOTP2!!.setText("" + s[1])
                editOTP3!!.setText("")
                editOTP4!!.setText("")
                editOTP5!!.setText("")
                editOTP6!!.setText("")
            }
            s.length == 3 -> {
                setFocusedPinBackground(editOTP4)
                editOTP3!!.setText("" + s[2])
                editOTP4!!.setText("")
                editOTP5!!.setText("")
                editOTP6!!.setText("")
            }
            s.length == 4 -> {
                setFocusedPinBackground(editOTP5)
                editOTP4!!.setText("" + s[3])
                editOTP5!!.setText("")
                editOTP6!!.setText("")
            }
            s.length == 5 -> {
                setFocusedPinBackground(editOTP6)
                editOTP5!!.setText("" + s[4])
                editOTP6!!.setText("")
            }
            // With all six digits entered, no box is highlighted and the keyboard is hidden.
            s.length == 6 -> {
                setDefaultPinBackground(editOTP6)
                editOTP6!!.setText("" + s[5])
                hideSoftKeyboard(editOTP6)
            }
        }
    }

    /**
     * Moves the caret back to the end after each change, so later typing and deletes act on the
     * last character.
     */
    override fun afterTextChanged(s: Editable) {
        editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
    }

    /**
     * Any box that gains focus hands it to the hidden field. Tapping a box therefore never edits
     * that box; input always continues at the end of the hidden text.
     */
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val id = v.id
        if ((id == R.id.edt_otp1 || id == R.id.edt_otp2 || id == R.id.edt_otp3 || id == R.id.edt_otp4
                    || id == R.id.edt_otp5 || id == R.id.edt_otp6) && hasFocus
        ) {
            editOTPHidden!!.setSelection(editOTPHidden!!.text!!.length)
            setFocus(editOTPHidden)
            showSoftKeyboard(editOTPHidden)
        }
    }

    private fun setDefaultPinBackground(editText: EditText?) {
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_normal))
    }

    private fun setFocusedPinBackground(editText: EditText?) {
        setViewBackground(editText, resources.getDrawable(R.drawable.edt_fix_bg_focus))
    }

    /**
     * A null view or drawable makes this a no-op. Devices older than Jelly Bean use the older
     * setBackgroundDrawable call.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("ObsoleteSdkInt")
    fun setViewBackground(view: View?, background: Drawable?) {
        if (background == null || view == null) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.background = background
        } else {
            view.setBackgroundDrawable(background)
        }
    }

    /**
     * Hides the keyboard using the window token of the given field. Nothing happens for a null
     * field.
     */
    fun hideSoftKeyboard(editText: EditText?) {
        if (editText == null) {
            return
        }
        val inputMethodManager = getActivity()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
    }

    /**
     * Asks the input method to show the keyboard for the given field. Nothing happens for a null
     * field.
     */
    fun showSoftKeyboard(editText: EditText?) {
        if (editText == null) {
            return
        }
        val imm = getActivity()!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, 0)
    }

    /**
     * For example, with hidden text "123", delete clears box 3 and sets the hidden text to "12".
     * The watcher then runs its length-2 branch. Returning true consumes the key, so the field
     * does not delete a second character itself. Key-up events, other keys and other views return
     * false.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (v.id == R.id.edt_otp_full && keyCode == KeyEvent.KEYCODE_DEL) {
                // At length 6, box 6 is cleared here. The else-if chain below matches none of its
                // cases, because the length is still 6.
                if (this.editOTPHidden!!.text!!.length == 6) {
                    this.editOTP6!!.setText("")
                }
                if (this.editOTPHidden!!.text!!.length == 5) {
                    this.editOTP5!!.setText("")
                } else if (this.editOTPHidden!!.text!!.length == 4) {
                    this.editOTP4!!.setText("")
                } else if (this.editOTPHidden!!.text!!.length == 3) {
                    this.editOTP3!!.setText("")
                } else if (this.editOTPHidden!!.text!!.length == 2) {
                    this.editOTP2!!.setText("")
                } else if (this.editOTPHidden!!.text!!.length == 1) {
                    this.editOTP1!!.setText("")
                }
                // On an empty hidden field, delete changes nothing but is still consumed.
                if (this.editOTPHidden!!.length() > 0)
                    this.editOTPHidden!!.setText(this.editOTPHidden!!.text!!.subSequence(0, this.editOTPHidden!!.length() - 1))
                return true
            }
        }
        return false
    }

    private fun resendOTP() {
        if (Utils.isNetworkAvailable(getActivity())) {
            nwHelper.checkLastDigitsMobile(TAG, userInfo!!.userName!!, lastDigits!!, onCheckLastDigitsSuccess(), onCheckLastDigitsError())
        } else {
            Toast.makeText(mContext, getString(R.string.network_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    private fun onCheckLastDigitsSuccess(): Response.Listener<JSONObject> {
        return Response.Listener { response ->
            logger!!.info(TAG, response.toString())
            hideLoading()
            try {
                val success = response.optBoolean("status")
                val errorCode = response.optInt("error_code")

                if (success && errorCode == 0) {
                    AnalyticsHelper.sendEvent("api_check_last_digit", "success", "success")
                } else {
                    val message = response.optString("message")

                    AnalyticsHelper.sendEvent("api_check_last_digit", "error", Utils.standardizeLog(message))
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                AnalyticsHelper.sendEvent("api_check_last_digit", "error", "error")
                e.printStackTrace()
            }
        }
    }

    private fun onCheckLastDigitsError(): Response.ErrorListener {
        return Response.ErrorListener { error ->
            hideLoading()
            if (error.cause != null && !TextUtils.isEmpty(error.cause!!.message)) {
                AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", Utils.standardizeLog(error.cause!!.message))
            } else {
                AnalyticsHelper.sendEvent("api_check_last_digit", "connection_error", "connection_error")
            }
            Toast.makeText(mContext, mContext.getString(R.string.maintain_error_message), Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Makes the field focusable both by key and by touch before requesting focus, so the
         * request is not refused. A null field is ignored.
         */
        fun setFocus(editText: EditText?) {
            if (editText == null) {
                return
            }
            editText.isFocusable = true
            editText.isFocusableInTouchMode = true
            editText.requestFocus()
        }
    }
}
