/*
 * A bottom-sheet filter editor that keeps sort, type, country and city choices as string entries
 * in one map and reports each change to the parent fragment. The map comes from saved state first,
 * otherwise from the fragment arguments. setupDialog then inflates the sheet, wires the spinners,
 * fields and buttons, and pushes the map into the views through the update helpers. Each edit path
 * changes the map, refreshes the matching view and calls notifyListener, which also toggles the
 * clear button. The country and city pickers are opened through the stored fragment manager and
 * report back through onCountrySelected and onCitySelected.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager

import com.alsarex.kontakt.R
import app.data.CityCache
import app.data.CountryCache
import com.alsarex.kontakt.model.City
import com.alsarex.kontakt.model.Country
import ui.callback.ParamsListener
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class FilterGroupsDialog : BottomSheetDialogFragment(), CityPickerDialog.OnCitySelectedListener,
    CountryPickerDialog.OnCountrySelectedListener {

    companion object {

        /**
         * The manager is stored before the dialog is shown, because showDialog and both pickers do
         * nothing while it is null. `args` may carry a "parameters" map that setupDialog reads
         * back.
         */
        fun newInstance(manager: FragmentManager, args: Bundle) : FilterGroupsDialog {
            val dialog = FilterGroupsDialog()
            dialog.setFragmentManager(manager)
            dialog.setArguments(args)
            return dialog
        }
    }

    private var listener: ParamsListener? = null

    /**
     * Holds the filter under the keys sort, type, country_id and city_id. An absent key means no
     * filter for that field, and this same map instance is handed to the listener on each report.
     */
    private var parameters = HashMap<String, String>()

    /**
     * Set when the map came from saved state or from the arguments, so setupDialog does not
     * overwrite a restored map with the caller's original arguments.
     */
    private var parametersLoaded = false

    private var sortSpinner: Spinner? = null
    private var typeSpinner: Spinner? = null
    private var clearButton: Button? = null

    private var cityField: EditText? = null
    private var countryField: EditText? = null
    private var clearCityButton: ImageView? = null
    private var clearCountryButton: ImageView? = null

    private var fragmentManager: FragmentManager? = null

    /**
     * Sort is stored as the spinner index itself, with position 0 meaning no sort key; for
     * example, picking the third entry stores "2".
     */
    private val sortListener = object : AdapterView.OnItemSelectedListener {

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when {
                position == 0 -> parameters.remove("sort")
                else -> parameters["sort"] = position.toString()
            }
            notifyListener()
        }

    }

    /**
     * Maps positions 1 to 3 onto group, page and event, and removes the key for position 0 or any
     * position past 3. updateTypeSpinner applies the reverse mapping, so the two must change
     * together.
     */
    private val typeListener = object : AdapterView.OnItemSelectedListener {

        override fun onNothingSelected(adapterView: AdapterView<*>) {
        }

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            when {
                position == 0 -> parameters.remove("type")
                position == 1 -> parameters["type"] = "group"
                position == 2 -> parameters["type"] = "page"
                position == 3 -> parameters["type"] = "event"
                else -> parameters.remove("type")
            }
            notifyListener()
        }

    }

    fun setFragmentManager(manager: FragmentManager) {
        fragmentManager = manager
    }

    /**
     * Shows the sheet under the fragment's current tag; nothing happens if no manager was set.
     */
    fun showDialog() {
        fragmentManager?.let { show(it, tag) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The safe cast leaves `listener` null when parentFragment is not a ParamsListener, and every
        // notification is then skipped. The same lookup is repeated in each lifecycle override.
        listener = parentFragment as? ParamsListener

        // Restoring here and setting parametersLoaded keeps setupDialog from reloading the
        // arguments over the user's edits.
        savedInstanceState?.let {
            if (savedInstanceState.containsKey("parameters")) {
                val serializableExtra = savedInstanceState.getSerializable("parameters")
                parameters = serializableExtra as HashMap<String, String>
                parametersLoaded = true
            }
        }

        // Retaining the instance keeps the plain fields, including the fragment manager and the
        // map, across configuration changes.
        setRetainInstance(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listener = parentFragment as? ParamsListener

        savedInstanceState?.let {
            if (savedInstanceState.containsKey("parameters")) {
                parameters =
                    savedInstanceState.getSerializable("parameters") as HashMap<String, String>
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This is the key read back by onCreate, onViewCreated and setupDialog. A HashMap is
        // Serializable, so it fits in the Bundle.
        outState.putSerializable("parameters", parameters)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = parentFragment as? ParamsListener
    }

    override fun setupDialog(dialog: Dialog, style: Int) {

        listener = parentFragment as? ParamsListener

        // Arguments are read only when nothing was loaded yet, so the first show starts from the
        // caller's map and later setups keep the edited one.
        arguments?.let {
            if (!parametersLoaded && it.containsKey("parameters")) {
                val serializableExtra = it.getSerializable("parameters")
                parameters = serializableExtra as HashMap<String, String>
                parametersLoaded = true
            }
        }

        // Inflated with no parent and set as the dialog content, after which the sheet container
        // is the view's parent that the next lines read.
        val view = View.inflate(getContext(), R.layout.dialog_filter_groups, null)
        dialog.setContentView(view)

        // The casts assume the content's parent is a direct child of a CoordinatorLayout.
        // Registering the callback lets dragging the sheet away dismiss the fragment.
        val layoutParams = (view.parent as View).layoutParams
        val behavior = (layoutParams as CoordinatorLayout.LayoutParams).behavior
        if (behavior is BottomSheetBehavior<*>) {
            behavior.addBottomSheetCallback(sheetCallback)
            // expanded
            behavior.setState(3)
        }

        dialog.setOnShowListener(DialogInterface.OnShowListener {
            if (behavior is BottomSheetBehavior<*>) {
                behavior.setState(3)
            }
        })

        val okButton = dialog.findViewById<Button>(R.id.button_ok)
        countryField = dialog.findViewById<EditText>(R.id.edittext_country)
        cityField = dialog.findViewById<EditText>(R.id.edittext_city)
        clearButton = dialog.findViewById<Button>(R.id.button_clear)
        sortSpinner = dialog.findViewById<View>(R.id.spinner_sort) as Spinner
        typeSpinner = dialog.findViewById<View>(R.id.spinner_type) as Spinner
        clearCityButton = dialog.findViewById<ImageView>(R.id.clear_city)
        clearCountryButton = dialog.findViewById<ImageView>(R.id.clear_country)
        // Clearing the city removes only city_id; the selected country stays.
        clearCityButton?.setOnClickListener {
            parameters.remove("city_id")
            updateCityField()
            notifyListener()
        }
        // Clearing the country removes country_id, and updateCountryField then also drops city_id
        // and disables the city field.
        clearCountryButton?.setOnClickListener {
            parameters.remove("country_id")
            updateCountryField()
            notifyListener()
        }
        // Without a context both arrays fall back to empty, and the adapters below are then not
        // created at all.
        val sortArray: Array<String> =
            getContext()?.resources?.getStringArray(R.array.search_sort_groups) ?: arrayOf()
        val typeArray: Array<String> =
            getContext()?.resources?.getStringArray(R.array.search_group_types) ?: arrayOf()

        getContext()?.let {
            val adapterSort = ArrayAdapter(it, R.layout.spinner_field_item, sortArray)
            adapterSort.setDropDownViewResource(R.layout.spinner_item)
            sortSpinner?.adapter = adapterSort
            sortSpinner?.onItemSelectedListener = sortListener

            // Each spinner is set to the stored value right after its adapter is attached, because
            // setSelection needs the adapter's entries.
            updateSortSpinner()

            val adapterType = ArrayAdapter(it, R.layout.spinner_field_item, typeArray)
            adapterType.setDropDownViewResource(R.layout.spinner_item)
            typeSpinner?.adapter = adapterType
            typeSpinner?.onItemSelectedListener = typeListener

            updateTypeSpinner()
        }

        countryField?.setOnClickListener {
            showCountryPicker()
        }

        // OK reports through onParamsAdded, while the other changes use onParamsInserted; both
        // pass the same live map.
        okButton!!.setOnClickListener {
            listener?.onParamsAdded(2, parameters)
            dismiss()
        }

        countryField?.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) return@OnFocusChangeListener
            showCountryPicker()
        }

        // The city field starts disabled and is enabled only when a known country is shown, by
        // updateCountryField or onCountrySelected.
        cityField?.isEnabled = false
        cityField?.setOnClickListener {
            showCityPicker()
        }

        cityField?.onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
            if (!hasFocus) return@OnFocusChangeListener
            showCityPicker()
        }

        // Pushes the loaded map into the views once the listeners are attached; the city field is
        // reached through updateCountryField.
        refreshViews()

        // Clear empties the map, reports it and resets the views; the listener receives an empty
        // map, not null.
        clearButton?.setOnClickListener {
            parameters.clear()
            listener?.onParamsInserted(2, parameters)
            updateClearButton()
            refreshViews()
        }

        updateClearButton()
    }

    /**
     * A picked city is added to CityCache so that updateCityField can later find its title by id.
     * A null city removes the city filter.
     */
    override fun onCitySelected(city: City?) {
        if (city != null) {
            CityCache.cities.add(city)
            parameters["city_id"] = city.id.toString()
            cityField?.setText(city.title)
        } else {
            parameters.remove("city_id")
            cityField?.setText("")
            cityField?.hint = getString(R.string.city)
        }
        notifyListener()
    }

    /**
     * Any country callback, including a repeat of the same country, drops city_id and blanks the
     * city field, so a city never carries over to another country. A picked country is added to
     * CountryCache.priorityCountries.
     */
    override fun onCountrySelected(country: Country?) {
        if (country != null) {
            CountryCache.priorityCountries.add(country)
            parameters["country_id"] = country.id.toString()
            countryField?.setText(country.title)
            cityField?.isEnabled = true
        } else {
            parameters.remove("country_id")
            countryField?.setText("")
            countryField?.hint = getString(R.string.country)
            cityField?.isEnabled = false
        }
        parameters.remove("city_id")
        cityField?.setText("")
        cityField?.hint = getString(R.string.city)
        notifyListener()
    }

    /**
     * Registered on the sheet behavior in setupDialog, so a sheet dragged to the hidden state
     * dismisses the whole fragment.
     */
    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // hidden
            if (newState == 5) {
                dismiss()
            }
        }
    }

    private fun refreshViews() {
        updateSortSpinner()
        updateTypeSpinner()
        updateCountryField()
    }

    /**
     * Passes the stored country id to the city picker, or 0 when country_id is absent or empty;
     * for example, "12" passes 12.
     */
    private fun showCityPicker() {
        fragmentManager?.let {
            val cityDialog = CityPickerDialog.newInstance(it)
            cityDialog.setListener(this)
            val countryId = when {
                parameters["country_id"].isNullOrEmpty() -> 0
                else -> parameters["country_id"]?.toInt() ?: 0
            }
            cityDialog.setCountryId(countryId)
            cityDialog.showCityPicker()
        }
    }

    private fun showCountryPicker() {
        fragmentManager?.let {
            val dialog = CountryPickerDialog.newInstance(it)
            dialog.setCallback(this)
            dialog.show()
        }
    }

    /**
     * Each edit path ends here, so the listener and the clear button's visibility stay in step
     * with the map.
     */
    private fun notifyListener() {
        listener?.onParamsInserted(2, parameters)
        updateClearButton()
    }

    /**
     * Hidden while no filter key is set, visible as soon as any key is present.
     */
    private fun updateClearButton() {
        if (parameters.isEmpty()) {
            clearButton?.visibility = View.GONE
        } else {
            clearButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the cached title for city_id. An absent id, or one not found in CityCache, resets the
     * field to the city hint but leaves the key in place.
     */
    private fun updateCityField() {
        val cityId: Int? = if (parameters["city_id"].isNullOrEmpty()) null
        else parameters["city_id"]?.toInt()

        if (cityId != null) {
            val city = CityCache.findCityById(cityId)
            if (city != null) {
                cityField?.setText(city.title)
                return
            }
        }

        cityField?.setText("")
        cityField?.hint = getString(R.string.city)
    }

    /**
     * A country id found in CountryCache shows its title, enables the city field and refreshes it.
     * Otherwise, whether the id is absent or unknown, the country field shows its hint and city_id
     * is removed along with the city text.
     */
    private fun updateCountryField() {
        val countryId: Int? = if (parameters["country_id"].isNullOrEmpty()) null
        else parameters["country_id"]?.toInt()

        if (countryId != null) {
            val country = CountryCache.findCountryById(countryId)
            if (country != null) {
                countryField?.setText(country.title)
                cityField?.isEnabled = true
                updateCityField()
                return
            } else {
                cityField?.isEnabled = false
            }
        }

        countryField?.setText("")
        countryField?.hint = getString(R.string.country)
        cityField?.isEnabled = false
        parameters.remove("city_id")
        cityField?.setText("")
        cityField?.hint = getString(R.string.city)
    }

    /**
     * The stored string is read back as the position; for example, "2" selects the third entry,
     * and no key selects position 0.
     */
    private fun updateSortSpinner() {
        if (parameters["sort"].isNullOrEmpty()) {
            sortSpinner?.setSelection(0)
        } else {
            val position = when {
                parameters["sort"].isNullOrEmpty() -> null
                else -> parameters["sort"]?.toInt()
            }
            if (position != null) {
                sortSpinner?.setSelection(position)
            } else {
                sortSpinner?.setSelection(0)
            }
        }
    }

    /**
     * Inverse of typeListener; an absent or unknown type selects position 0.
     */
    private fun updateTypeSpinner() {
        val position = when {
            parameters["type"] == "group" -> 1
            parameters["type"] == "page" -> 2
            parameters["type"] == "event" -> 3
            else -> 0
        }
        typeSpinner?.setSelection(position)
    }
}
