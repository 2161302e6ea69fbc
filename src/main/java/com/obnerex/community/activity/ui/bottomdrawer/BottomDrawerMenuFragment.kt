/*
 * getInstance puts the items and the dismissal callback into private fields of a new fragment.
 * onCreateView then builds one tappable row per item, and onDismiss forwards to that callback
 * after the framework's own handling.
 */
package com.obnerex.community.activity.ui.bottomdrawer

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

data class MenuItemWithIcon(val title: String, val icon: Drawable?, val onSelected: () -> Unit)

class ListedMenuItems(val items: List<MenuItemWithIcon>)

/** A bottom sheet listing menu items; choosing one runs it and closes the sheet. */
class BottomDrawerMenuFragment : BottomSheetDialogFragment() {
    /**
     * These fields are not kept in arguments, so a fragment made without getInstance, or recreated
     * by the system, shows an empty list and does nothing on dismissal.
     */
    private var items = ListedMenuItems(emptyList())
    private var onDismiss: () -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            // 16dp in pixels, used as padding and icon gap; at density 2.0 it is 32 px.
            val padding = (16 * resources.displayMetrics.density).toInt()
            items.items.forEach { item ->
                addView(TextView(context).apply {
                    text = item.title
                    setCompoundDrawablesRelativeWithIntrinsicBounds(item.icon, null, null, null)
                    compoundDrawablePadding = padding
                    setPadding(padding, padding, padding, padding)
                    // Runs the item's action first, then dismiss(), which leads to onDismiss below
                    // and so to the caller's callback.
                    setOnClickListener {
                        item.onSelected()
                        dismiss()
                    }
                })
            }
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss()
    }

    companion object {
        fun getInstance(items: ListedMenuItems, onDismiss: () -> Unit) = BottomDrawerMenuFragment().also {
            it.items = items
            it.onDismiss = onDismiss
        }
    }
}
