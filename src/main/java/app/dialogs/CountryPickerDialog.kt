/*
 * Shows a bottom sheet where the user picks a country from a searchable list. A list of countries
 * shared by the adapter, the search box's text watcher and the network callback drives what is
 * shown. Each edit of the search text and each successful server reply refills that list from
 * CountryCache using the current query, then redraws the adapter. A tap on a row passes that
 * country to the registered listener, and the close button passes null. Both then dismiss the
 * sheet. Build it with newInstance so that show() has a FragmentManager to use.
 */
package app.dialogs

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

import app.data.CountryCache
import app.kontakt.extensions.NavigationUtils
import app.vk.api.DatabaseApi

import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Country
import com.alsarex.kontakt.vk.api.model.VKApiCountriesResponse
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

import app.decoration.DividerDecoration

class CountryPickerDialog : BottomSheetDialogFragment() {

    companion object {
        /**
         * Keeps the manager on the dialog, so callers can later call the argument-free show()
         * without passing it again.
         */
        fun newInstance(fragmentManager: FragmentManager): CountryPickerDialog {
            val dialog = CountryPickerDialog()
            dialog.setFragmentManager(fragmentManager)
            return dialog
        }
    }

    private var titleView: TextView? = null
    /**
     * Holds the rows on screen. It starts empty and stays empty until the user types or the
     * country request succeeds. Each refill clears it first, so results never pile up across
     * queries.
     */
    private var countries: ArrayList<Country> = ArrayList()
    private var adapter: CountryAdapter? = null
    private var toolbar: FrameLayout? = null
    private val bottomSheetCallback: BottomSheetBehavior.BottomSheetCallback = SheetCallback()
    private var itemDecoration: RecyclerView.ItemDecoration? = null

