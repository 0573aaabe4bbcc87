/*
 * Lets the user edit their own profile and sends only the changed fields through VkAccountApi.
 * onCreateView binds the views, then onViewCreated wires the listeners, sets up the spinners and
 * the relation list, and calls loadProfile. The loaded profile is kept in response and is the
 * baseline for every comparison. Spinners, gender buttons, pickers and clear icons write changes
 * into params as they happen. Text fields are compared only when the user saves, through
 * confirmSave, collectChanges and saveChanges. A successful save reloads the profile, which clears
 * params and refills the form.
 */
package app.settings

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.adapter.StickyHeaderAdapter
import app.data.CityCache
import app.data.CountryCache
import app.dialogs.CityPickerDialog
import app.dialogs.CountryPickerDialog
import dialogs.DialogHelper
import app.kontakt.extensions.findUserById
import app.kontakt.extensions.getToolbarColor
import progress.LoadingDialog
import app.vk.api.VKUsers
import app.vk.api.VkAccountApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SelectUserActivity
import com.alsarex.kontakt.adapter.GlideRecyclerAdapter
import com.alsarex.kontakt.model.City
import com.alsarex.kontakt.model.Country
import com.alsarex.kontakt.model.NameRequest
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.ToolbarUserView
import com.alsarex.kontakt.vk.api.model.VKApiProfileInfoResponse
import com.alsarex.kontakt.vk.api.model.VKApiSaveProfileInfoResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap

class ProfileEditFragment : Fragment(), CountryPickerDialog.OnCountrySelectedListener, CityPickerDialog.OnCitySelectedListener {

    private lateinit var toolbar: ToolbarUserView
    private lateinit  var spinnerMarital : Spinner
    private lateinit var spinnerBirthdate : Spinner
    private lateinit var buttonMale : Button
    private lateinit var buttonFemale : Button
    private lateinit var buttonChoosePartner : Button
    private lateinit var editTextCountry : EditText
    private lateinit var editTextCity : EditText
    private lateinit var clearCountry : ImageView
    private lateinit var clearCity : ImageView
    private lateinit var editTextFirstName : EditText
    private lateinit var editTextLastName : EditText
    private lateinit var editTextMaidenName : EditText
    private lateinit var textMaidenName : TextView
    private lateinit var editTextScreenName : EditText
    private lateinit var editTextHomeTown : EditText
    private lateinit var editTextPhone : EditText
    private lateinit var editTextStatus : EditText
    private lateinit var clearButton : Button
    private lateinit var editTextBDate : EditText
    private lateinit var nameRequestLayoutView : LinearLayoutCompat
    private lateinit var nameRequestNameLayoutView : LinearLayoutCompat
    private lateinit var nameRequestLastNameLayoutView : LinearLayoutCompat
    private lateinit var nameRequestNameView : TextView
    private lateinit var nameRequestLastNameView : TextView
    private lateinit var nameRequestStatusView : TextView
    private lateinit var cancelNameRequestButton : Button
    /**
     * The list shows the chosen or indicated partner and incoming relation requests, each group
     * under a sticky header item.
     */
    lateinit var requestsRecyclerView: RecyclerView
    private lateinit var saveButton: Button
    /**
     * The adapter is created in onViewCreated and is null before that, which is why every access
     * to its items goes through a safe call.
     */
    private var adapter: StickyHeaderAdapter? = null
    private var layoutManager: RecyclerView.LayoutManager? = null

    /**
     * The user comes from the fragment arguments or, failing that, APIManager.getCurrentUser(). It
     * drives the toolbar and the sex filter in openPartnerPicker, not the form fields.
     */
    private var user: User? = null
    /**
     * This is null until the first successful loadProfile. While it is null, comparisons against
     * it treat every value as changed, and the spinner listeners always record their selection.
     */
    private var response: VKApiProfileInfoResponse? = null
    /**
     * This is set from the result of the last save. The cancel button prefers its id over the name
     * request that came with the loaded profile.
     */
    private var nameRequest: NameRequest? = null
    var relationRequests: List<User>? = null
    /**
     * This is set from SelectUserActivity's result. Whenever it is non-null, collectChanges
     * records its id under relation_partner_id.
     */
    private var relationPartner: User? = null

    /**
     * This holds only the fields that differ from the loaded profile, keyed by API parameter name.
     * Numeric values are always written from Int.toString(). An empty string under country_id or
     * city_id marks a loaded value being cleared, and saveChanges turns it into 0. The map's
     * size drives the clear button and the choice of dialog in confirmSave.
     */
    private val params: MutableMap<String, String> = HashMap()

