/*
 * Shows a bottom-sheet menu built from a parcelable list of MenuItem and reports the tapped row,
 * together with an optional attached Parcelable, to a listener. newInstance stores the arguments
 * bundle and a FragmentManager, and showDialog then shows the sheet through that manager.
 * setupDialog reads the "items" and "object" keys from the arguments, sets up a RecyclerView
 * backed by the inner adapter, and forces the sheet to expand. If the sheet is dragged down to
 * hidden, the fragment is dismissed. Both values are also written to saved state and read back
 * only where they are still empty or null.
 */
package com.alsarex.kontakt.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView

import com.alsarex.kontakt.R
import com.crashlytics.android.Crashlytics
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vk.sdk.api.model.VKList

class RecyclerBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * Starts as an empty list, so the adapter reports 0 rows until an "items" value replaces it.
     */
    private var items: VKList<MenuItem> = VKList()
    /**
     * Passed back unchanged with every selection; it stays null when no "object" key is found.
     */
    private var selection: Parcelable? = null
    private var adapter: BottomSheetMenuAdapter? = null
    private var listener: ItemSelectedListener? = null
    /**
     * Kept only so that showDialog can show the sheet without taking a manager argument.
     */
    private var manager: FragmentManager? = null

    /**
     * An empty list or a null selection writes no key, so the restore code finds nothing under
     * that key and keeps its current value.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Crashlytics.log(Log.DEBUG, "RecyclerBottomSheetDialog", "onSaveInstanceState")

        if (items.isNotEmpty()) outState.putParcelable("items", items)
        if (selection != null) outState.putParcelable("object", selection)

        super.onSaveInstanceState(outState)
    }

    /**
     * Does nothing until a manager is set. An IllegalStateException from show, such as one raised
     * after the host's state is saved, is logged and not rethrown.
     */
    fun showDialog() {
        try {
            manager?.let { show(it, tag) }
        } catch (e: IllegalStateException) {
            Log.e("RecyclerBottomSheet", e.message)
        }

    }

    fun setManager(manager: FragmentManager) {
        this.manager = manager
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The listener is re-read in three callbacks so it follows targetFragment, or else the
        // fragment whose child manager shows the sheet. It is null when neither implements
        // ItemSelectedListener, and taps then only dismiss.
        listener = (targetFragment ?: parentFragment) as? ItemSelectedListener

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listener = (targetFragment ?: parentFragment) as? ItemSelectedListener

        // Saved state only fills gaps: a non-empty list or a non-null selection that is already
        // held is kept.
        if (savedInstanceState != null) {
            if (items.isEmpty() && savedInstanceState.containsKey("items")) {
                // The elvis operator keeps the current list if the stored value reads back as
                // null.
                items = savedInstanceState.getParcelable("items") ?: items
            }

            if (selection == null && savedInstanceState.containsKey("object")) {
                selection = savedInstanceState.getParcelable("object")
            }
        }


    }

    /**
     * Arguments are read on each dialog setup and replace any list or selection held before.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.bottom_dialog, null)

        listener = (targetFragment ?: parentFragment) as? ItemSelectedListener

        val args = arguments
        if (args != null) {
            if (args.containsKey("items")) items = args.getParcelable("items") ?: items
            if (args.containsKey("object")) selection = args.getParcelable("object")
        }

        // The cast throws if the menuList view is not a RecyclerView.
        val recycler = contentView.findViewById<View>(R.id.menuList) as RecyclerView

        recycler.layoutManager = LinearLayoutManager(context)
        adapter = BottomSheetMenuAdapter()
        recycler.adapter = adapter

        dialog.setContentView(contentView)

        // Stays null when the content's parent has no CoordinatorLayout BottomSheetBehavior; in
        // that case neither the hide callback nor the forced expansion applies.
        var behavior: BottomSheetBehavior<*>? = null
        // This runs after setContentView, which places the view inside the dialog's sheet
        // container. Read any earlier, the parent would be null and no behavior would be found.
        val layoutParams = (contentView.parent as? View)?.layoutParams
        if (layoutParams is CoordinatorLayout.LayoutParams) {
            val behaviour = layoutParams.behavior
            if (behaviour is BottomSheetBehavior<*>) {
                behavior = behaviour
                behavior.setBottomSheetCallback(bottomSheetCallback)
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }
        // Expand the sheet again once the dialog is shown
        dialog.setOnShowListener {
            if (behavior != null) { behavior.state = BottomSheetBehavior.STATE_EXPANDED }
        }

        adapter?.notifyDataSetChanged()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Only STATE_HIDDEN is handled. Dismissing there closes the fragment when the sheet is swiped
     * away, and an IllegalStateException from dismiss is logged.
     */
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) {

        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                try {
                    dismiss()
                } catch (e: IllegalStateException) {
                    Log.e("RecyclerBottomSheet", e.message)
                }
            }
        }
    }

    /**
     * Reads items, context, selection and listener straight from the enclosing dialog, so a
     * replaced list shows only after notifyDataSetChanged.
     */
    inner class BottomSheetMenuAdapter : RecyclerView.Adapter<BottomSheetMenuAdapter.ViewHolder>() {

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: BottomSheetMenuAdapter.ViewHolder, position: Int) {
            val item = items[position]

            holder.name.text = item.name
            holder.image.setImageResource(item.menuId)

            val context = context

            if (context != null) {
                // Index 0 of the typed array, taken from badgeCount, gives the text color, and
                // index 1, from iconResId, gives the icon tint. Each falls back to grey_500 when
                // the theme does not resolve it.
                val attrs = intArrayOf(item.badgeCount, item.iconResId)
                val ta = context.theme.obtainStyledAttributes(attrs)

                holder.name.setTextColor(ta.getColor(0, ContextCompat.getColor(context, R.color.grey_500)))
                holder.image.setColorFilter(ta.getColor(1, ContextCompat.getColor(context, R.color.grey_500)))

                // The TypedArray must be recycled after its last read.
                ta.recycle()
            }

            holder.view.setOnClickListener {
                // The sheet is dismissed before the listener is called, so the listener runs while
                // the dialog is already closing.
                dismiss()

                if (listener != null)
                    listener!!.onItemSelected(item, selection)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BottomSheetMenuAdapter.ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.bottom_dialog_item, parent, false))
        }

        /**
         * name and image are lateinit and throw if read before the binding runs.
         */
        inner class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

            @BindView(R.id.name)
            lateinit var name: TextView

            @BindView(R.id.icon)
            lateinit var image: ImageView

            init {
                // Assigns name and image from the row view, so both are set before
                // onBindViewHolder reads them.
                RecyclerBottomSheetDialogViewHolderBinding(this, view)
            }

        }

    }

    interface ItemSelectedListener {
        fun onItemSelected(item: MenuItem, attachedObject: Parcelable?)
    }

    /**
     * The args bundle is passed through unchanged; only its "items" and "object" keys are read.
     */
    companion object FACTORY {
        fun newInstance(manager: FragmentManager, args: Bundle) : RecyclerBottomSheetDialog {
            val dialog = RecyclerBottomSheetDialog()

            dialog.arguments = args
            dialog.setManager(manager)

            return dialog
        }
    }

}
