/*
 * Shows a bottom sheet where the user picks a country from a list loaded through the VK API, with
 * a search field that filters the list as the text changes. The fragment keeps one mutable country
 * list that the adapter reads and that both the search watcher and the load callback refill, each
 * followed by a data-set notification. Callers build it with newInstance, attach a CountryCallback
 * through setCallback, then call showDialog. Picking a row reports that country, the close button
 * reports null, and swiping the sheet hidden dismisses it without calling the callback.
 */
package com.alsarex.kontakt.dialogs

import android.app.Dialog
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import com.alsarex.kontakt.data.repository.CitiesRepository
import com.alsarex.kontakt.model.Country
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.storage.ChatCache
import com.alsarex.kontakt.vk.api.model.VKApiCountriesResponse
import com.alsarex.kontakt.widget.DividerItemDecoration
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import java.util.ArrayList

class SearchCountriesBottomSheetDialog : BottomSheetDialogFragment() {
    private var adapter: BottomSheetMenuAdapter? = null
    private var callback: CountryCallback? = null
    private var fragmentManager: FragmentManager? = null
    private var toolbar: FrameLayout? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var titleView: TextView? = null
    /**
     * Backing list for the adapter, cleared and refilled in place so the adapter always reads the
     * same reference; written by both the search watcher and the load success handler.
     */
    private val countries = ArrayList<Country>()

    fun showDialog() {
        // Does nothing if no manager was stored, so a dialog built without newInstance or
        // setFragmentManager never appears.
        fragmentManager?.let { show(it, tag) }
    }

    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    fun setCallback(callback: CountryCallback): SearchCountriesBottomSheetDialog {
        this.callback = callback
        return this
    }

    public override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.dialog_search_countries, null)

        // Init recyclerView.
        val recyclerView = contentView.findViewById<RecyclerView>(R.id.menuList)
        recyclerView.layoutManager = LinearLayoutManager(context)
        adapter = BottomSheetMenuAdapter()
        recyclerView.adapter = adapter
        dialog.setContentView(contentView)
        // The inflated view's parent is the sheet container inside the dialog's CoordinatorLayout,
        // and its behavior is where the hide listener is attached; this cast only works after
        // setContentView has attached the view.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior

        if (behavior is BottomSheetBehavior<*>) {
            behavior.addBottomSheetCallback(bottomSheetCallback)
        }

        context?.let {
            itemDecoration = DividerItemDecoration(it, R.drawable.divider_list)
        }
        recyclerView.addItemDecoration(itemDecoration!!)

        toolbar = contentView.findViewById(R.id.dialog_toolbar)
        titleView = contentView.findViewById(R.id.title)
        titleView?.setText(R.string.select_country)

        adapter?.notifyDataSetChanged()

        val searchView = contentView.findViewById<EditText>(R.id.search_view)
        val clear = contentView.findViewById<ImageView>(R.id.search_clear)
        // Sets the clear icon's starting visibility with the same rule the watcher applies on each
        // change: visible only when there is text.
        if (!TextUtils.isEmpty(searchView.text.toString())) {
            clear.visibility = View.VISIBLE
        } else {
            clear.visibility = View.GONE
        }
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Clearing first means the list afterwards holds only what the cache's filter adds
                // for the current text.
                countries.clear()
                ChatCache.CountryCache.filterCountries(s.toString(), countries)

                if (!TextUtils.isEmpty(s)) {
                    clear.visibility = View.VISIBLE
                } else {
                    clear.visibility = View.GONE
                }
                adapter?.notifyDataSetChanged()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // Setting empty text fires onTextChanged, which refilters with an empty string and hides
        // the clear icon.
        clear.setOnClickListener { searchView.setText("") }

        contentView.findViewById<ImageView>(R.id.close).setOnClickListener {
            // Null tells the caller the sheet was closed without a choice.
            callback?.onCountrySelected(null)
            dismiss()
        }

        // Load the country list
        CitiesRepository.request.loadCountries(object : VKApiCallback<VKApiCountriesResponse> {

            override fun success(result: VKApiCountriesResponse) {
                countries.clear()
                // Replaces the cached full list so later searches filter the freshly loaded
                // countries; the visible list is reset to the full result, dropping any filter
                // typed before the response arrived.
                ChatCache.CountryCache.getCountries().clear()
                ChatCache.CountryCache.getCountries().addAll(result.items)
                countries.addAll(result.items)
                adapter?.notifyDataSetChanged()
            }

            override fun fail(error: VKApiExecutionException) {
                // Once the fragment is detached the context is null, so a failure arriving after
                // dismissal shows no toast.
                context?.let {
                    Toast.makeText(it, error.toString() ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                }
            }
        })

        // Tints the toolbar with the theme's toolbar color.
        context?.let { toolbar?.setBackgroundColor(ThemeUtils.getToolbarColor(it)) }
    }

    interface CountryCallback {
        fun onCountrySelected(country: Country?)
    }

    // RecyclerView adapter
    inner class BottomSheetMenuAdapter : RecyclerView.Adapter<BottomSheetMenuAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.country_item, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // The country is captured at bind time, so the click reports the object shown in that
            // row, not a later list lookup.
            val c = countries[position]

            holder.name.text = c.title

            holder.itemLayout.setOnClickListener {
                callback?.onCountrySelected(c)
                dismiss()
            }
        }

        /**
         * The count follows the shared list, so each notifyDataSetChanged after a refill shows its
         * new size.
         */
        override fun getItemCount(): Int = countries.size

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            @BindView(R.id.itemLayout)
            lateinit var itemLayout: LinearLayout
            @BindView(R.id.name)
            lateinit var name: TextView

            init {
                // Fills the lateinit fields from the row view; onBindViewHolder relies on this
                // having run in the constructor.
                ButterKnife.bind(this, v)
            }
        }
    }

    // BottomSheetDialog close by swipe
    private val bottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override public fun onStateChanged(bottomSheet: View, newState: Int) {
            // Hidden is the state reached when the sheet is swiped away; dismissing here removes
            // the fragment so no empty dialog remains.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }

    companion object {
        /**
         * Stores the manager on the new instance so showDialog can use it later.
         */
        fun newInstance(manager: FragmentManager): SearchCountriesBottomSheetDialog {
            val dialog = SearchCountriesBottomSheetDialog()

            dialog.setFragmentManager(manager)
            return dialog
        }
    }
}
