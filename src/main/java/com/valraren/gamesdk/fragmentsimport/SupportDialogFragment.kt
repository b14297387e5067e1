/*
 * Shows a bottom sheet listing two support options in a RecyclerView and opens it fully expanded.
 * Tapping a row reports its position to a Listener and dismisses the sheet. The Listener is the
 * parent fragment when nested, otherwise the host activity. It is bound in onAttach and cleared in
 * onDetach, so taps only reach it while attached. newInstance stores an item count in the
 * arguments and onViewCreated reads it back, but the rows shown come from a fixed two-entry string
 * array.
 */
package com.valraren.gamesdk.fragmentsimport

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.valraren.gamesdk.helper.AnalyticsHelper
import com.valraren.splay.R

class SupportDialogFragment : BottomSheetDialogFragment() {
    /**
     * Set in onAttach and nulled in onDetach; the row click handler checks it before calling.
     */
    var mListener: Listener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        AnalyticsHelper.sendScreenView(activity, "support_dialog")
        return inflater.inflate(R.layout.fragment_support_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The inflated layout root must itself be a RecyclerView, otherwise this cast throws
        // ClassCastException.
        val recyclerView = view as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        // Throws if the fragment has no arguments bundle; a bundle without the key yields 0.
        val itemCount = requireArguments().getInt(ARG_ITEM_COUNT)
        recyclerView.adapter = SupportItemAdapter(itemCount)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener is the parent fragment when nested, otherwise the host activity
        mListener = if (parentFragment != null) {
            parentFragment as Listener?
        } else {
            context as Listener
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // The sheet view exists only once the dialog is shown, so expansion is done in the show
        // listener rather than here.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface) {
                // Open the sheet fully expanded
                val bottomSheetDialog = dialogInterface as BottomSheetDialog
                val bottomSheet = bottomSheetDialog.findViewById<FrameLayout>(com.google.android.material.R.id.design_bottom_sheet)
                // If Material's bottom sheet container is not found, the sheet keeps its default
                // state.
                if (bottomSheet != null) {
                    BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
        })
        return dialog
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    interface Listener {
        fun onSupportItemClicked(position: Int)
    }

    private inner class ViewHolder internal constructor(inflater: LayoutInflater, parent: ViewGroup?) : RecyclerView.ViewHolder(inflater
        .inflate(R.layout.fragment_support_item_list_item, parent, false)) {
        val text: TextView
        init {
            text = itemView.findViewById(R.id.text)
            text.setOnClickListener (object: View.OnClickListener {
                override fun onClick(view: View) {
                    if (mListener != null) {
                        // The callback runs before dismiss(); with no listener the tap does
                        // nothing and the sheet stays open.
                        mListener!!.onSupportItemClicked(adapterPosition)
                        dismiss()
                    }
                }
            })
        }
    }

    private inner class SupportItemAdapter internal constructor(private val itemCount: Int) : RecyclerView.Adapter<ViewHolder>() {
        /**
         * Built when the adapter is created in onViewCreated, while the fragment is attached so
         * getString can resolve. Position 0 is the call entry and position 1 is the cancel entry.
         */
        private val items = arrayOf(
            getString(R.string.support_call),
            getString(R.string.support_cancel)
        )

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context), parent)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            if (position == 0) {
                // Only row 0, the call entry, is drawn in red.
                holder.text.setTextColor(resources.getColor(R.color.red_500))
            }
            holder.text.text = items[position]
        }

        override fun getItemCount(): Int {
            // The row count is the array length, two.
            return items.size
        }
    }

    companion object {
        private const val ARG_ITEM_COUNT = "item_count"
        /**
         * The count goes into the arguments bundle because the framework restores arguments when
         * it re-creates the fragment.
         */
        fun newInstance(itemCount: Int): SupportDialogFragment? {
            val fragment = SupportDialogFragment()
            val args = Bundle()
            args.putInt(ARG_ITEM_COUNT, itemCount)
            fragment.arguments = args
            return fragment
        }
    }
}
