/*
 * Shows a bottom sheet listing the cities of one country, loaded through DatabaseApi.getCities,
 * with a search field that reloads the list on every edit. The API callbacks fill the shared
 * cities list, which CityAdapter reads to draw its rows, and citiesRequest lets only the newest
 * response replace it. Tapping a row reports that City to the OnCitySelectedListener and closing
 * reports null. Callers create it with newInstance, then call setCountryId and setListener before
 * showCityPicker, because setupDialog reads countryId only once to start the first load.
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
import app.decoration.DividerDecoration
import app.kontakt.extensions.getToolbarColor
import app.vk.api.DatabaseApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.City
import com.alsarex.kontakt.vk.api.model.VKApiCitiesResponse
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException

class CityPickerDialog : BottomSheetDialogFragment() {

    /**
     * Passed unchanged to every getCities call together with count; no method here changes either,
     * so each request asks for results from offset 0 with a page size of 100.
     */
    private var offset : Int = 0
    private var count : Int = 100
    /**
     * When this is null or 0, no city request is made at all, neither the first load nor the
     * per-edit reloads, and the list stays empty.
     */
    private var countryId : Int? = null
    /**
     * The manager that showCityPicker shows the dialog on; while it is null, showCityPicker does
     * nothing.
     */
    private var fragmentManager: FragmentManager? = null
    /**
     * Receives a City when a row is tapped and null when the close button is used.
     */
    private var listener: OnCitySelectedListener? = null

    private var toolbar: FrameLayout? = null
    private var dividerDecoration: RecyclerView.ItemDecoration? = null

    private var cityAdapter: CityAdapter? = null
    private var titleView: TextView? = null

    /**
     * The adapter draws from this list; each accepted response clears it and refills it, so it
     * holds only the latest result.
     */
    private val cities = arrayListOf<City>()

    /**
     * Incremented for every city request; only the response to the latest one refills the list.
     */
    private var citiesRequest = 0

    companion object {
        /**
         * Only stores the manager; the country id and the listener are set through their own
         * methods afterwards.
         */
        fun newInstance(manager: FragmentManager): CityPickerDialog {
            val dialog = CityPickerDialog()
            dialog.fragmentManager = manager
            return dialog
        }
    }

    /**
     * Builds the sheet's content, wires the list, search and close controls, and starts the first
     * city load for the current countryId.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.dialog_search_countries, null)

        toolbar = contentView.findViewById(R.id.dialog_toolbar)

        val listView = contentView.findViewById<RecyclerView>(R.id.menuList)

        listView.layoutManager = LinearLayoutManager(context)

        cityAdapter = CityAdapter()

        listView.adapter = cityAdapter

        dialog.setContentView(contentView)

        // contentView.parent is the sheet container that setContentView adds, so this lookup has
        // to come after setContentView; its layout params carry the BottomSheetBehavior.
        val params = ((contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams)
        val behavior = params.behavior

        if (behavior is BottomSheetBehavior<*>) {
            // Lets a sheet dragged fully down dismiss the dialog through sheetCallback.
            behavior.addBottomSheetCallback(sheetCallback)
        }

        context?.let { dividerDecoration = DividerDecoration(it, R.drawable.divider_list) }

        listView.addItemDecoration(dividerDecoration!!)

        titleView = contentView.findViewById(R.id.title)
        titleView?.setText(R.string.select_city)

        cityAdapter?.notifyDataSetChanged()

        val searchView = contentView.findViewById<EditText>(R.id.search_view)
        val clearView = contentView.findViewById<ImageView>(R.id.search_clear)
        // Sets the clear button's starting visibility from the current search text, so it is
        // hidden while the field is empty.
        clearView.visibility =
            if (!TextUtils.isEmpty(searchView.text.toString())) View.VISIBLE else View.GONE
        searchView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Each edit reloads the cities of the selected country matching the trimmed query
                if (countryId != null && (countryId != 0)) {
                    // For example, typing "M" sends request 1 and typing "Mo" sends request 2; if
                    // the answer to 1 arrives after the answer to 2, its request number no longer
                    // matches citiesRequest and it is dropped.
                    val request = ++citiesRequest
                    // The query is trimmed, so "  Mo " searches for "Mo".
                    DatabaseApi.getCities(
                        countryId!!,
                        s.toString().trim(),
                        offset,
                        this@CityPickerDialog.count,
                        object : VKApiCallback<VKApiCitiesResponse> {
                            override fun success(result: VKApiCitiesResponse) {
                                if (request != citiesRequest) return
                                cities.clear()
                                cities.addAll(result.items)
                                cityAdapter?.notifyDataSetChanged()
                            }

                            // On failure the list keeps its current contents, and the toast is
                            // shown only while the fragment still has a context.
                            override fun fail(error: VKApiExecutionException) {
                                context?.let {
                                    Toast.makeText(
                                        it,
                                        error?.toString() ?: it.getString(R.string.an_error_occurred),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        })

                    // The clear button is updated here, inside the country check, so it shows or
                    // hides only while a usable countryId is set.
                    if (!TextUtils.isEmpty(s)) {
                        clearView.visibility = View.VISIBLE
                    } else {
                        clearView.visibility = View.GONE
                    }
                    cityAdapter?.notifyDataSetChanged()
                }
            }
        })
        // Emptying the field triggers onTextChanged with an empty query, which reloads the
        // country's unfiltered list.
        clearView.setOnClickListener { searchView.setText("") }

        // Closing without picking reports no city to the listener
        contentView.findViewById<ImageView>(R.id.close).setOnClickListener {
            listener?.onCitySelected(null)
            dismiss()
        }

        if (countryId != null && (countryId != 0)) {
            // Uses the same counter as the search requests, so if the user types before this first
            // load returns, the search result wins and this response is ignored.
            val request = ++citiesRequest
            DatabaseApi.getCities(
                countryId!!,
                "",
                offset,
                this@CityPickerDialog.count,
                object : VKApiCallback<VKApiCitiesResponse> {
                    override fun success(result: VKApiCitiesResponse) {
                        if (request != citiesRequest) return
                        cities.clear()
                        cities.addAll(result.items)
                        cityAdapter?.notifyDataSetChanged()
                    }

                    override fun fail(error: VKApiExecutionException) {
                        context?.let {
                            Toast.makeText(
                                it,
                                error?.toString() ?: it.getString(R.string.an_error_occurred),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
        }



        context?.let {
            // Colors the toolbar from the context's toolbar color extension.
            toolbar?.setBackgroundColor(it.getToolbarColor())
        }
    }

    fun getCountryId(): Int? {
        return countryId
    }

    fun setCountryId(countryId: Int?) {
        this.countryId = countryId
    }

    fun getOffset(): Int {
        return offset
    }

    fun getCount(): Int {
        return count
    }

    fun setFragmentManager(manager: FragmentManager?) {
        fragmentManager = manager
    }

    /**
     * Returns this so it can be chained after newInstance.
     */
    fun setListener(listener: OnCitySelectedListener): CityPickerDialog {
        this@CityPickerDialog.listener = listener
        return this
    }

    /**
     * Built when the object is constructed, so it already exists when setupDialog registers it.
     */
    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                // A sheet dragged out of view is dismissed, so the dialog does not remain open
                // with its sheet hidden.
                dismiss()
            }
        }
    }

    fun showCityPicker() {
        fragmentManager?.let { show(it, tag) }
    }

    interface OnCitySelectedListener {
        fun onCitySelected(city: City?)
    }

    inner class CityAdapter : RecyclerView.Adapter<CityAdapter.CityViewHolder>() {

        /**
         * Reads the shared cities list directly, so a call to notifyDataSetChanged is enough to
         * show a new result.
         */
        override fun getItemCount(): Int = cities.size

        override fun onBindViewHolder(holder: CityViewHolder, position: Int) {
            val city = cities[position]
            holder.nameView.text = city.title
            holder.itemLayout.setOnClickListener {
                // Dismisses first and then reports the city captured for this row.
                dismiss()
                listener?.onCitySelected(city)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CityViewHolder =
            CityViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.country_item, parent, false)
            )

        inner class CityViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val itemLayout: LinearLayout = v.findViewById(R.id.itemLayout)
            val nameView: TextView = v.findViewById(R.id.name)
        }
    }
}
