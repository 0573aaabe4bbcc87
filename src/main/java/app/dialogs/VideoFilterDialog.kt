/*
 * Shows a bottom-sheet dialog for picking video search options and keeps them in one string map,
 * `parameters`, which is pushed to the parent fragment after every change. The map holds a
 * comma-joined "filters" list plus "adult", "hd" and "sort" entries. Each checkbox and the sort
 * spinner edits the map, then calls publishParameters, which notifies the listener and refreshes
 * the clear button. `setupDialog` loads the map from the arguments unless saved state already
 * supplied it, wires the controls, then sets the controls to match the map. Callers build the
 * dialog with `newInstance` and open it with `showDialog`, which needs the stored manager.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import com.alsarex.kontakt.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import ui.callback.ParamsListener

class VideoFilterDialog : BottomSheetDialogFragment() {

    companion object Factory {

        /**
         * The bundle is used as the fragment arguments; `setupDialog` reads its "parameters" entry
         * as a HashMap<String, String>.
         */
        fun newInstance(manager: FragmentManager, bundle: Bundle): VideoFilterDialog {
            val videoFilterDialog = VideoFilterDialog()
            videoFilterDialog.setFragmentManager(manager)
            videoFilterDialog.setArguments(bundle)
            return videoFilterDialog
        }
    }

    /**
     * Single source of truth for the chosen options; the controls are repainted from it and the
     * listener receives this same map instance.
     */
    private var parameters = hashMapOf<String, String>()
    /**
     * Set only once the map comes from saved state or arguments, so the arguments never overwrite
     * a restored map.
     */
    private var parametersLoaded = false
    /**
     * Re-resolved in several lifecycle callbacks; it stays null when the parent fragment does not
     * implement ParamsListener, and then changes are kept only locally.
     */
    private var filterListener: ParamsListener? = null
    private var fragmentManager: FragmentManager? = null

    private var sortSpinner: Spinner? = null
    private var clearButton: Button? = null
    private var youtubeCheckBox: CheckBox? = null
    private var vimeoCheckBox: CheckBox? = null
    private var shortCheckBox: CheckBox? = null
    private var longCheckBox: CheckBox? = null
    private var mp4CheckBox: CheckBox? = null

    private var safeSearchCheckBox: CheckBox? = null
    private var hdCheckBox: CheckBox? = null

    /**
     * Does nothing unless `setFragmentManager` (or `newInstance`) supplied a manager first.
     */
    fun showDialog() {
        if (fragmentManager != null) show(fragmentManager!!, tag)
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        filterListener = parentFragment as? ParamsListener

        // restore parameters
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("parameters"))
                // Replaces the map with the saved one; the key is written by onSaveInstanceState
                // below.
                parameters = savedInstanceState.getSerializable("parameters") as HashMap<String, String>
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the whole map, including unconfirmed changes, so a recreated dialog shows the same
        // selections.
        outState.putSerializable("parameters", parameters)
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        // restore parameters
        filterListener = parentFragment as? ParamsListener

        // Parameters passed in the arguments are taken once, unless saved state restored them.
        if (arguments != null) {
            // Skipped once parametersLoaded is true, e.g. after onCreate restored a saved map.
            if (!parametersLoaded && arguments!!.containsKey("parameters")) {
                parameters = arguments!!.getSerializable("parameters") as HashMap<String, String>
                parametersLoaded = true
            }
        }

        // call the content view
        val view = View.inflate(getContext(), R.layout.dialog_filter_videos, null)
        dialog.setContentView(view)

        // BottomSheetBehavior
        val parent = view.parent as View
        // The inflated view's parent is cast to a coordinator child to reach its behavior; any
        // other parent type throws here.
        val params = parent.layoutParams as CoordinatorLayout.LayoutParams
        val behavior = params.behavior
        if (behavior != null && behavior is BottomSheetBehavior<*>) {
            behavior.addBottomSheetCallback(sheetCallback)
            // Expands the sheet immediately, and expandSheet repeats this when the dialog is
            // shown.
            behavior.setState(3)
        }
        dialog.setOnShowListener { di -> expandSheet(behavior, di) }

        // resolve The Views
        val buttonOk = dialog.findViewById<Button>(R.id.button_ok)
        // Hard cast: a layout without this spinner id throws, while the checkboxes below may be
        // absent and stay null.
        sortSpinner = dialog.findViewById<View>(R.id.spinner_sort) as Spinner
        hdCheckBox = dialog.findViewById<CheckBox>(R.id.checkbox_hd)
        safeSearchCheckBox = dialog.findViewById<CheckBox>(R.id.checkbox_safe_search)
        mp4CheckBox = dialog.findViewById<CheckBox>(R.id.checkbox_mp4)
        youtubeCheckBox = dialog.findViewById<CheckBox>(R.id.checkbox_youtube)
        vimeoCheckBox = dialog.findViewById<CheckBox>(R.id.checkbox_vimeo)
        shortCheckBox = dialog.findViewById<CheckBox>(R.id.checkbox_short)
        longCheckBox = dialog.findViewById<CheckBox>(R.id.checkbox_long)
        clearButton = dialog.findViewById<Button>(R.id.button_clear)

        // mp4 selected
        mp4CheckBox?.setOnCheckedChangeListener { _, isChecked ->
            val current = parameters["filters"] ?: ""
            // Checking adds the token to the comma list; unchecking removes it and drops the
            // "filters" key once the list is empty, so an empty string is never stored. For
            // example, unchecking mp4 with "mp4" stored removes the key.
            if (isChecked) {
                parameters["filters"] = addFilter("mp4", current)
            } else {
                val next = removeFilter("mp4", current)
                if (TextUtils.isEmpty(next)) parameters.remove("filters") else parameters["filters"] = next
            }
            publishParameters()
        }

        // youtube selected
        youtubeCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            val current = parameters["filters"] ?: ""
            if (isChecked) {
                parameters["filters"] = addFilter("youtube", current)
            } else {
                val next = removeFilter("youtube", current)
                if (TextUtils.isEmpty(next)) parameters.remove("filters") else parameters["filters"] = next
            }
            publishParameters()
        }

        // vimeo selected
        vimeoCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            val current = parameters["filters"] ?: ""
            if (isChecked) {
                parameters["filters"] = addFilter("vimeo", current)
            } else {
                val next = removeFilter("vimeo", current)
                if (TextUtils.isEmpty(next)) parameters.remove("filters") else parameters["filters"] = next
            }
            publishParameters()
        }

        // long selected
        longCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            val current = parameters["filters"] ?: ""
            if (isChecked) {
                parameters["filters"] = addFilter("long", current)
            } else {
                val next = removeFilter("long", current)
                if (TextUtils.isEmpty(next)) parameters.remove("filters") else parameters["filters"] = next
            }
            publishParameters()
        }

        // short selected
        shortCheckBox?.setOnCheckedChangeListener { _, isChecked ->
            val current = parameters["filters"] ?: ""
            if (isChecked) {
                parameters["filters"] = addFilter("short", current)
            } else {
                val next = removeFilter("short", current)
                if (TextUtils.isEmpty(next)) parameters.remove("filters") else parameters["filters"] = next
            }
            publishParameters()
        }

        // safe search selected
        safeSearchCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                // Presence of "1" marks the option on; unchecking removes the key instead of
                // storing "0", so getActiveFilterCount counts it only while it is on.
                parameters["adult"] = "1"
            } else {
                parameters.remove("adult")
            }
            publishParameters()
        }

        // hd selected
        hdCheckBox?.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                parameters["hd"] = "1"
            } else {
                parameters.remove("hd")
            }
            publishParameters()
        }

        // button ok clicked
        buttonOk.setOnClickListener {
            // Confirms with onParamsAdded, whereas each edit above reports through
            // onParamsInserted in publishParameters.
            filterListener?.onParamsAdded(5, parameters)
            dismiss()
        }

        // create adapter for sort spinner
        val sortArray: Array<String?> = getContext()?.resources?.getStringArray(R.array.search_sort_videos) ?: arrayOfNulls<String>(0)
        if (getContext() != null) {
            val sortAdapter = ArrayAdapter<String>(getContext()!!, R.layout.spinner_field_item, sortArray)
            sortAdapter.setDropDownViewResource(R.layout.spinner_item)
            sortSpinner?.adapter = sortAdapter
            // The saved position is applied before the listener is attached.
            restoreSort()
            sortSpinner?.onItemSelectedListener = sortListener
        }
        updateClearButton()
        // Calling setChecked(true) here fires the checkbox listeners, which rewrite the same
        // values and republish; addFilter ignores tokens already present.
        restoreControls(getContext())
        clearButton?.setOnClickListener {
            // The map is emptied first, so the restore below unchecks every box and resets the
            // spinner to position 0.
            parameters.clear()
            publishParameters()
            updateClearButton()
            restoreControls(getContext())
        }
    }

    // keep selection of sort spinner
    private val sortListener = object : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Only positions 0 to 2 are stored. Any other position leaves "sort" unchanged but
            // still republishes.
            if (position >=0 && position < 3) parameters.put("sort", position.toString())
            publishParameters()
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    // make "peeking" dialog full-screen
    private fun expandSheet(parent: CoordinatorLayout.Behavior<*>?, di: DialogInterface) {
        // Does nothing when the sheet has no BottomSheetBehavior.
        if (parent != null) {
            if (parent is BottomSheetBehavior<*>) {
                parent.setState(3)
            }

        }
    }

    // dismiss the dialog once the sheet is hidden
    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            if (newState == 5) {
                this@VideoFilterDialog.dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        filterListener = parentFragment as? ParamsListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onCreate also marks the map as loaded, unlike the restore in onViewCreated.
        filterListener = parentFragment as? ParamsListener

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("parameters")) {
                parameters = savedInstanceState.getSerializable("parameters") as HashMap<String, String>
                parametersLoaded = true
            }
        }
    }

    fun setFragmentManager(manager: FragmentManager) {
        fragmentManager = manager
    }

    private fun addFilter(filter: String, filters: String?): String {
        // Empty or null input yields just the token; otherwise addFilter("mp4", "youtube") returns
        // "youtube,mp4", and a token that is already listed is not added again.
        if (TextUtils.isEmpty(filters)) return filter
        val list: MutableList<String> = filters!!.split(",").toMutableList()
        if (!list.contains(filter)) list.add(filter)
        return list.joinToString(separator = ",")
    }

    private fun removeFilter(filter: String, filters: String?): String {
        if (TextUtils.isEmpty(filters)) return ""
        // Removes every copy of the token; removeFilter("mp4", "youtube,mp4") gives "youtube", and
        // removing the last token gives "".
        val list = filters!!.split(",").filter { it != filter }
        return list.joinToString(separator = ",")
    }

    private fun publishParameters() {
        // Sends the live map, so the listener sees later edits unless it copies it.
        filterListener?.onParamsInserted(5, parameters)
        updateClearButton()
    }

    private fun restoreFilterChecks() {
        // Unchecks all filter boxes, then rechecks those whose tokens appear in the stored list;
        // unknown tokens are ignored.
        mp4CheckBox?.setChecked(false)
        youtubeCheckBox?.setChecked(false)
        vimeoCheckBox?.setChecked(false)
        longCheckBox?.setChecked(false)
        shortCheckBox?.setChecked(false)

        val filters = parameters["filters"]
        if (filters != null) {
            for (filter in filters.split(",")) {
                when (filter) {
                    "youtube" -> youtubeCheckBox?.setChecked(true)
                    "mp4" -> mp4CheckBox?.setChecked(true)
                    "long" -> longCheckBox?.setChecked(true)
                    "short" -> shortCheckBox?.setChecked(true)
                    "vimeo" -> vimeoCheckBox?.setChecked(true)
                }
            }
        }
    }

    private fun restoreSafeSearch() {
        // Parses the stored text, so the box is checked only when the value is exactly 1.
        val adult = parameters["adult"]?.toInt()
        safeSearchCheckBox?.setChecked(adult != null && adult == 1)
    }

    private fun restoreHd() {
        val hd = parameters["hd"]?.toInt()
        hdCheckBox?.setChecked(hd == 1)
    }

    private fun restoreSort() {
        val sort = parameters["sort"]?.toInt()
        // With no stored sort, the spinner goes to position 0.
        sortSpinner?.setSelection(sort ?: 0)
    }

    private fun restoreControls(context: Context?) {
        // A null context skips the whole restore, matching the guard around the spinner adapter.
        if (context == null) return
        restoreSort()
        restoreFilterChecks()
        restoreSafeSearch()
        restoreHd()
    }

    private fun updateClearButton() {
        // Shows the button only while getActiveFilterCount is positive.
        clearButton?.setVisibility(if (getActiveFilterCount() > 0) 0 else 8)
    }

    /**
     * Counts every map key, plus one per extra filter token, minus one when sort is 0. For
     * example, {filters: "mp4,youtube,long", hd: "1"} gives 2 + (3 − 1) = 4, and {sort: "0"} gives
     * 1 − 1 = 0.
     */
    fun getActiveFilterCount(): Int {
        var size = 0
        val rawFilters = parameters["filters"]
        if (rawFilters != null) {
            // The "filters" key is already counted once by parameters.size, so one token is
            // subtracted.
            size = rawFilters.split(",").size
            if (size > 0) {
                size--
            }
        }
        val sort = parameters["sort"]?.toInt()
        // The default sort position is not counted as an active choice.
        if (sort != null && sort == 0) {
            size--
        }
        return parameters.size + size
    }
}