    /**
     * Set only through setFragmentManager. While it is null, show() does nothing.
     */
    private var fragmentManager: FragmentManager? = null
    fun setFragmentManager(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    private var callback: OnCountrySelectedListener? = null

    /**
     * Returns this so it can be chained after newInstance.
     */
    fun setCallback(callback: OnCountrySelectedListener): CountryPickerDialog {
        this.callback = callback
        return this
    }

    /**
     * Builds the whole sheet each time the dialog is set up: list, divider, title, search box,
     * close button, network load and toolbar colour.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(getContext(), R.layout.dialog_search_countries, null)
        val recyclerView: RecyclerView = contentView.findViewById(R.id.menuList)
        recyclerView.layoutManager = LinearLayoutManager(getContext())
        adapter = CountryAdapter()
        recyclerView.adapter = adapter
        dialog.setContentView(contentView)
        // The view that the bottom-sheet dialog wraps around our content. Its CoordinatorLayout
        // params carry the sheet's behaviour.
        val parent = contentView.parent as View
        val params = parent.getLayoutParams() as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        // The swipe callback is attached only when the behaviour really is a BottomSheetBehavior.
        // Otherwise SheetCallback never runs.
        if (behavior != null && (behavior is BottomSheetBehavior<*>)) {
            (behavior as BottomSheetBehavior<*>).addBottomSheetCallback(this.bottomSheetCallback)
        }
        val context = this.getContext()
        if (context != null) {
            this.itemDecoration = DividerDecoration(context, R.drawable.divider_list)
        }
        recyclerView.addItemDecoration(this.itemDecoration!!)
        this.toolbar = contentView.findViewById(R.id.dialog_toolbar)
        this.titleView = contentView.findViewById(R.id.title)
        this.titleView?.setText(R.string.select_country)
        adapter?.notifyDataSetChanged()
        val searchEditText: EditText = contentView.findViewById(R.id.search_view)
        val searchClearIV: ImageView = contentView.findViewById(R.id.search_clear)
        // Sets the clear icon for whatever text the field starts with. After this, only the
        // watcher updates it.
        if (!TextUtils.isEmpty(searchEditText.text.toString())) {
            searchClearIV.visibility = View.VISIBLE
        } else {
            searchClearIV.visibility = View.GONE
        }
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // On every change, rebuilds the list from the cache for the whole new query. The icon
            // shows only while the query is non-empty. For example, typing a second letter clears
            // the list and searches again with both letters, not just the new one.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                countries.clear()
                CountryCache.searchCountries(s.toString(), countries)
                if (!TextUtils.isEmpty(s)) {
                    searchClearIV.visibility = View.VISIBLE
                } else {
                    searchClearIV.visibility = View.GONE
                }
                adapter?.notifyDataSetChanged()
            }
        })
        // Empties the field. That fires onTextChanged, which refilters with the empty query and
        // hides this icon.
        searchClearIV.setOnClickListener{
            clearSearchText(searchEditText, it)
        }
        // Closing reports no choice, through onCloseClick.
        contentView.findViewById<ImageView>(R.id.close).setOnClickListener {
            onCloseClick(
                this,
                it
            )
        }
        // Loads the countries from the server while the list may already show cached matches.
        DatabaseApi.getCountries(object : VKApiCallback<VKApiCountriesResponse> {
            override fun success(result: VKApiCountriesResponse) {
                countries.clear()
                CountryCache.countries.clear()
                CountryCache.countries.addAll(result.items)
                // Refilters with the text that is in the box when the reply arrives. This keeps a
                // reply that comes after the user started typing in line with the query.
                CountryCache.searchCountries(searchEditText.text.toString(), countries)
                adapter?.notifyDataSetChanged()
            }

            // On failure the list is left as it was, and the error text is shown only while getContext()
            // returns non-null.
            override fun fail(error: VKApiExecutionException) {
                getContext()?.let {
                    Toast.makeText(it, "$error", Toast.LENGTH_SHORT).show()
                }
            }

        })
        getContext()?.let {
            toolbar?.setBackgroundColor(NavigationUtils.getToolbarColor(it))
        }
    }

    /**
     * The view argument is not used. Only the text reset matters.
     */
    private fun clearSearchText(editText: EditText, view: View) {
        editText.setText("")
    }

    /**
     * Calls the listener with null before dismissing, so callers must treat null as "closed
     * without a choice".
     */
    private fun onCloseClick(
        pickerDialog: CountryPickerDialog,
        view: View
    ) {
        pickerDialog.callback?.onCountrySelected(null)
        pickerDialog.dismiss()
    }

    /**
     * Shows the sheet under this fragment's tag on the manager that setFragmentManager stored.
     */
    fun show() {
        fragmentManager?.let {
            show(it, tag)
        }
    }

    /**
     * Receives the chosen country, or null when the sheet was closed by its close button.
     */
    interface OnCountrySelectedListener {
        fun onCountrySelected(country: Country?)
    }

    /**
     * Inner class, so it reads the dialog's countries list directly. It must be notified after
     * every change to that list.
     */
    inner class CountryAdapter : RecyclerView.Adapter<CountryAdapter.CountryViewHolder>() {
        private fun onItemClick(
            pickerDialog: CountryPickerDialog,
            country: Country,
            viewHolder: View
        ) {
            // The listener is called before dismiss().
            pickerDialog.callback?.onCountrySelected(country)
            pickerDialog.dismiss()
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): CountryAdapter.CountryViewHolder {
            return CountryViewHolder(
                LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.country_item, parent, false)
            )
        }

        /**
         * Looks up its two views once per inflated row, so rebinding does not search the view tree
         * again.
         */
        inner class CountryViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            private val itemLayout: LinearLayout = v.findViewById(R.id.itemLayout)
            private val nameView: TextView = v.findViewById(R.id.name)

            fun getItemLayout(): LinearLayout {
                return itemLayout
            }

            fun getNameView(): TextView {
                return nameView
            }

        }

        override fun onBindViewHolder(
            viewHolder: CountryAdapter.CountryViewHolder,
            position: Int
        ) {
            // position must be below countries.size. This holds while every change to the list is
            // followed by notifyDataSetChanged.
            val country: Country = countries[position]
            viewHolder.getNameView().text = country.title
            // The listener captures the country bound at this moment. A refilter rebinds the row,
            // which replaces the listener.
            viewHolder.getItemLayout().setOnClickListener {
                onItemClick(
                    this@CountryPickerDialog,
                    country, it
                )
            }
        }

        /**
         * Follows the current filtered list, so an empty query result shows no rows.
         */
        override fun getItemCount(): Int {
            return countries.size
        }

    }

    /**
     * Dismisses the dialog when the sheet reaches the state tested below. All other states and
     * slide events are ignored.
     */
    private inner class SheetCallback : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // sheet was swiped away (hidden state)
            if (newState == 5) {
                this@CountryPickerDialog.dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }
}
