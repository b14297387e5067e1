/*
 * Builds a two-button dialog and lets the caller set its title, message and button labels. The
 * layout and view ids are resolved by name at run time. The constructor does every lookup, so the
 * setters only change text on views it has already found. Each setter returns the dialog, so calls
 * can chain before show(). Both buttons send their click to the one close listener, which gets
 * this dialog and a flag for the button pressed.
 */
package com.telvotec.x3dgame.lib;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Two-button dialog on the layout "common_dialog". Neither button dismisses it; the listener
 * decides, and gets true for the positive button and false for the negative one.
 */
public class CommonDialog extends Dialog {

    private final OnCloseListener mListener;
    private final TextView mTitleView;
    private final TextView mMessageView;
    private final Button mPositiveButton;
    private final Button mNegativeButton;

    public CommonDialog(Context context, int themeResId, OnCloseListener listener) {
        super(context, themeResId);
        mListener = listener;
        // Layout and view ids are looked up by name, so they come from the app's resources.
        setContentView(getResId("common_dialog", "layout"));
        // The content view is set first because findViewById on a Dialog searches that view, and
        // before it no id would be found.
        mTitleView = findViewById(getResId("dialog_title", "id"));
        mMessageView = findViewById(getResId("dialog_message", "id"));
        mPositiveButton = findViewById(getResId("dialog_positive", "id"));
        mNegativeButton = findViewById(getResId("dialog_negative", "id"));
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(CommonDialog.this, true);
            }
        });
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClick(CommonDialog.this, false);
            }
        });
    }

    private int getResId(String name, String type) {
        // getIdentifier returns 0 when the context's package has no resource of that name and
        // type.
        return getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
    }

    /**
     * Sets the title view's text; Dialog.setTitle(CharSequence) still sets the window title.
     */
    public CommonDialog setTitle(String title) {
        mTitleView.setText(title);
        return this;
    }

    public CommonDialog setMessage(String message) {
        mMessageView.setText(message);
        return this;
    }

    public CommonDialog setPositiveButton(String name) {
        mPositiveButton.setText(name);
        return this;
    }

    public CommonDialog setNegativeButton(String name) {
        mNegativeButton.setText(name);
        return this;
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
