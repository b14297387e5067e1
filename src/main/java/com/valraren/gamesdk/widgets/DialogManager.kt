/*
 * Builds and shows the SDK's modal dialogs on top of an Activity. One is a standard AlertDialog
 * with a single OK button. The other four are built from inflated layouts, and each of their two
 * buttons dismisses the dialog and passes the clicked View to a CustomDialogOnClick. Every method
 * casts the given Context to Activity and shows the dialog only while that Activity is not
 * finishing. The cast and all later setup sit inside a try block, so a non-Activity context or a
 * failed view lookup ends the call without a dialog.
 */
package com.valraren.gamesdk.widgets

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.valraren.gamesdk.utils.LocaleManager
import com.valraren.splay.R

/**
 * Holds no dialog state: each call builds a fresh dialog and keeps no reference to it, so only its
 * buttons can close it.
 */
object DialogManager {
    fun showPositiveDialog(
        context: Context,
        title: String?,
        message: CharSequence?,
        listener: DialogInterface.OnClickListener?
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        // With a null listener, OK falls back to a plain dismiss, so the button still closes the
        // dialog.
        val clickOKListener = listener ?: DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }

        builder.setPositiveButton(R.string.ok, clickOKListener)
        // Back presses cannot cancel it, so OK is the only way out.
        builder.setCancelable(false)

        try {
            // A non-Activity context throws ClassCastException here, which the empty catch
            // swallows, so nothing is shown. A finishing Activity also gets no dialog, which
            // avoids attaching a window to an Activity that is going away.
            if (!(context as Activity).isFinishing) {
                builder.show()
            }
        } catch (ignore: Exception) {
        }
    }

    fun showUpdateInfoDialog(
        context: Context?,
        listener: CustomDialogOnClick?
    ) {
        val builder = AlertDialog.Builder(context)
        // The !! runs before the try, so a null context throws to the caller instead of being
        // swallowed.
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated without a parent; setView places it in the dialog's content area.
        val view = inflater.inflate(R.layout.dialog_update_info, null)
        builder.setView(view)
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                // A transparent window background lets the layout's own background define the
                // visible shape; the window exists once show() has run.
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                // Also keeps taps outside the dialog from closing it.
                dialog.setCanceledOnTouchOutside(false)
                val btnOK = view.findViewById<Button> (R.id.btn_ok)
                val btnGuestLogin = view.findViewById<Button>(R.id.btn_guest_login)
                // When the listener is null, clicks on either button do nothing and the
                // non-cancelable dialog stays open.
                btnOK.setOnClickListener {
                    if (listener != null) {
                        dialog.dismiss()
                        listener.onClick(it)
                    }
                }
                btnGuestLogin.setOnClickListener{
                    if (listener != null) {
                        dialog.dismiss()
                        listener.onClick(it)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("Dialog", "" + e.message)
        }
    }

    fun showLockedAccountDialog(
        context: Context?,
        message: String?,
        listener: CustomDialogOnClick?
    ) {
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_locked_account, null)
        builder.setView(view)
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                // The dialog is shown before the label and buttons are configured; they are set on
                // the already visible view.
                val dialog = builder.show()
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                // A null or empty message keeps whatever text the layout defines for lbl_content.
                if (!TextUtils.isEmpty(message)) {
                    val lblContent = view.findViewById<TextView>(R.id.lbl_content)
                    lblContent.text = message
                }
                val btnCancel = view.findViewById<Button>(R.id.btn_cancel)
                val btnCall = view.findViewById<Button>(R.id.btn_call)
                btnCancel.setOnClickListener {
                    if (listener != null) {
                        dialog.dismiss()
                        listener.onClick(it)
                    }
                }
                btnCall.setOnClickListener{
                    if (listener != null) {
                        dialog.dismiss()
                        listener.onClick(it)
                    }
                }
            }
        } catch (ignore: Exception) {
        }
    }

    fun showGuestLoginRemindDialog(
        context: Context?,
        listener: CustomDialogOnClick?
    ) {
        val builder = AlertDialog.Builder(context)
        val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Reuses the update-info layout, replacing its content text and the OK button label.
        val view = inflater.inflate(R.layout.dialog_update_info, null)
        builder.setView(view)
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val lblContent = view.findViewById<TextView>(R.id.lbl_content)
                // context is smart-cast to Activity after the isFinishing check, so getString
                // resolves from that Activity.
                lblContent.text = context.getString(R.string.fast_login_account)
                val btnOK = view.findViewById<Button>(R.id.btn_ok)
                btnOK.setText(R.string.btn_bind_account)
                val btnGuestLogin = view.findViewById<Button>(R.id.btn_guest_login)
                btnOK.setOnClickListener {
                    if (listener != null) {
                        dialog.dismiss()
                        listener.onClick(it)
                    }
                }
                btnGuestLogin.setOnClickListener{
                    if (listener != null) {
                        dialog.dismiss()
                        listener.onClick(it)
                    }
                }
            }
        } catch (e: Exception) {
            // Unlike showPositiveDialog and showLockedAccountDialog, failures here are logged
            // rather than dropped.
            Log.e(TAG, e.message)
        }
    }

    fun showGuestLoginPaymentDialog(
        context: Context,
        listener: CustomDialogOnClick?
    ) {
        val builder = AlertDialog.Builder(context)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.dialog_update_info, null)
        builder.setView(view)
        builder.setCancelable(false)
        try {
            if (!(context as Activity).isFinishing) {
                val dialog = builder.show()
                dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
                val lblContent = view.findViewById<TextView>(R.id.lbl_content)
                val btnOK = view.findViewById<Button>(R.id.btn_ok)
                val btnGuestLogin = view.findViewById<Button>(R.id.btn_guest_login)
                // The stored language picks the string set. Exactly "vi" uses the _vi resources;
                // any other value, null included, falls through to the default strings.
                val language = LocaleManager.getLanguage(context)
                if (TextUtils.equals(language, "vi")) {
                    btnOK.text = context.getText(R.string.btn_bind_account_vi)
                    btnGuestLogin.text = context.getText(R.string.cancel_vi)
                    lblContent.text = context.getString(R.string.lbl_fast_login_warning_vi)
                } else {
                    lblContent.text = context.getString(R.string.lbl_fast_login_warning)
                    btnOK.text = context.getText(R.string.btn_bind_account)
                    btnGuestLogin.text = context.getText(R.string.cancel)
                }
                // The listener gets this Button as its View, which is how it tells OK from the
                // other button.
                btnOK.setOnClickListener {
                    if (listener != null) {
                        dialog.dismiss()
                        listener.onClick(it)
                    }
                }
                btnGuestLogin.setOnClickListener {
                    if (listener != null) {
                        dialog.dismiss()
                        listener.onClick(it)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    /**
     * Callback for the layout-based dialogs; it runs after the dialog is dismissed.
     * Implementations tell actions apart by the clicked view, for example by its id.
     */
    interface CustomDialogOnClick {
        fun onClick(view: View)
    }

    /**
     * Log tag used by the catch blocks of the remind and payment dialogs.
     */
    private val TAG = DialogManager::class.java.simpleName
}
