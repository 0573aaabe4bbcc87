/*
 * Lets the user pick a city of one country from a bottom sheet. Typing in the search field sends a
 * query to CitiesRepository, and the returned items replace the shared cities list that the inner
 * adapter renders. Callers build the dialog with newInstance so that showDialog has a
 * FragmentManager. They then set countryId and the callback before showing it, because setupDialog
 * reads countryId for the initial empty-query load. Each request takes a new requestSeq number,
 * and a success replaces the list only if its number is still the latest; tapping a row reports
 * that city, while the close button reports null.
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
import com.alsarex.kontakt.model.City
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.vk.api.model.VKApiCitiesResponse
import com.alsarex.kontakt.widget.DividerItemDecoration
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class SearchCitiesBottomSheetDialog : BottomSheetDialogFragment() {
    private var adapter: BottomSheetMenuAdapter? = null
    private var itemDecoration: RecyclerView.ItemDecoration? = null
    private var cache: HashMap<Any, Any>? = null
    private var dialogToolbar: FrameLayout? = null
    private var title: android.widget.TextView? = null
    /**
     * Shared between the request callbacks, which replace its contents, and the adapter, which
     * reads it by position.
     */
    private val cities = ArrayList<City>()
    private val stateListener = BottomSheetStateListener()
    /**
     * Incremented before each request; a response compares its captured number with this to tell
     * whether a newer query has started.
     */
    private var requestSeq = 0

    private var callback: CityCallback? = null
    /**
     * A null or 0 value means no country, so no request is sent, either at setup or on typing.
     */
    var countryId: Int? = null

    var manager: FragmentManager? = null

    /**
     * Neither value is changed here, so every request asks for the first 100 cities (offset 0,
     * count 100).
     */
    var offset: Int = 0
        private set
    var count: Int = 100
        private set

    /**
     * Does nothing when manager is null, as when the fragment was built without newInstance.
     */
    fun showDialog() {
        manager?.let { show(it, tag) }
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    fun setCallback(callback: CityCallback): SearchCitiesBottomSheetDialog {
        this.callback = callback

        return this
    }

    /**
     * Builds the whole UI on the dialog itself and starts the first load.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.dialog_search_countries, null)

        dialogToolbar = contentView.findViewById<View>(R.id.dialog_toolbar) as FrameLayout

        val menuListView = contentView.findViewById<View>(R.id.menuList) as RecyclerView
        menuListView.layoutManager = LinearLayoutManager(context)
        adapter = BottomSheetMenuAdapter()
        menuListView.setAdapter(adapter)

        dialog.setContentView(contentView)

        // The inflated view has no parent until setContentView, so this lookup must stay after it;
        // the parent is the sheet container whose behavior receives the hide listener.
        val params = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior

        if (behavior is BottomSheetBehavior<*>) {
            behavior.setBottomSheetCallback(stateListener)
        }

        val ctx = context

        if (ctx != null) {
            itemDecoration = DividerItemDecoration(ctx, R.drawable.divider_list)
        }

        menuListView.addItemDecoration(itemDecoration!!)

        title = contentView.findViewById<View>(R.id.title) as TextView
        title?.setText(R.string.select_city)

        adapter?.notifyDataSetChanged()

        val searchView: EditText = contentView.findViewById(R.id.search_view)
        val clear: ImageView = contentView.findViewById(R.id.search_clear)

        // Sets the starting visibility; onTextChanged toggles it afterwards.
        clear.setVisibility(if (TextUtils.isEmpty(searchView.getText().toString())) View.GONE else View.VISIBLE)
        searchView.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, changed: Int) {
                // Returning here also skips the clear-button update below, so the icon only
                // toggles when a country is set.
                if (countryId == null || countryId == 0) {
                    return
                }

                // Example: typing "Mo" then "Mos" gives seq 1 and 2; if reply 1 arrives last, 1 !=
                // 2 and it is dropped, so the "Mos" results stay.
                val seq = ++requestSeq
                CitiesRepository.request(countryId, s.toString().trim(), offset, count, object : VKApiCallback<VKApiCitiesResponse> {
                    override fun success(result: VKApiCitiesResponse) {
                        if (seq != requestSeq) return
                        cities.clear()
                        cities.addAll(result.items)
                        adapter?.notifyDataSetChanged()
                    }

                    // Failures are not filtered by seq, so an outdated query that fails still
                    // shows a toast.
                    override fun fail(error: VKApiExecutionException) {
                        val ctx = context
                        ctx?.let { Toast.makeText(ctx, error.toString() ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
                    }
                })

                if (!TextUtils.isEmpty(s)) {
                    clear.setVisibility(View.VISIBLE)
                } else {
                    clear.setVisibility(View.GONE)
                }

                // Rebinds the rows with the current list; the new results arrive through success
                // above.
                adapter?.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(editable: Editable) {

            }
        })
        // Clearing the text fires onTextChanged with an empty string, which hides the icon and
        // requests the unfiltered list.
        clear.setOnClickListener(ClearTextClickListener(searchView))

        contentView.findViewById<ImageView>(R.id.close).setOnClickListener {
            // Reports null before dismissing, whereas a row click dismisses first.
            callback?.onCitySelected(null)
            dismiss()
        }

        // Initial load with an empty query, so the list is filled before the user types.
        if (countryId != null && countryId != 0) {
            val seq = ++requestSeq
            CitiesRepository.request(countryId, "", offset, count, object : VKApiCallback<VKApiCitiesResponse> {
                override fun success(result: VKApiCitiesResponse) {
                    if (seq != requestSeq) return
                    cities.clear()
                    cities.addAll(result.items)
                    adapter?.notifyDataSetChanged()
                }

                override fun fail(error: VKApiExecutionException) {
                    val ctx = context
                    ctx?.let { Toast.makeText(ctx, error.toString() ?: ctx.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show() }
                }
            })
        }

        if (context != null) dialogToolbar?.setBackgroundColor(ThemeUtils.getBackgroundColor(context!!))
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearCache()
    }

    fun clearCache() {
        cache?.clear()
    }

    private inner class BottomSheetStateListener : BottomSheetBehavior.BottomSheetCallback() {

        /**
         * Swiping the sheet away dismisses the fragment without calling the callback.
         */
        override fun onStateChanged(bottomSheet: View, i: Int) {
            if (i == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }

        }

        override fun onSlide(bottomSheet: View, v: Float) {

        }
    }

    interface CityCallback {
        fun onCitySelected(city: City?)
    }

    /**
     * Reads the outer cities list directly, so the row count and order follow the latest accepted
     * response.
     */
    inner class BottomSheetMenuAdapter : RecyclerView.Adapter<BottomSheetMenuAdapter.ViewHolder>() {
        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.country_item, viewGroup, false)

            return ViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, i: Int) {
            val city: City = cities[i]

            viewHolder.name.setText(city.title)

            // Closes the dialog, then hands the bound city to the callback if one was set.
            viewHolder.itemLayout.setOnClickListener {
                dismiss()
                callback?.onCitySelected(city)
            }
        }

        override fun getItemCount(): Int {
            return cities.size
        }

        inner class ViewHolder (v: View) : RecyclerView.ViewHolder(v) {
            @BindView(R.id.itemLayout)
            lateinit var itemLayout: LinearLayout
            @BindView(R.id.name)
            lateinit var name: TextView

            /**
             * Fills the lateinit fields from v; they must be bound before onBindViewHolder reads
             * them.
             */
            init {
                ButterKnife.bind(this, v)
            }
        }
    }

    companion object {

        /**
         * Stores manager for showDialog; the caller still has to set countryId and the callback.
         */
        fun newInstance(manager: FragmentManager): SearchCitiesBottomSheetDialog {
            val fragment = SearchCitiesBottomSheetDialog()

            fragment.manager = manager

            return fragment
        }
    }
}
