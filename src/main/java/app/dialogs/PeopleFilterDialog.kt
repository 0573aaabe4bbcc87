/*
 * Shows a bottom-sheet filter for a people search and keeps the chosen criteria in a string map
 * keyed by country, city, sex, status, age_from and age_to. setupDialog inflates the layout and
 * loads the map from the arguments unless saved state already supplied it. It then wires the views
 * and fills every field from the map, while onSaveInstanceState and onCreate carry the map across
 * recreation. Each edit writes the map and passes it to the parent fragment's ParamsListener
 * through onParamsInserted; the OK button sends it through onParamsAdded and dismisses. The two
 * age spinners rebuild each other's lists so the lower bound cannot pass the upper, and country
 * and city come from separate picker dialogs that report back through the two selection callbacks.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.City
import com.alsarex.kontakt.model.Country
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import app.data.CityCache
import app.data.CountryCache
import ui.callback.ParamsListener
import java.util.Locale

/**
 * People search filter dialog fragment
 */
class PeopleFilterDialog : BottomSheetDialogFragment(), CountryPickerDialog.OnCountrySelectedListener, CityPickerDialog.OnCitySelectedListener {

    /**
     * Opens the city picker from the city field, scoped to the country id stored in the map, or 0
     * when none is set; the stored value must be a decimal integer for toInt. It returns early
     * without a manager, or once the manager has saved its state, because a fragment cannot be
     * shown after that.
     */
    private fun showCountryDialog() {
        val fragmentManager = mFragmentManager ?: return
        if (fragmentManager.isStateSaved) return

        val dialog = CityPickerDialog.newInstance(fragmentManager)
        dialog.setListener(this)
        var countryId = 0
        val country = parameters["country"]
        if (!country.isNullOrEmpty()) {
            countryId = country.toInt()
        }
        dialog.setCountryId(countryId)
        dialog.showCityPicker()
    }

    /**
     * Opens the country picker with this fragment as its callback, so the choice arrives in
     * onCountrySelected; the country field calls it on click and on focus. It has the same early
     * returns as the city picker.
     */
    private fun showCityDialog() {
        val fragmentManager = mFragmentManager ?: return
        if (fragmentManager.isStateSaved) return

        val dialog = CountryPickerDialog.newInstance(fragmentManager)
        dialog.setCallback(this)
        dialog.show()
    }

    /** Search parameters */
    private var parameters = HashMap<String, String>()
    /**
     * Set once the map has come from saved state or arguments, so a later setupDialog keeps the
     * edited map instead of reloading the arguments.
     */
    private var parametersLoaded = false
    /** Listener to facilitate communication between filter dialog and the fragment */
    private var mListener: ParamsListener? = null
    /** Age from spinner */
    private var mAgeFromSpinner: Spinner? = null
    /** Age to spinner */
    private var mAgeToSpinner: Spinner? = null
    /** Maritial status spinner */
    private var mStatusSpinner: Spinner? = null
    /**
     * Gender buttons; the one matching the sex entry (none, 1 or 2) gets the primary colour and
     * the others grey.
     */
    private var mGenderAnyButton: Button? = null
    private var mMaleButton: Button? = null
    private var mFemaleButton: Button? = null

    /**
     * Country and city fields open pickers on click or focus; the city field stays disabled until
     * a country resolves.
     */
    private var mCountryEdit: EditText? = null
    private var mCityEdit: EditText? = null

    /**
     * The clear button is shown only while the map holds at least one entry; the two icons remove
     * a single country or city entry.
     */
    private var mClearButtong: Button? = null
    private var mClearCountryIcon: ImageView? = null
    private var mClearCityIcon: ImageView? = null
    /**
     * Manager used to show this dialog and the pickers; set by newInstance and replaced with the
     * parent fragment manager in onAttach.
     */
    private var mFragmentManager: FragmentManager? = null

    /**
     * A null manager makes showDialog and both pickers do nothing.
     */
    fun setFragmentManager(fm: FragmentManager?) {
        mFragmentManager = fm
    }

    /** Maximum age to search for */
    private var maxAge = 99
    /** Minimum age to search for */
    private var minAge = 1

