/*
 * Shows a fixed missing-information screen with the logo and the lower divider hidden. Its only
 * control is close, which finishes the host activity with RESULT_OK. initVariables sends a screen
 * view event, and initActions sets nothing up.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class MissingInfoAccountFragment : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mParent = inflater.inflate(R.layout.fragment_missing_info_account, container, false)
        val btnClose = mParent!!.findViewById<ImageButton>(R.id.btn_close)
        val imageViewLogo = mParent!!.findViewById<View>(R.id.logo) as ImageView
        val viewBelow = mParent!!.findViewById<View>(R.id.view_divider_below)
        // INVISIBLE rather than GONE keeps both views' space in the layout, so the rest of the
        // screen does not shift.
        imageViewLogo.visibility = View.INVISIBLE
        viewBelow.visibility = View.INVISIBLE
        btnClose.setOnClickListener {
            // The caller receives RESULT_OK even though this screen completes nothing.
            activity!!.setResult(Activity.RESULT_OK)
            activity!!.finish()
        }
        return mParent
    }

    override fun initVariables() {
        AnalyticsHelper.sendScreenView(mContext as Activity?, "missing_info_account")
    }

    override fun initActions() {}
}