    /**
     * Spinner positions are used directly as relation codes. With a loaded relation of 1, picking
     * position 3 records "3", and picking 1 again removes the key, so only real differences stay
     * in params.
     */
    private val maritalListener: android.widget.AdapterView.OnItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: android.widget.AdapterView<*>?, view: android.view.View?, i: Int, l: Long) {
            if (response != null && i == response!!.relation) {
                params.remove("relation")
            } else {
                params["relation"] = i.toString()
            }
            // A partner can only be chosen for relation states that involve another person
            when (i) {
                2, 3, 4, 6, 7, 8 -> {
                    buttonChoosePartner.visibility = android.view.View.VISIBLE
                }
                else -> {
                    // Choosing a state without a partner forgets the picked partner, so a later
                    // collectChanges does not record its id.
                    relationPartner = null
                    buttonChoosePartner.visibility = android.view.View.GONE
                }
            }
            // The list is rebuilt at once, so the partner entry disappears or stays in step with
            // the spinner.
            fillRelationListWithUser(relationPartner, response, relationRequests)
            refreshClearButton()
        }

        override fun onNothingSelected(adapterView: android.widget.AdapterView<*>) {

        }
    }

    /**
     * This follows the same rule as the marital listener. Position equal to the loaded
     * bDateVisibility removes the key, and any other position records it as text.
     */
    private val birthdateListener: android.widget.AdapterView.OnItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
        override fun onItemSelected(adapterView: android.widget.AdapterView<*>?, view: android.view.View?, i: Int, l: Long) {
            if (response != null && i == response!!.bDateVisibility) {
                params.remove("bdate_visibility")
            } else {
                params["bdate_visibility"] = i.toString()
            }
            refreshClearButton()
        }

        override fun onNothingSelected(adapterView: android.widget.AdapterView<*>) {

        }
    }

    /**
     * Fetches the profile asynchronously. Its success handler is the only place that replaces
     * response, and it runs again after every successful save.
     */
    fun loadProfile() {
        VkAccountApi.getProfileInfo(object : VKApiCallback<VKApiProfileInfoResponse> {
            override fun success(result: VKApiProfileInfoResponse) {
                // Pending changes are dropped first, because the new result becomes the baseline
                // they are measured against.
                params.clear()
                response = result
                // The loaded country and city are added to the shared caches before fillFields
                // runs, because updateCountryField and updateCityField look titles up there.
                if (result.country != null) {
                    CountryCache.priorityCountries.add(result.country!!)
                }
                if (result.city != null) {
                    CityCache.cities.add(result.city!!)
                }
                fillFields(result)
                // Users are fetched only when there is something to list. Request ids and the
                // partner id go out in one batch call.
                if (result.relationRequests.size > 0 || result.relationPartner != null) {
                    val callback: VKApiCallback<List<User>> = UsersLoadCallback(this@ProfileEditFragment, result)
                    val users = ArrayList<Int>()
                    for (user in result.relationRequests) {
                        users.add(user.id)
                    }
                    if (result.relationPartner != null) {
                        users.add(result.relationPartner!!.id)
                    }
                    VKUsers.getByIdsAsync(users, callback = callback)
                }
            }

            // A failed load is only logged. The form keeps whatever it showed before, and response
            // stays unchanged.
            override fun fail(error: VKApiExecutionException) {
                val message = error.message ?: error.toString()
                Log.e("ProfileEditFragment", message)
            }
        })
    }

    /**
     * Compares the trimmed text fields with response and adds or overwrites entries in params. It
     * never removes a key, so entries stay until loadProfile succeeds or the clear button runs.
     */
    private fun collectChanges() {
        val editTextFirstName = this.editTextFirstName.text?.toString()?.trim()
        val editTextLastName = this.editTextLastName.text?.toString()?.trim()
        val editTextMaidenName = this.editTextMaidenName.text?.toString()?.trim()
        val editTextScreenName = this.editTextScreenName.text?.toString()?.trim()
        val editTextHomeTown = this.editTextHomeTown.text?.toString()?.trim()
        val editTextStatus = this.editTextStatus.text?.toString()?.trim()
        val editTextBDate = this.editTextBDate.text?.toString()?.trim()
        // First and last name are recorded as a pair. With Ann Lee loaded and Ann Ray typed, the
        // first name equals the loaded one, but the last name changed, so first_name "Ann" and
        // last_name "Ray" are both recorded.
        when {
            // An empty first name is never recorded, so the name cannot be blanked from here. The
            // same holds for the last name below.
            editTextFirstName.isNullOrEmpty() -> {

            }
            editTextFirstName == response?.firstName -> when {
                editTextLastName.isNullOrEmpty() || editTextLastName == response?.lastName -> {

                }
                else -> {
                    params["first_name"] = editTextFirstName
                }
            }
            else -> {
                params["first_name"] = editTextFirstName
            }
        }
        when {
            editTextLastName.isNullOrEmpty() -> {

            }
            editTextLastName == response?.lastName -> when {
                editTextFirstName.isNullOrEmpty() || editTextFirstName == response?.firstName -> {

                }
                else -> {
                    params["last_name"] = editTextLastName
                }
            }
            else -> {
                params["last_name"] = editTextLastName
            }
        }
        when {
            // A field emptied while the loaded value was non-empty is recorded as "", so the API
            // receives an explicit empty value. Any other difference from the loaded text records
            // the new text. Screen name, home town and status use the same pattern.
            editTextMaidenName.isNullOrEmpty() && !TextUtils.isEmpty(response?.maidenName) -> {
                params["maiden_name"] = editTextMaidenName ?: ""
            }
            editTextMaidenName != response?.maidenName -> {
                params["maiden_name"] = editTextMaidenName ?: ""
            }
        }
        when {
            editTextScreenName.isNullOrEmpty() && !TextUtils.isEmpty(response?.screenName) -> {
                params["screen_name"] = editTextScreenName ?: ""
            }
            editTextScreenName != response?.screenName -> {
                params["screen_name"] = editTextScreenName ?: ""
            }
        }
        when {
            editTextHomeTown.isNullOrEmpty() && !TextUtils.isEmpty(response?.homeTown) -> {
                params["home_town"] = editTextHomeTown ?: ""
            }
            editTextHomeTown != response?.homeTown -> {
                params["home_town"] = editTextHomeTown ?: ""
            }
        }
        when {
            TextUtils.isEmpty(editTextStatus) && !TextUtils.isEmpty(response?.status) -> {
                params["status"] = editTextStatus ?: ""
            }
            editTextStatus != response?.status -> {
                params["status"] = editTextStatus ?: ""
            }
        }
        when {
            // Emptying a loaded birth date records the fixed text "00.00.0000" rather than an
            // empty string.
            TextUtils.isEmpty(editTextBDate) && !TextUtils.isEmpty(response?.bDate) -> {
                params["bdate"] = when {
                    editTextBDate.isNullOrEmpty() -> {
                        "00.00.0000"
                    }
                    else -> {
                        editTextBDate
                    }
                }
            }
            // The field shows the loaded date reformatted, so it is compared with formatBirthdate
            // of the loaded value. A loaded "5.3.1990" shows as "05.03.1990" and is not counted as
            // a change.
            editTextBDate != formatBirthdate(response?.bDate) -> {
                params["bdate"] = when {
                    editTextBDate.isNullOrEmpty() -> {
                        "00.00.0000"
                    }
                    else -> {
                        editTextBDate
                    }
                }
            }
        }
        // The partner id is recorded whenever one is picked, even if it matches the loaded
        // partner.
        if (relationPartner != null) {
            params["relation_partner_id"] = relationPartner!!.id.toString()
        }
    }

    /**
     * This must run collectChanges first, since text edits reach params only there. The size of
     * params then decides which dialog appears.
     */
    private fun confirmSave() {
        collectChanges()
        when {
            params.size > 0 -> {
                // The dialog lists the labels of the changed keys, and the save itself waits for
                // the positive button.
                val changeSummary = buildChangeSummary()
                val message = getString(R.string.profile_are_you_sure_change)
                val positive = getString(R.string.ok)
                val negative = getString(R.string.cancel)
                DialogHelper.showTwoButtonDialog(getContext(), message, changeSummary, positive, negative,
                        DialogInterface.OnClickListener { dialog, _ ->
                            saveChanges()
                            dialog.dismiss()
                        },
                        DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        }
                )
            }
            else -> {
                // With nothing collected, only an information dialog with a single OK button is
                // shown, and no request is made.
                val noneHasChanged = getString(R.string.profile_none_has_been_changed)
                val ok = getString(R.string.ok)
                DialogHelper.showConfirmDialog(getContext(), noneHasChanged, yesLabel = ok,
                        positiveCallback = DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()
                        }
                )
            }
        }
    }

    /**
     * Every change handler calls this after touching params, so the clear button always matches
     * whether anything is pending.
     */
    private fun refreshClearButton() {
        setClearButtonVisibility()
    }

    /**
     * Sex 1 gets the female wording of the marital states, and null or any other value gets the
     * male wording. Setting a new adapter moves the selection back to the start, so callers set
     * the selection after this.
     */
    private fun setupMaritalSpinnerAdapter() {
        getContext()?.let { context ->
            val sex = response?.sex
            val maleArray = context.resources?.getStringArray(R.array.male_status) ?: emptyArray<String>()
            val femaleArray = context.resources?.getStringArray(R.array.female_status) ?: emptyArray<String>()
            val adapter: ArrayAdapter<String> = when (sex) {
                null -> {
                    object : ArrayAdapter<String>(context, R.layout.spinner_field_item, maleArray) {}
                }
                1 -> {
                    object : ArrayAdapter<String>(context, R.layout.spinner_field_item, femaleArray) {}
                }
                else -> {
                    object : ArrayAdapter<String>(context, R.layout.spinner_field_item, maleArray) {}
                }
            }
            adapter.setDropDownViewResource(R.layout.spinner_item)
            spinnerMarital.adapter = adapter
        }
    }

    /**
     * The spinner position is the loaded relation code, or 0 when no profile is loaded.
     */
    private fun updateMaritalSpinner() {
        val relation = response?.relation
        when {
            relation != null -> spinnerMarital.setSelection(relation)
            else -> spinnerMarital.setSelection(0)
        }
    }

    /**
     * Sex 1 highlights the female button and shows the maiden name field. Sex 2 highlights the
     * male button. Any other value, such as 0, leaves both buttons grey and hides the maiden name
     * field.
     */
    private fun updateGenderButtons(sex: Int) {
        when (sex) {
            1 -> {
                getContext()?.let { context ->
                    buttonFemale.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                    buttonMale.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
                }
                this.editTextMaidenName.visibility = android.view.View.VISIBLE
                this.textMaidenName.visibility = android.view.View.VISIBLE
            }
            else -> {
                val mColorRes = when (sex) {
                    2 -> R.color.colorPrimary
                    else -> R.color.grey_400
                }
                getContext()?.let { context ->
                    buttonFemale.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
                    buttonMale.setBackgroundColor(ContextCompat.getColor(context, mColorRes))
                }
                this.editTextMaidenName.visibility = android.view.View.GONE
                this.textMaidenName.visibility = android.view.View.GONE
            }
        }
    }

    /**
     * A missing key, or an empty value under a numeric key, is passed as null, except that a
     * cleared country or city id reaches the API as 0, which clears it. For text keys, a missing
     * key passes null and a present empty value passes "".
     */
    private fun saveChanges() {
        // Converts the text values in params into typed arguments for saveProfileInfo. It does
        // nothing when params is empty, although confirmSave already guards against that.
        when {
            params.size > 0 -> {
                val firstName = params["first_name"]
                val lastName = params["last_name"]
                val maidenName = params["maiden_name"]
                val screenName = params["screen_name"]
                // For a missing key, the safe call yields null, and null != false is true, so null
                // is passed. "" gives true and also passes null. "2" gives false, so it is parsed
                // to 2.
                val sex = when {
                    params["sex"]?.isEmpty() != false -> null
                    else -> Integer.parseInt(params["sex"])
                }
                val relation = when {
                    params["relation"]?.isEmpty() != false -> null
                    else -> Integer.parseInt(params["relation"])
                }
                val relationPartnerId = when {
                    params["relation_partner_id"]?.isEmpty() != false -> null
                    else -> Integer.parseInt(params["relation_partner_id"])
                }
                val bdate = params["bdate"]
                val bdateVisibility = when {
                    params["bdate_visibility"]?.isEmpty() != false -> null
                    else -> Integer.parseInt(params["bdate_visibility"])
                }
                val homeTown = params["home_town"]
                val countryId = when {
                    params["country_id"] == null -> null
                    params["country_id"] == "" -> 0
                    else -> Integer.parseInt(params["country_id"])
                }
                val cityId = when {
                    params["city_id"] == null -> null
                    params["city_id"] == "" -> 0
                    else -> Integer.parseInt(params["city_id"])
                }
                val status = params["status"]
                // The arguments are positional and must keep this order. The callback runs after
                // the fragment may have been detached, so every message first checks getContext().
                VkAccountApi.saveProfileInfo(firstName, lastName, maidenName, screenName, sex, relation, relationPartnerId, bdate, bdateVisibility, homeTown, countryId, cityId, status, object : VKApiCallback<VKApiSaveProfileInfoResponse> {
                    override fun success(result: VKApiSaveProfileInfoResponse) {
                        when {
                            // A name request in the result means the name change goes through
                            // review, and its status picks the message.
                            result.nameRequest != null -> {
                                nameRequest = result.nameRequest
                                when (nameRequest?.status) {
                                    null -> {

                                    }
                                    "processing" -> {
                                        val currentContext = getContext()
                                        if (currentContext != null) {
                                            LoadingDialog(currentContext).showMessage(getString(R.string.profile_application_pending))
                                        }
                                        // Each recognised status returns here without reloading
                                        // the profile, so params keeps its entries and the form
                                        // keeps the edited text.
                                        return
                                    }
                                    "success" -> {
                                        val currentContext = getContext()
                                        if (currentContext != null) {
                                            LoadingDialog(currentContext).showMessage(getString(R.string.profile_data_success_changed))
                                        }
                                        return
                                    }
                                    "declined" -> {
                                        val currentContext = getContext()
                                        if (currentContext != null) {
                                            LoadingDialog(currentContext).showMessage(getString(R.string.profile_application_denied))
                                        }
                                        return
                                    }
                                    "was_declined" -> {
                                        when {
                                            // repeatDate is in seconds and is multiplied by 1000
                                            // for Date, then shown as "dd.MM.yyyy HH:mm" after the
                                            // message. A value of 0 or less gets the message
                                            // without a date.
                                            nameRequest!!.repeatDate > 0 -> {
                                                val date = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(1000 * nameRequest!!.repeatDate))
                                                val currentContext = getContext()
                                                if (currentContext != null) {
                                                    LoadingDialog(currentContext).showMessage(getString(R.string.profile_was_declined_date) + " " + date)
                                                }
                                                return
                                            }
                                            else -> {
                                                val currentContext = getContext()
                                                if (currentContext != null) {
                                                    LoadingDialog(currentContext).showMessage(getString(R.string.profile_was_declined))
                                                }
                                                return
                                            }
                                        }
                                    }
                                    "was_accepted" -> {
                                        when {
                                            nameRequest!!.repeatDate > 0 -> {
                                                val date = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(1000 * nameRequest!!.repeatDate))
                                                val currentContext = getContext()
                                                if (currentContext != null) {
                                                    LoadingDialog(currentContext).showMessage(getString(R.string.profile_was_accepted_date) + " " + date)
                                                }
                                                return
                                            }
                                            else -> {
                                                val currentContext = getContext()
                                                if (currentContext != null) {
                                                    LoadingDialog(currentContext).showMessage(getString(R.string.profile_was_accepted))
                                                }
                                                return
                                            }
                                        }
                                    }
                                    else -> {

                                    }
                                }
                                when {
                                    // A change of status alone is reported as saved even when
                                    // result.changed is false.
                                    result.changed || params.size == 1 && params.containsKey("status") -> {
                                        val currentContext = getContext()
                                        if (currentContext != null) {
                                            LoadingDialog(currentContext).showMessage(getString(R.string.profile_data_success_changed))
                                        }
                                        // loadProfile clears params itself once the reload
                                        // succeeds.
                                        loadProfile()
                                    }
                                    else -> {
                                        val currentContext = getContext()
                                        if (currentContext != null) {
                                            LoadingDialog(currentContext).showMessage(currentContext.getString(R.string.profile_none_fields_none_saved))
                                        }
                                    }
                                }
                            }
                            else -> {
                                when {
                                    result.changed || params.size == 1 && params.containsKey("status") -> {
                                        val currentContext = getContext()
                                        if (currentContext != null) {
                                            LoadingDialog(currentContext).showMessage(getString(R.string.profile_data_success_changed))
                                        }
                                        loadProfile()
                                        // Here params is cleared immediately, before the reload
                                        // answers, so the clear button state no longer reflects
                                        // the sent changes.
                                        params.clear()
                                    }
                                    else -> {
                                        val currentContext = getContext()
                                        if (currentContext != null) {
                                            LoadingDialog(currentContext).showMessage(getString(R.string.profile_none_fields_none_saved))
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Error code 1260 gets the screen name message, and every other error shows
                    // its own text. Nothing is shown when the fragment has no context.
                    override fun fail(error: VKApiExecutionException) {
                        val currentContext = getContext()
                        if (currentContext != null) {
                            val toast = when (error.code) {
                                1260 -> {
                                    Toast.makeText(currentContext, R.string.unfortunately_screen_name, Toast.LENGTH_SHORT)
                                }
                                else -> {
                                    Toast.makeText(currentContext, error.toString(), Toast.LENGTH_SHORT)
                                }
                            }
                            toast.show()
                        }
                    }
                })
            }
        }
    }

    private fun openPartnerPicker() {
        val intent = Intent(getActivity(), SelectUserActivity::class.java)
        // The partner is searched among users of the opposite sex
        var selectUserGender = 0
        // The filter uses the toolbar user's sex, not the sex being edited in the form, so a
        // gender button change here has no effect on the search.
        when (user?.sex) {
            1 -> {
                selectUserGender = 2
            }
            2 -> {
                selectUserGender = 1
            }
            else -> {

            }
        }
        // When the sex is neither 1 nor 2, the extra is 0.
        intent.putExtra("SelectUserActivity.sex", selectUserGender)
        // Request code 101 must match the check in onActivityResult.
        startActivityForResult(intent, 101)
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout while it is hidden.
     */
    private fun setClearButtonVisibility() {
        clearButton.visibility = when {
            params.size == 0 -> android.view.View.INVISIBLE
            else -> android.view.View.VISIBLE
        }
    }

    /**
     * Refills the form from response, then redoes country, spinner adapter and spinner selection.
     * The adapter has to be set before the selection, because setting it resets the position.
     */
    private fun applyProfile(context: Context?) {
        response?.let { fillFields(it) }
        updateCountryField()
        setupMaritalSpinnerAdapter()
        updateMaritalSpinner()
    }

    /**
     * Writes the loaded profile into the views. The whole body is skipped when the fragment has no
     * context.
     */
    private fun fillFields(response: VKApiProfileInfoResponse) {
        getContext()?.let { context: Context ->
            updateGenderButtons(response.sex)
            when {
                // Only non-empty loaded values are written, so an empty value leaves the field's
                // current text. The clear button blanks the fields first for that reason.
                !TextUtils.isEmpty(response.firstName) -> {
                    editTextFirstName.setText(response.firstName)
                }
            }
            when {
                !TextUtils.isEmpty(response.lastName) -> {
                    editTextLastName.setText(response.lastName)
                }
            }
            when {
                !TextUtils.isEmpty(response.maidenName) -> {
                    editTextMaidenName.setText(response.maidenName)
                }
            }
            when {
                !TextUtils.isEmpty(response.screenName) -> {
                    editTextScreenName.setText(response.screenName)
                }
            }
            when {
                !TextUtils.isEmpty(response.homeTown) -> {
                    editTextHomeTown.setText(response.homeTown)
                }
            }
            when {
                !TextUtils.isEmpty(response.phone) -> {
                    editTextPhone.setText(response.phone)
                }
            }
            when {
                !TextUtils.isEmpty(response.status) -> {
                    editTextStatus.setText(response.status)
                }
            }
            when {
                !TextUtils.isEmpty(response.bDate) -> {
                    // A loaded "5.3.1990" splits into day 5, month index 2 and year 1990 and shows
                    // as "05.03.1990". A loaded "5.3" takes the current year for the Calendar and
                    // shows as "05.03". A value without a dot shows nothing.
                    val spl = response.bDate.split(".")
                    when {
                        spl.size >= 2 -> {
                            val d: Date
                            val cal = Calendar.getInstance()
                            val day = Integer.parseInt(spl[0])
                            val month = Integer.parseInt(spl[1]) - 1
                            val year = when {
                                spl.size > 2 -> Integer.parseInt(spl[2])
                                else -> cal.get(Calendar.YEAR)
                            }
                            cal.set(year, month, day)
                            d = cal.time
                            val sdf = when {
                                spl.size > 2 -> SimpleDateFormat("dd.MM.yyyy")
                                else -> SimpleDateFormat("dd.MM")
                            }
                            val b = sdf.format(d)
                            editTextBDate.setText(b)
                        }
                    }
                }
            }
            // Both spinners use the loaded codes as positions. setupMaritalSpinnerAdapter runs
            // before the marital selection, because a new adapter resets it.
            spinnerBirthdate.setSelection(response.bDateVisibility)
            setupMaritalSpinnerAdapter()
            spinnerMarital.setSelection(response.relation)
            updateCountryField()
            when {
                // The pending name request panel shows the requested first and last name when
                // present, and hides each row that is empty.
                response.nameRequest != null -> {
                    nameRequestLayoutView.visibility = android.view.View.VISIBLE
                    when {
                        !TextUtils.isEmpty(response.nameRequest?.firstName) -> {
                            nameRequestNameLayoutView.visibility = android.view.View.VISIBLE
                            nameRequestNameView.text = response.nameRequest?.firstName
                        }
                        else -> {
                            nameRequestNameLayoutView.visibility = android.view.View.GONE
                        }
                    }
                    when {
                        !TextUtils.isEmpty(response.nameRequest?.lastName) -> {
                            nameRequestLastNameLayoutView.visibility = android.view.View.VISIBLE
                            nameRequestLastNameView.text = response.nameRequest?.lastName
                        }
                        else -> {
                            nameRequestLastNameLayoutView.visibility = android.view.View.GONE
                        }
                    }
                    when {
                        !TextUtils.isEmpty(response.nameRequest?.status) -> {
                            nameRequestStatusView.visibility = android.view.View.VISIBLE
                            // The status strings match those in saveChanges. Unknown statuses show
                            // an empty, but visible, status line.
                            val statusText = when (response.nameRequest?.status) {
                                null -> ""
                                "processing" -> getString(R.string.profile_application_pending)
                                "success" -> getString(R.string.profile_data_success_changed)
                                "declined" -> getString(R.string.profile_application_denied)
                                "was_declined" -> {
                                    when {
                                        (response.nameRequest?.repeatDate ?: 0L) > 0 -> {
                                            // The repeat date is seconds since the epoch,
                                            // multiplied by 1000 for Date.
                                            val date = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(1000 * (response.nameRequest?.repeatDate ?: 0L)))
                                            getString(R.string.profile_was_declined_date) + " " + date
                                        }
                                        else -> {
                                            getString(R.string.profile_was_declined)
                                        }
                                    }

                                }
                                "was_accepted" -> {
                                    when {
                                        (response.nameRequest?.repeatDate ?: 0L) > 0 -> {
                                            val date = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(1000 * (response.nameRequest?.repeatDate ?: 0L)))
                                            getString(R.string.profile_was_accepted_date) + " " + date
                                        }
                                        else -> {
                                            getString(R.string.profile_was_accepted)
                                        }
                                    }
                                }
                                else -> {
                                    ""
                                }
                            }
                            nameRequestStatusView.text = statusText
                        }
                        else -> {
                            nameRequestStatusView.visibility = android.view.View.GONE
                        }
                    }
                    // The listener is replaced on each fill. The cancel result goes to
                    // ProfileSaveCallback with this fragment.
                    cancelNameRequestButton.setOnClickListener {
                        // A request from the latest save is preferred. Otherwise the id of the
                        // loaded profile's request is used.
                        val id = if (nameRequest == null) this@ProfileEditFragment.response?.nameRequest?.id else nameRequest?.id
                        VkAccountApi.cancelNameChange(id, ProfileSaveCallback(this@ProfileEditFragment))
                    }
                }
                else -> {
                    nameRequestLayoutView.visibility = android.view.View.GONE
                }
            }
        }
    }

    /**
     * Returns an empty string when params is empty or the fragment has no context. Otherwise it
     * returns the intro text followed by the comma-joined labels.
     */
    private fun buildChangeSummary(): String {
        val sb: MutableList<String> = ArrayList()
        var result = ""
        getContext()?.let { context ->
            for (e in params.entries) {
                when (e.key) {
                    "sex" -> sb.add(context.getString(R.string.search_gender))
                    "relation" -> sb.add(context.getString(R.string.search_marital_status))
                    "relation_partner_id" -> sb.add(context.getString(R.string.profile_user_indicated_marital))
                    "first_name" -> sb.add(context.getString(R.string.profile_name_desc))
                    "last_name" -> sb.add(context.getString(R.string.profile_last_name_desc))
                    "maiden_name" -> sb.add(context.getString(R.string.profile_maiden_name))
                    "screen_name" -> sb.add(context.getString(R.string.profile_screen_name))
                    "home_town" -> sb.add(context.getString(R.string.profile_home_town))
                    "bdate" -> sb.add(context.getString(R.string.profile_bdate))
                    "bdate_visibility" -> sb.add(context.getString(R.string.profile_bdate_visibility))
                    "city_id" -> sb.add(context.getString(R.string.city))
                    "status" -> sb.add(context.getString(R.string.status))
                    "country_id" -> sb.add(context.getString(R.string.country))
                    else -> sb.add(e.key)
                }
            }
            if (sb.size > 0) {
                result = context.getString(R.string.profile_next_fields_will_change) + " " + sb.joinToString(", ")
            }
        }
        return result
    }

    /**
     * Normalises a stored date to the form the field shows. "7.11" becomes "07.11", "7.11.1985"
     * becomes "07.11.1985", and null or text without a dot is returned unchanged.
     */
    private fun formatBirthdate(bdate: String?): String? {
        var result = bdate
        val spl = when {
            bdate != null -> bdate.split(".")
            else -> null
        }
        when {
            // The elvis operator binds tighter than the comparison, so a null split counts as size
            // 0 and skips the branch.
            spl?.size ?: 0 >= 2 -> {
                val d: Date
                val cal = Calendar.getInstance()
                // Integer.parseInt throws NumberFormatException on a non-numeric part, and nothing
                // here catches it.
                val day = Integer.parseInt(spl!![0])
                val month = Integer.parseInt(spl[1]) - 1
                val year = when {
                    spl.size > 2 -> Integer.parseInt(spl[2])
                    else -> cal.get(Calendar.YEAR)
                }
                cal.set(year, month, day)
                d = cal.time
                val sdf = when {
                    spl.size > 2 -> SimpleDateFormat("dd.MM.yyyy")
                    else -> SimpleDateFormat("dd.MM")
                }
                val b = sdf.format(d)
                result = b
            }
        }
        return result
    }

    /**
     * Starts from today's date unless the field holds a full date, as the comment below describes.
     */
    private fun showDatePicker() {
        val cal = Calendar.getInstance()
        var year = cal.get(Calendar.YEAR)
        var month = cal.get(Calendar.MONTH)
        var day = cal.get(Calendar.DAY_OF_MONTH)
        when {
            !TextUtils.isEmpty(editTextBDate.text.toString().trim()) -> when {
                // Only full "dd.MM.yyyy" text (longer than 5 characters) seeds the picker. A
                // "dd.MM" value falls back to today. Longer text that does not start with a date in
                // that pattern also falls back to today.
                editTextBDate.text.toString().trim().length > 5 -> {
                    val b = SimpleDateFormat("dd.MM.yyyy").parse(editTextBDate.text.toString().trim(), java.text.ParsePosition(0)) ?: Date()
                    val c = Calendar.getInstance()
                    c.time = b
                    year = c.get(Calendar.YEAR)
                    month = c.get(Calendar.MONTH)
                    day = c.get(Calendar.DAY_OF_MONTH)
                }
            }
        }
        // The chosen date is always written as "dd.MM.yyyy", the same form collectChanges compares
        // against.
        getContext()?.let { context ->
            val dialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, y, m, d ->
                val gc: Calendar = Calendar.getInstance()
                gc.set(y, m, d)
                val birthdate = SimpleDateFormat("dd.MM.yyyy").format(gc.time)
                editTextBDate.setText(birthdate)
            }, year, month, day)
            dialog.show()
        }
    }

    /**
     * The city list is limited to a country. A country picked in this session wins over the loaded
     * one.
     */
    private fun showCityPicker() {
        fragmentManager?.let { fm ->
            val cityPickerDialog = CityPickerDialog.newInstance(fm)
            cityPickerDialog.setListener(this)
            var countryId: Int? = null
            when {
                // An empty entry, left by the clear-country icon, counts as no choice, so the
                // loaded country's id is used instead.
                params["country_id"].isNullOrEmpty() -> {
                    when {
                        response?.country != null -> {
                            countryId = response?.country?.id
                        }
                    }
                }
                else -> {
                    countryId = params["country_id"]?.let { Integer.parseInt(it) }
                }
            }
            cityPickerDialog.setCountryId(countryId)
            cityPickerDialog.showCityPicker()
        }
    }

    /**
     * The dialog reports back through onCountrySelected on this fragment.
     */
    private fun showCountryPicker() {
        fragmentManager?.let { fm ->
            val countryPickerDialog = CountryPickerDialog.newInstance(fm)
            countryPickerDialog.setCallback(this)
            countryPickerDialog.show()
        }
    }

    /**
     * With a loaded country found in CountryCache, its title is shown, the city field is enabled,
     * and the city is refreshed. Without a loaded country, both fields are blanked and any pending
     * city choice is dropped.
     */
    private fun updateCountryField() {
        if (response != null && response?.country != null) {
            response?.country?.id?.let { id: Int ->
                val country = CountryCache.findCountryById(id)
                if (country != null) {
                    editTextCountry.setText(country.title)
                    editTextCity.isEnabled = true
                    updateCityField()
                }
                else {
                    editTextCity.isEnabled = false
                }
            }
        } else {
            editTextCountry.setText("")
            val hintCountry = getString(R.string.country)
            editTextCountry.hint = hintCountry
            // A city without a country is not kept as a pending change.
            params.remove("city_id")
            editTextCity.setText("")
            val hintCity = getString(R.string.city)
            editTextCity.hint = hintCity
        }
    }

    /**
     * Shows the loaded city's title only when CityCache has it. Otherwise the field keeps its
     * text.
     */
    private fun updateCityField() {
        if (response == null || response!!.city == null) {
            editTextCity.setText("")
            val hintCity = getString(R.string.city)
            editTextCity.hint = hintCity
            return
        }
        val city = response!!.city
        if (city != null) {
            val city2 = CityCache.findCityById(city.id)
            when {
                city2 != null -> {
                    editTextCity.setText(city2.title)
                    editTextCity.isEnabled = true
                }
            }
        }
    }

    /**
     * Rebuilds the list from a loaded profile and the fetched user objects. Entries missing from
     * allRequests are skipped.
     */
    fun fillRelationList(response: VKApiProfileInfoResponse, allRequests: List<User>) {
        adapter?.items?.clear()
        getContext()?.let { context: Context ->
            if (response.relationPartner != null) {
                // The partner appears only if the batch fetch returned them. A relationPending of
                // 1 adds the pending note to the header.
                val partner: User? = allRequests.findUserById(response.relationPartner!!.id)
                partner?.let {
                    var headerText = context.getString(R.string.profile_you_indicated_marital)
                    when {
                        response.relationPending == 1 -> {
                            headerText += " " + context.getString(R.string.profile_relation_pending)
                        }
                    }
                    adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(headerText))
                    adapter?.items?.add(it)
                }
            }
            when {
                // The requests header is added even when none of the request users were found in
                // allRequests.
                response.relationRequests.size > 0 -> {
                    val header = context.getString(R.string.profile_you_were_indicated_marital)
                    adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(header))
                    response.relationRequests.forEach { r: User ->
                        val user = allRequests.findUserById(r.id)
                        if (user != null) {
                            adapter?.items?.add(user)
                        }
                    }
                }
            }
        }
        // The whole list is redrawn, since items were cleared and refilled in place.
        requestsRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Like fillRelationList, but the partner object is shown as given, with no pending note.
     * Requests are listed only when both the profile and the fetched users are present.
     */
    private fun fillRelationListWithUser(relationPartner: User?, response: VKApiProfileInfoResponse?, nullableAllRequests: List<User>?) {
        getContext()?.let { context: Context ->
            adapter?.items?.clear()
            when {
                relationPartner != null -> {
                    val header = context.getString(R.string.profile_you_indicated_marital)
                    adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(header))
                    adapter?.items?.add(relationPartner)
                }
            }
            when {
                response != null && nullableAllRequests != null && response.relationRequests.size > 0 -> {
                    val header = context.getString(R.string.profile_you_were_indicated_marital)
                    adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(header))
                    response.relationRequests.forEach { r: User ->
                        val user = nullableAllRequests.findUserById(r.id)
                        if (user != null) {
                            adapter?.items?.add(user)
                        }
                    }
                }
            }
        }
        requestsRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Installs the toolbar as the action bar and binds the current user to it. onViewCreated calls
     * this only when user is non-null.
     */
    private fun setupToolbar() {
        getActivity()?.let { context ->
            val act = context as? AppCompatActivity
            if (act != null) {
                act.setSupportActionBar(toolbar)
                act.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                act.supportActionBar?.setDisplayShowHomeEnabled(true)
                val currentContext = getActivity()
                val glide = Glide.with(act)
                toolbar.bindUser(currentContext, user, glide)
            }
        }
    }

    /**
     * The toolbar colour is reapplied on every resume, so it follows a colour that changed while
     * the screen was away.
     */
    override fun onResume() {
        super.onResume()
        getContext()?.let { context ->
            toolbar.setBackgroundColor(context.getToolbarColor())
        }
    }

    /**
     * Runs after onCreateView has assigned the lateinit views. loadProfile is started at the end,
     * once every listener is in place.
     */
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (getActivity() is AppCompatActivity) {
            val activity: AppCompatActivity = (getActivity() as AppCompatActivity?)!!
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        getContext()?.let { context ->
            toolbar.setBackgroundColor(context.getToolbarColor())
        }
        // A user passed in the arguments takes precedence over the current user.
        val b = arguments
        when {
            b != null -> when {
                b.containsKey("com.alsarex.kontakt.activity.UserActivity.user") -> {
                    user = b.getParcelable("com.alsarex.kontakt.activity.UserActivity.user")
                }
            }
        }
        when {
            user == null -> {
                user = APIManager.getCurrentUser()
            }
        }
        val maritalStringArray = getContext()?.resources?.getStringArray(R.array.male_status)
                ?: emptyArray<String>()
        val femaleStringArray = getContext()?.resources?.getStringArray(R.array.female_status)
                ?: emptyArray<String>()
        val birthdateVisibilityStringArray = getContext()?.resources?.getStringArray(R.array.profile_bdate_visibilities)
                ?: emptyArray<String>()
        // Without a loaded profile, both spinners start at position 0.
        val maritalCurrent = when (response?.relation) {
            null -> 0
            else -> response?.relation
        }
        val birthdateCurrentVisibility = when (response?.bDateVisibility) {
            null -> 0
            else -> response?.bDateVisibility
        }
        // Glide is bound to this fragment, so image loads follow its lifecycle.
        val glide = Glide.with(this@ProfileEditFragment)
        adapter = StickyHeaderAdapter(glide)
        layoutManager = StickyHeadersLinearLayoutManager<StickyHeaderAdapter>(getActivity())
        requestsRecyclerView.adapter = adapter
        requestsRecyclerView.layoutManager = layoutManager
        // Clearing the city also blanks its text. The clear button then shows if the empty id was
        // recorded.
        clearCity.setOnClickListener {
            editTextCity.setText("")
            when {
                response?.city != null -> {
                    // A loaded city is cleared by recording an empty id, which saveChanges sends
                    // as 0. With no loaded city, only the pending choice is dropped.
                    params["city_id"] = ""
                }
                else -> {
                    params.remove("city_id")
                }
            }
            refreshClearButton()
        }
        // Clearing the country clears the city too, since a city depends on its country. Each
        // loaded value becomes an empty id, which saveChanges sends as 0.
        clearCountry.setOnClickListener {
            editTextCountry.setText("")
            editTextCity.setText("")
            when {
                response?.city != null -> {
                    params["city_id"] = ""
                }
                else -> {
                    params.remove("city_id")
                }
            }
            when {
                response?.country != null -> {
                    params["country_id"] = ""
                }
                else -> {
                    params.remove("country_id")
                }
            }
            refreshClearButton()
        }
        getContext()?.let { context: Context ->
            updateGenderButtons(response?.sex ?: 0)
            // Swapping the adapter resets the marital selection, so the current position is read
            // first and restored afterwards.
            buttonMale.setOnClickListener {
                val maritalPosition = spinnerMarital.selectedItemPosition
                spinnerMarital.adapter = ArrayAdapter(context, R.layout.spinner_field_item, maritalStringArray).apply {
                    setDropDownViewResource(R.layout.spinner_item)
                }
                spinnerMarital.setSelection(maritalPosition)
                // The gender is always recorded, even when it equals the loaded sex.
                params["sex"] = "2"
                refreshClearButton()
                updateGenderButtons(2)
            }
            buttonFemale.setOnClickListener {
                val maritalPosition = spinnerMarital.selectedItemPosition
                spinnerMarital.adapter = ArrayAdapter(
                        context,
                        R.layout.spinner_field_item,
                        femaleStringArray
                ).apply {
                    setDropDownViewResource(R.layout.spinner_item)
                }
                spinnerMarital.setSelection(maritalPosition)
                params["sex"] = "1"
                refreshClearButton()
                updateGenderButtons(1)
            }
            spinnerMarital.adapter = ArrayAdapter(context, R.layout.spinner_field_item, maritalStringArray).apply {
                setDropDownViewResource(R.layout.spinner_item)
            }
            spinnerMarital.setSelection(maritalCurrent!!)
            // The listener is attached after the initial selection, although Spinner may still
            // report that selection later.
            spinnerMarital.onItemSelectedListener = maritalListener
            spinnerBirthdate.adapter = object : ArrayAdapter<String>(context, R.layout.spinner_field_item, birthdateVisibilityStringArray) {}.apply {
                setDropDownViewResource(R.layout.spinner_item)
            }
            spinnerBirthdate.setSelection(birthdateCurrentVisibility!!)
            spinnerBirthdate.onItemSelectedListener = birthdateListener
        }
        // Each picker opens both on click and when its field gains focus.
        editTextCountry.setOnClickListener {
            showCountryPicker()
        }
        editTextCountry.setOnFocusChangeListener { _, hasFocus ->
            when {
                hasFocus -> {
                    showCountryPicker()
                }
            }
        }
        // The city stays disabled until a country is shown or chosen.
        editTextCity.isEnabled = false
        editTextCity.setOnClickListener {
            showCityPicker()
        }
        editTextCity.setOnFocusChangeListener { _, hasFocus ->
            when {
                hasFocus -> {
                    showCityPicker()
                }
            }
        }
        editTextBDate.setOnClickListener {
            showDatePicker()
        }
        editTextBDate.setOnFocusChangeListener { _, hasFocus ->
            when {
                hasFocus -> {
                    showDatePicker()
                }
            }
        }
        // The clear button state is set from params before the first fill.
        setClearButtonVisibility()
        applyProfile(getContext())
        // Clear drops every pending change, then refills the form from the loaded profile. It acts
        // as a reset to the loaded values.
        clearButton.setOnClickListener {
            params.clear()
            relationPartner = null
            editTextFirstName.setText("")
            editTextLastName.setText("")
            editTextMaidenName.setText("")
            editTextScreenName.setText("")
            editTextHomeTown.setText("")
            editTextStatus.setText("")
            // The texts are blanked before the refill, because fillFields skips empty loaded
            // values, so those fields end up empty.
            editTextBDate.setText("")
            setClearButtonVisibility()
            applyProfile(getContext())
        }
        if (user != null) {
            setupToolbar()
        }
        // The form is filled again when this asynchronous load succeeds.
        loadProfile()
        buttonChoosePartner.setOnClickListener {
            openPartnerPicker()
        }
        saveButton.setOnClickListener {
            confirmSave()
        }
    }

    /**
     * The adapter gets a fresh Glide request manager bound to this fragment after state restore.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        adapter?.setGlide(Glide.with(this))
    }

    /**
     * Only a successful result for request code 101 that carries the user extra sets the partner.
     * The list is then rebuilt with that partner.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode == android.app.Activity.RESULT_OK && requestCode == 101 -> when {
                data != null -> {
                    when {
                        data.hasExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user") -> {
                            relationPartner = data.getParcelableExtra<User>("com.alsarex.kontakt.activity.UserObjectsActivity.user")
                            relationPartner?.let {
                                fillRelationListWithUser(it, response, relationRequests)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Without this call, onCreateOptionsMenu is not invoked and the save menu item does not
     * appear.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * The menu's action_save item leads to confirmSave through onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: android.view.Menu, inflater: android.view.MenuInflater) {
        inflater.inflate(R.menu.profile_edit_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Inflates the layout and assigns every lateinit view, which must happen before onViewCreated
     * and any listener uses them.
     */
    override fun onCreateView(inflater: android.view.LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?): android.view.View? {
        val v = inflater.inflate(R.layout.fragment_profile_edit, container, false)
        toolbar = v.findViewById<android.view.View>(R.id.toolbar) as ToolbarUserView
        spinnerMarital = v.findViewById<android.view.View>(R.id.spinner_marital_status) as Spinner
        spinnerBirthdate = v.findViewById<android.view.View>(R.id.bdate_visibility_spinner) as Spinner
        buttonMale = v.findViewById<android.view.View>(R.id.buttonMale) as Button
        buttonFemale = v.findViewById<android.view.View>(R.id.buttonFemale) as Button
        buttonChoosePartner = v.findViewById<android.view.View>(R.id.choose_partner) as Button
        editTextCountry = v.findViewById<android.view.View>(R.id.edittext_country) as EditText
        editTextCity = v.findViewById<android.view.View>(R.id.edittext_city) as EditText
        clearCountry = v.findViewById<android.view.View>(R.id.clear_country) as ImageView
        clearCity = v.findViewById<android.view.View>(R.id.clear_city) as ImageView
        editTextFirstName = v.findViewById<android.view.View>(R.id.name_edit_text) as EditText
        editTextLastName = v.findViewById<android.view.View>(R.id.last_name_edit_text) as EditText
        editTextMaidenName = v.findViewById<android.view.View>(R.id.maiden_edit_text) as EditText
        textMaidenName = v.findViewById<android.view.View>(R.id.maiden_name_text) as TextView
        editTextScreenName = v.findViewById<android.view.View>(R.id.screen_name_edit_text) as EditText
        editTextHomeTown = v.findViewById<android.view.View>(R.id.home_town_edit_text) as EditText
        editTextPhone = v.findViewById<android.view.View>(R.id.phone_edit_text) as EditText
        editTextStatus = v.findViewById<android.view.View>(R.id.status_edit_text) as EditText
        clearButton = v.findViewById<android.view.View>(R.id.button_clear) as Button
        editTextBDate = v.findViewById<android.view.View>(R.id.bdate_edit_text) as EditText
        nameRequestLayoutView = v.findViewById<android.view.View>(R.id.name_request_layout) as LinearLayoutCompat
        nameRequestNameLayoutView = v.findViewById<android.view.View>(R.id.name_request_name_layout) as LinearLayoutCompat
        nameRequestLastNameLayoutView = v.findViewById<android.view.View>(R.id.name_request_last_name_layout) as LinearLayoutCompat
        nameRequestNameView = v.findViewById<android.view.View>(R.id.name_request_name_value) as TextView
        nameRequestLastNameView = v.findViewById<android.view.View>(R.id.name_request_last_name_value) as TextView
        nameRequestStatusView = v.findViewById<android.view.View>(R.id.name_request_status_value) as TextView
        cancelNameRequestButton = v.findViewById<android.view.View>(R.id.cancel_name_request) as Button
        requestsRecyclerView = v.findViewById<android.view.View>(R.id.relation_requests) as RecyclerView
        saveButton = v.findViewById<android.view.View>(R.id.profile_edit_save_changes) as Button
        // The toolbar is set up here and again in onViewCreated.
        if (getActivity() is AppCompatActivity) {
            val activity: AppCompatActivity = (getActivity() as AppCompatActivity)
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        getContext()?.let { context ->
            toolbar.setBackgroundColor(context.getToolbarColor())
        }
        return v
    }

    /**
     * A null city drops the pending choice and shows the hint. The chosen city is added to
     * CityCache so later lookups find it.
     */
    override fun onCitySelected(city: City?) {
        when {
            city != null -> {
                CityCache.cities.add(city)
                params["city_id"] = city.id.toString()
                editTextCity.setText(city.title)
                editTextCity.isEnabled = true
            }
            else -> {
                params.remove("city_id")
                editTextCity.setText("")
                val hintCity = getString(R.string.city)
                editTextCity.hint = hintCity
            }
        }
        refreshClearButton()
    }

    /**
     * Any country result, including null, drops the pending city and blanks the city field. A new
     * country makes any earlier city choice invalid.
     */
    override fun onCountrySelected(country: Country?) {
        when {
            country != null -> {
                CountryCache.priorityCountries.add(country)
                params["country_id"] = country.id.toString()
                editTextCountry.setText(country.title)
                editTextCity.isEnabled = true
            }
            else -> {
                params.remove("country_id")
                editTextCountry.setText("")
                val hintCountry = getString(R.string.country)
                editTextCountry.hint = hintCountry
                editTextCity.isEnabled = false
            }
        }
        // This also removes an empty city_id left by the clear-country icon, so the loaded city is
        // not sent as cleared.
        params.remove("city_id")
        editTextCity.setText("")
        val hintCity = getString(R.string.city)
        editTextCity.hint = hintCity
        refreshClearButton()
    }

    /**
     * Every item is reported as handled, including ones matched by neither branch.
     */
    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                getActivity()?.finish()
            }
            R.id.action_save -> {
                confirmSave()
            }
        }
        return true
    }

    companion object
}