    /** State of currently selected age min */
    private var mCurrentAgeFrom = 0
    /** State of currently selected age max */
    private var mCurrentAgeTo = 0

    /**
     * Saves the map under the parameters key, which onCreate and onViewCreated read back.
     */
    public override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("parameters", parameters)
    }

    /**
     * Re-resolves the listener from the parent fragment and, if saved state holds a map, replaces
     * the current map with it.
     */
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mListener = parentFragment as? ParamsListener
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("parameters")) {
                parameters = savedInstanceState.getSerializable("parameters") as HashMap<String, String>
            }
        }
    }

    /**
     * Inner class to handle people's age lower limit selection
     */
    private inner class AgeToListener : AdapterView.OnItemSelectedListener {

        /**
         * Attached to the age-from spinner, where position p means age p and position 0 means no
         * lower bound. It returns early when the pair (age_to or maxAge, new lower bound) equals
         * the last applied pair, so a callback for a selection the code itself set does nothing.
         * Otherwise it stores age_from and rebuilds the age-to list, which starts at the new lower
         * bound. Example: position 20 with age_to unset stores age_from 20, and the age-to list
         * then runs from 20 to 99.
         */
        override fun onItemSelected(parent: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
            var ageTo = 0
            var ageFrom = 0
            // age_to is read only for the comparison with the stored state; this spinner never
            // changes it.
            val to = parameters["age_to"]
            if (to!= null) {
                ageTo = to.toInt()
            } else {
                ageTo = maxAge
            }
            if (position == 0) {
                if (ageTo == mCurrentAgeTo && minAge == mCurrentAgeFrom) {
                    return
                } else {
                    ageFrom = minAge
                }
                // Position 0 drops the key so the search has no lower bound, while the state
                // records minAge.
                parameters.remove("age_from")

            } else {
                if (ageTo == mCurrentAgeTo && position == mCurrentAgeFrom) {
                    return
                } else {
                    parameters["age_from"] = position.toString()
                    ageFrom = position
                }
            }

            // The applied pair is recorded so a repeated callback for the same pair returns early.
            mCurrentAgeFrom = ageFrom
            mCurrentAgeTo = ageTo

            // Both listeners are saved and detached while the other list is rebuilt, then put
            // back, so the rebuild cannot re-enter these handlers.
            val ageFromListener = mAgeFromSpinner?.onItemSelectedListener
            val ageToSelectedListener = mAgeToSpinner?.onItemSelectedListener

            mAgeFromSpinner?.onItemSelectedListener = null
            mAgeToSpinner?.onItemSelectedListener = null

            // Without a context the rebuild is skipped, but the state above is still updated.
            context?.let { populateAgeBeforeSpinner(it) }

            mAgeFromSpinner?.onItemSelectedListener = ageFromListener
            mAgeToSpinner?.onItemSelectedListener = ageToSelectedListener
        }


        override fun onNothingSelected(parent: AdapterView<*>) {

        }
    }

    /**
     * Inner class to handle people's age upper limit selection
     */
    private inner class AgeFromListener : AdapterView.OnItemSelectedListener {

        /**
         * Attached to the age-to spinner. Position 0 means no upper bound. Otherwise age_to is
         * ageFrom + position - 1, so ageFrom 20 at position 10 gives 29.
         */
        override fun onItemSelected(parent: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
            var ageTo = 0
            var ageFrom = 0
            // The lower bound used in the arithmetic is age_from, or minAge when unset, matching
            // the first age shown in the age-to list.
            val from = parameters["age_from"]
            if (from!= null) {
                ageFrom = from.toInt()
            } else {
                ageFrom = minAge
            }
            if (position == 0) {
                // Position 0 counts as maxAge for the early-return check and removes age_to.
                if (maxAge == mCurrentAgeTo && ageFrom == mCurrentAgeFrom) {
                    return
                } else {
                    ageTo = maxAge
                }
                parameters.remove("age_to")

            } else {
                ageTo = ageFrom + position - 1
                if (ageTo == mCurrentAgeTo && ageFrom == mCurrentAgeFrom) {
                    return
                } else {
                    parameters["age_to"] = ageTo.toString()
                }
            }

            mCurrentAgeFrom = ageFrom
            mCurrentAgeTo = ageTo

            // Rebuilds the age-from list, whose length is age_to + 1, with listeners detached.
            val ageFromListener = mAgeFromSpinner?.onItemSelectedListener
            val ageToSelectedListener = mAgeToSpinner?.onItemSelectedListener

            mAgeFromSpinner?.onItemSelectedListener = null
            mAgeToSpinner?.onItemSelectedListener = null

            // The rebuild keeps the current age_from selected; age_to 29 gives a list of 30
            // entries, the last showing 29.
            context?.let { populateAgeFromSpinner(it) }

            mAgeFromSpinner?.onItemSelectedListener = ageFromListener
            mAgeToSpinner?.onItemSelectedListener = ageToSelectedListener
        }


        override fun onNothingSelected(parent: AdapterView<*>) {

        }
    }

    /**
     * Inner class to handle user's maritial status selection
     */
    private inner class StatusListener : AdapterView.OnItemSelectedListener {

        /**
         * Position 0 is the unfiltered choice and removes status; any other position is stored as
         * its index, so the status code is the position in whichever status list is showing. It
         * notifies the parent directly and leaves the clear button as it is.
         */
        override fun onItemSelected(parent: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
            if (position == 0) {
                parameters.remove("status")
            } else {
                parameters["status"] = position.toString()
            }

            mListener?.onParamsInserted(1, parameters)
        }

        override fun onNothingSelected(parent: AdapterView<*>) {

        }
    }

    /** Bottom sheet dialog state handler */
    private val mSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        // A sheet swiped fully down reaches STATE_HIDDEN, and dismissing then removes the
        // fragment; other states need no action.
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            when (newState) {
                BottomSheetBehavior.STATE_HIDDEN -> dismiss()
                else -> {
                }
            }
        }


        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    /**
     * Builds the whole UI each time the dialog is set up. The map is taken from the arguments only
     * on the first load, and all views are then filled from the map through refreshFields.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        mListener = parentFragment as? ParamsListener

        val params = arguments
        if (params!= null) {
            if (!parametersLoaded && params.containsKey("parameters")) {
                parameters = params.getSerializable("parameters") as HashMap<String, String>
                parametersLoaded = true
            }
        }

        // The layout is inflated without a parent and set as the dialog content, which places it
        // inside the bottom sheet container.
        val contentView = View.inflate(context, R.layout.dialog_filter_people, null)
        dialog.setContentView(contentView)

        // The content's parent is the sheet container inside a CoordinatorLayout, and its layout
        // params carry the BottomSheetBehavior; the casts rely on that structure.
        val sheetParams = (contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams
        val behavior = sheetParams.behavior

        if (behavior is BottomSheetBehavior<*>) {
            behavior.addBottomSheetCallback(mSheetCallback)
            // change the state of the bottom sheet
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        // The expanded state is requested again once the dialog is shown, so the sheet opens
        // fully.
        dialog.setOnShowListener { _ ->
            if (behavior is BottomSheetBehavior<*>) {
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // @MARK: UI elements
        mStatusSpinner = dialog.findViewById<View>(R.id.spinner_marital_status) as Spinner
        // spinner_age_before is the upper-bound (age-to) spinner.
        mAgeFromSpinner = dialog.findViewById<View>(R.id.spinner_age_from) as Spinner
        mAgeToSpinner = dialog.findViewById<View>(R.id.spinner_age_before) as Spinner

        mGenderAnyButton = dialog.findViewById<View>(R.id.buttonGenderAny) as Button?
        mMaleButton = dialog.findViewById<View>(R.id.buttonMale) as Button?
        mFemaleButton = dialog.findViewById<View>(R.id.buttonFemale) as Button?
        val okButton = dialog.findViewById<View>(R.id.button_ok) as Button

        mCountryEdit = dialog.findViewById<View>(R.id.edittext_country) as EditText?
        mCityEdit = dialog.findViewById<View>(R.id.edittext_city) as EditText?

        mClearButtong = dialog.findViewById<View>(R.id.button_clear) as Button?
        mClearCityIcon = dialog.findViewById<View>(R.id.clear_city) as ImageView?
        mClearCountryIcon = dialog.findViewById<View>(R.id.clear_country) as ImageView?

        val maleStatus = context?.resources?.getStringArray(R.array.male_status) ?: arrayOf()
        // Both status lists are empty when there is no context; the male list serves whenever sex
        // is unset.
        val femaleStatus = context?.resources?.getStringArray(R.array.female_status) ?: arrayOf()

        // Bounds from the map, or minAge and maxAge when unset, seed the age state so the first
        // selection callbacks from the initial fill return early.
        val ageFrom: Int
        val age_from = parameters["age_from"]
        if (age_from.isNullOrEmpty()) {
            ageFrom = minAge
        } else {
            ageFrom = age_from.toInt()
        }
        val ageTo: Int
        val age_to = parameters["age_to"]
        if (age_to.isNullOrEmpty()) {
            ageTo = maxAge
        } else {
            ageTo = age_to.toInt()
        }

        mCurrentAgeFrom = ageFrom
        mCurrentAgeTo = ageTo

        // Status index from the map, 0 when unset, selected once the status adapter is set.
        val status: Int
        val status_text = parameters["status"]
        if (status_text.isNullOrEmpty()) {
            status = 0
        } else {
            status = status_text.toInt()
        }

        // Clearing a city or country removes its key, redraws the field and notifies the parent;
        // updateCountryField also drops city when no country resolves.
        mClearCityIcon?.setOnClickListener {
            parameters.remove("city")
            updateCityField()
            notifyParametersChanged()
        }

        mClearCountryIcon?.setOnClickListener {
            parameters.remove("country")
            updateCountryField()
            notifyParametersChanged()
        }

        val ctx = context

        if (ctx != null) {
            updateGenderButtons(ctx)

            // Any gender removes sex and switches the status list back to the male list, keeping
            // the same status index.
            mGenderAnyButton?.setOnClickListener {
                parameters.remove("sex")
                notifyParametersChanged()
                updateGenderButtons(ctx)
                populateStatusSpinner()
                restoreStatusSelection()
            }
            // Each gender button swaps the status adapter before storing sex, then reselects the
            // saved status index, so a status keeps its position across the male and female lists.
            // Male is stored as 2 and female as 1.
            mMaleButton?.setOnClickListener {
                val statusAdapter = ArrayAdapter(ctx, R.layout.spinner_field_item, maleStatus)
                statusAdapter.setDropDownViewResource(R.layout.spinner_item)
                mStatusSpinner?.adapter = statusAdapter
                restoreStatusSelection()
                parameters["sex"] = "2"
                notifyParametersChanged()
                updateGenderButtons(ctx)
            }
            mFemaleButton?.setOnClickListener {
                val statusAdapter = ArrayAdapter(ctx, R.layout.spinner_field_item, femaleStatus)
                statusAdapter.setDropDownViewResource(R.layout.spinner_item)
                mStatusSpinner?.adapter = statusAdapter
                restoreStatusSelection()
                parameters["sex"] = "1"
                notifyParametersChanged()
                updateGenderButtons(ctx)
            }

            // The initial status list is the male one; refreshFields below replaces it with the
            // female list when sex is 1.
            val statusAdapter = ArrayAdapter(ctx, R.layout.spinner_field_item, maleStatus)
            statusAdapter.setDropDownViewResource(R.layout.spinner_item)
            mStatusSpinner?.adapter = statusAdapter
            mStatusSpinner?.setSelection(status)

            // Listeners are attached only after the adapters and selections are set.
            mStatusSpinner?.onItemSelectedListener = StatusListener()

            // The age-from list is filled first, since its length depends only on age_to, and then
            // the age-to list, whose start depends on age_from.
            populateAgeFromSpinner(ctx)
            mAgeFromSpinner?.onItemSelectedListener = AgeToListener()

            populateAgeBeforeSpinner(ctx)
            mAgeToSpinner?.onItemSelectedListener = AgeFromListener()
        }


        // OK sends the map through onParamsAdded, separate from the live onParamsInserted updates,
        // then closes the sheet.
        okButton.setOnClickListener {
            mListener?.onParamsAdded(1, parameters)
            this@PeopleFilterDialog.dismiss()
        }

        mCountryEdit?.setOnClickListener { this.showCityDialog() }
        mCountryEdit?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    this@PeopleFilterDialog.showCityDialog()
                }
            }
        }

        // The city field starts disabled; updateCountryField or a country selection enables it.
        mCityEdit?.isEnabled = false
        mCityEdit?.setOnClickListener { this.showCountryDialog() }
        mCityEdit?.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    this@PeopleFilterDialog.showCountryDialog()
                }
            }
        }

        // The initial pass sets the clear button's visibility and fills every field from the map,
        // including the age lists and status.
        updateClearButton()
        refreshFields(context)

        // Clear empties the map, notifies the parent and redraws all fields, which returns the age
        // spinners to index 0.
        mClearButtong?.setOnClickListener {
            parameters.clear()
            mListener?.onParamsInserted(1, parameters)
            updateClearButton()
            refreshFields(context)
        }
    }

    /**
     * Used after most edits: sends the live map to the parent and updates the clear button. The
     * age rebuilds call it too, so filling the spinners also notifies the parent.
     */
    private fun notifyParametersChanged() {
        mListener?.onParamsInserted(1, parameters)
        updateClearButton()
    }

    /**
     * Chooses the female list only for sex 1; unset or any other value gets the male list. The
     * selection is not restored here, so callers follow with restoreStatusSelection.
     */
    private fun populateStatusSpinner() {
        val sex = if (parameters["sex"] != null) parameters["sex"]!!.toInt() else null
        val maleStatus = context?.resources?.getStringArray(R.array.male_status) ?: arrayOf()
        val femaleStatus = context?.resources?.getStringArray(R.array.female_status) ?: arrayOf()

        if (context != null) {
            val statusAdapter = if (sex == 1) {
                ArrayAdapter(context!!, R.layout.spinner_field_item, femaleStatus)
            } else {
                ArrayAdapter(context!!, R.layout.spinner_field_item, maleStatus)
            }
            statusAdapter.setDropDownViewResource(R.layout.spinner_item)
            mStatusSpinner?.adapter = statusAdapter
        }
    }

    /**
     * Shows the title of the stored city if CityCache finds it. An unknown id and no city both
     * leave the field empty with its hint, and an unknown id stays in the map.
     */
    private fun updateCityField() {
        val cityId = if (parameters["city"] != null) Integer.parseInt(parameters["city"]) else null
        if (cityId != null) {
            val city = CityCache.findCityById(cityId)
            if (city != null) {
                mCityEdit?.setText(city.title)
                return
            }
        }
        mCityEdit?.setText("")
        mCityEdit?.hint = getString(R.string.city)
    }

    /**
     * When the stored country resolves in CountryCache, it shows the country, enables the city
     * field and then resolves the city. Otherwise it blanks the country field, removes city from
     * the map and disables the city field, leaving the country key as it is.
     */
    private fun updateCountryField() {
        val countryId = if (parameters["country"] != null) parameters["country"]!!.toInt() else null
        if (countryId != null) {
            val country = CountryCache.findCountryById(countryId)
            if (country != null) {
                mCountryEdit?.setText(country.title)
                mCityEdit?.isEnabled = true
                updateCityField()
                return
            }
        }
        mCountryEdit?.setText("")
        mCountryEdit?.hint = getString(R.string.country)
        parameters.remove("city")
        mCityEdit?.isEnabled = false
        mCityEdit?.setText("")
        mCityEdit?.hint = getString(R.string.city)
    }

    /**
     * Selects the stored status index, or 0 when none is stored.
     */
    private fun restoreStatusSelection() {
        mStatusSpinner?.setSelection(if (parameters["status"] != null) parameters["status"]!!.toInt() else 0)
    }

    /**
     * Colours the three buttons; a sex value other than empty, 1 or 2 matches no branch and leaves
     * the colours unchanged.
     */
    private fun updateGenderButtons(context: Context) {
        // user's sex
        val sex = if (parameters["sex"].isNullOrEmpty()) null else parameters["sex"]!!.toInt()
        when (sex) {

            null -> {
                mGenderAnyButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                mFemaleButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
                mMaleButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
            }
            1 -> { // female
                mGenderAnyButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
                mFemaleButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                mMaleButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
            }
            2 -> { // male
                mGenderAnyButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
                mFemaleButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
                mMaleButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
            }
        }
    }

    /**
     * Entry 0 is the bare "from" label, and entry i > 0 shows age minAge + i - 1. The list has
     * age_to + 1 entries, or 99 when unset. For example, age_to 30 gives entries up to age 30, so
     * the lower bound never exceeds the upper. The selected index is age_from, or 0 when unset.
     */
    private fun populateAgeFromSpinner(context: Context) {
        val ageFrom: Int
        if (parameters["age_from"] == null || parameters["age_from"]!!.isEmpty()) {
            ageFrom = 0
        } else {
            ageFrom = Integer.parseInt(parameters["age_from"])
        }

        // An unset age_to gives maxAge entries, the last showing 98; a set age_to gives age_to + 1
        // entries.
        val entryCount: Int
        if (parameters["age_to"] == null || parameters["age_to"]!!.isEmpty()) {
            entryCount = maxAge
        } else {
            entryCount = Integer.parseInt(parameters["age_to"]) + 1
        }

        val search_from = context.resources.getString(R.string.search_from)

        val ageFromList = arrayOfNulls<String>(entryCount)
        for (i in 0 until entryCount) {
            ageFromList[i] = i.let { if (it > 0) search_from.lowercase(Locale.getDefault()) + " " + (minAge + it - 1) else search_from }
        }


        val ageFromAdapter = ArrayAdapter(context, R.layout.spinner_field_item, ageFromList)
        ageFromAdapter.setDropDownViewResource(R.layout.spinner_item)
        // Listeners are detached so setting the adapter and selection does not call the age
        // listeners, which would rebuild the lists again.
        val ageFromListener = mAgeFromSpinner?.onItemSelectedListener
        val ageToListener = mAgeToSpinner?.onItemSelectedListener

        mAgeFromSpinner?.onItemSelectedListener = null
        mAgeToSpinner?.onItemSelectedListener = null

        mAgeFromSpinner?.adapter = ageFromAdapter
        mAgeFromSpinner?.setSelection(ageFrom)
        // Each rebuild also notifies the parent with the current map.
        notifyParametersChanged()

        mAgeFromSpinner?.onItemSelectedListener = ageFromListener
        mAgeToSpinner?.onItemSelectedListener = ageToListener
    }

    /**
     * Fills the age-to spinner with entries starting at age_from, or minAge when unset. Entry 0 is
     * the bare before label and entry i shows startAge + i - 1, up to maxAge, so startAge 20 gives
     * 81 entries, the last showing 99.
     */
    private fun populateAgeBeforeSpinner(context: Context) {
        val upperAge: Int
        val age_from = parameters["age_from"]
        val age_to = parameters["age_to"]
        if (age_to.isNullOrEmpty()) {
            // When age_to is unset, upperAge 0 makes the selection 0, the no-bound entry.
            upperAge = 0
        } else {
            upperAge = Integer.parseInt(age_to)
        }

        val startAge: Int
        if (age_from.isNullOrEmpty()) {
            startAge = minAge
        } else {
            startAge = Integer.parseInt(age_from)
        }
        // the selection offset is the list start minus one, or 0 when no upper age is set
        val selectedAgeFrom = if (age_to.isNullOrEmpty()) 0 else startAge - 1

        val search_before = context.resources.getString(R.string.search_before)


        // maxAge - startAge + 2 entries, so that index maxAge - startAge + 1 shows maxAge; the
        // list is filled from the top down.
        val ageToList = arrayOfNulls<String>(maxAge - startAge + 2)
        for (i in maxAge - startAge + 1 downTo 0) {
            ageToList[i] = i.let { if (it > 0) search_before.lowercase(Locale.getDefault()) + " " + (it + startAge - 1) else search_before }
        }

        val ageBeforeAdapter = ArrayAdapter(context, R.layout.spinner_field_item, ageToList)
        ageBeforeAdapter.setDropDownViewResource(R.layout.spinner_item)

        val ageFromListener = mAgeFromSpinner?.onItemSelectedListener
        val ageToListener = mAgeToSpinner?.onItemSelectedListener

        mAgeFromSpinner?.onItemSelectedListener = null
        mAgeToSpinner?.onItemSelectedListener = null

        mAgeToSpinner?.adapter = ageBeforeAdapter
        // With age_from set, the selection is age_to minus age_from plus one, so age_to 30 and
        // age_from 20 select index 11. Without age_from it is age_to itself, and without age_to 0.
        mAgeToSpinner?.setSelection(upperAge - selectedAgeFrom)
        notifyParametersChanged()

        mAgeFromSpinner?.onItemSelectedListener = ageFromListener
        mAgeToSpinner?.onItemSelectedListener = ageToListener
    }

    /**
     * Hidden when the map is empty, since there is nothing to clear.
     */
    private fun updateClearButton() {
        if (parameters.size == 0) {
            mClearButtong?.visibility = View.GONE
        } else {
            mClearButtong?.visibility = View.VISIBLE
        }
    }

    /**
     * Redraws every field from the map in dependency order: gender colours, country then city,
     * status list then its selection, and the age-from list then the age-to list that starts at
     * age_from. Does nothing without a context.
     */
    private fun refreshFields(context: Context?) {
        if (context != null) {
            updateGenderButtons(context)

            updateCountryField()
            populateStatusSpinner()
            restoreStatusSelection()
            populateAgeFromSpinner(context)
            populateAgeBeforeSpinner(context)
        }
    }

    /**
     * Shows this fragment with the stored manager under its current tag; without a manager nothing
     * happens.
     */
    fun showDialog() {
        val fragmentManager = mFragmentManager
        if (fragmentManager != null) {
            this.show(fragmentManager, tag)
        }
    }

    /**
     * Takes the parent fragment manager for later pickers, and the parent fragment as listener
     * when it implements ParamsListener; otherwise the listener is null and updates go nowhere.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mFragmentManager = parentFragmentManager
        mListener = parentFragment as? ParamsListener
    }

    /**
     * Restores the map before setupDialog runs and marks it loaded, so recreation keeps the edits
     * instead of re-reading the arguments.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mListener = parentFragment as? ParamsListener
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("parameters")) {
                parameters = savedInstanceState.getSerializable("parameters") as HashMap<String, String>
                parametersLoaded = true
            }
        }

        retainInstance = true
    }

    /**
     * A picked city is added to CityCache so updateCityField can resolve its id later, then stored
     * and shown; null clears the city.
     */
    override fun onCitySelected(city: City?) {
        if (city != null) {
            CityCache.cities.add(city)
            parameters["city"] = city.id.toString()
            mCityEdit?.setText(city.title)
        } else {
            parameters.remove("city")
            mCityEdit?.setText("")
            mCityEdit?.hint = getString(R.string.city)
        }
        notifyParametersChanged()
    }

    /**
     * A picked country is added to CountryCache.priorityCountries, then stored and shown, and the
     * city field is enabled; null clears the country and disables the city field. In both cases
     * the city is removed, so no city is kept across a country change.
     */
    override fun onCountrySelected(country: Country?) {
        if (country != null) {
            CountryCache.priorityCountries.add(country)
            parameters["country"] = country.id.toString()
            mCountryEdit?.setText(country.title)
            mCityEdit?.isEnabled = true
        } else {
            parameters.remove("country")
            mCountryEdit?.setText("")
            mCountryEdit?.hint = getString(R.string.country)
            mCityEdit?.isEnabled = false
        }
        parameters.remove("city")
        mCityEdit?.setText("")
        mCityEdit?.hint = getString(R.string.city)
        notifyParametersChanged()
    }

    companion object {

        /**
         * Stores the manager for showDialog and the bundle as arguments; on first load,
         * setupDialog reads a serialized map under the parameters key from that bundle.
         */
        fun newInstance(fm: FragmentManager, params: Bundle): PeopleFilterDialog {
            val dialog = PeopleFilterDialog()
            dialog.setFragmentManager(fm)
            dialog.arguments = params
            return dialog
        }
    }
}
