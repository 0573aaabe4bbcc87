/*
 * Lets a user edit their profile and submits only the fields that differ from the loaded profile.
 * loadProfile fetches the profile, stores it in profile as the baseline, fills the form, and then
 * fetches the users named in relation requests to build the sticky-header list. Edits reach
 * changedFields by three routes: the spinner listeners and sex buttons write at once, the country
 * and city pickers write through their callbacks, and the text fields are read only when
 * collectFormChanges runs during confirmSave. On confirmation, saveProfileChanges sends the map
 * and reports the name-request status from the reply, then reloads the profile when it counts the
 * save as done. Country and city titles come from shared caches, which loadProfile and the picker
 * callbacks add to before the title lookups run.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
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
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SelectUserActivity
import com.alsarex.kontakt.adapter.GlideAdapter
import com.alsarex.kontakt.adapter.InfoAdapter
import com.alsarex.kontakt.cache.ChatCache
import com.alsarex.kontakt.cache.ConversationCache
import dialogs.DialogHelper
import com.alsarex.kontakt.dialogs.SearchCitiesBottomSheetDialog
import com.alsarex.kontakt.dialogs.SearchCountriesBottomSheetDialog
import com.alsarex.kontakt.helpers.findById
import app.kontakt.extensions.getToolbarColor
import com.alsarex.kontakt.manager.AccountManager
import com.alsarex.kontakt.manager.api.PushSettingsApi
import com.alsarex.kontakt.manager.api.UsersApi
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
import com.vk.sdk.api.model.VKApiCity
import com.vk.sdk.api.model.VKApiCountry
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Receives picked countries and cities through the two bottom-sheet callback interfaces.
 * ButterKnife fills the lateinit view fields below when it binds the view, so no method that
 * touches a view may run before onCreateView binds it.
 */
class ProfileEditFragment : Fragment(), SearchCountriesBottomSheetDialog.CountryCallback, SearchCitiesBottomSheetDialog.CityCallback {

    @BindView(R.id.editTextFirstName)
    lateinit var mEditTextFirstName: EditText

    @BindView(R.id.editTextLastName)
    lateinit var mEditTextLastName: EditText

    /**
     * Shown only while the selected sex code is 1; updateSexButtons hides it for any other code.
     */
    @BindView(R.id.editTextMaidenName)
    lateinit var mEditTextMaidenName: EditText

    @BindView(R.id.mTextMaidenName)
    lateinit var mTextMaidenName: TextView

    @BindView(R.id.editTextScreenName)
    lateinit var mEditTextScreenName: EditText

    @BindView(R.id.editTextHomeTown)
    lateinit var mEditTextHomeTown: EditText

    @BindView(R.id.editTextStatus)
    lateinit var mEditTextStatus: EditText

    /**
     * Holds the birth date as "dd.MM" or "dd.MM.yyyy". That text is the form collectFormChanges
     * compares against formatBirthdate(profile.bDate).
     */
    @BindView(R.id.editTextBDate)
    lateinit var mEditTextBDate: EditText

    /**
     * Disabled in onViewCreated and enabled again only once a country is known, either from the
     * cache in updateCountryField or from onCountrySelected.
     */
    @BindView(R.id.editTextCity)
    lateinit var mEditTextCity: EditText

    @BindView(R.id.editTextCountry)
    lateinit var mEditTextCountry: EditText

    @BindView(R.id.editTextPhone)
    lateinit var mEditTextPhone: EditText

    /**
     * Its selected index is stored as the "bdate_visibility" value by bdateVisibilityListener.
     */
    @BindView(R.id.spinnerBirthdate)
    lateinit var mSpinnerBirthdate: Spinner

    /**
     * Its selected index is stored as "relation". The adapter is swapped between the male and
     * female status arrays, and the selection is kept by index.
     */
    @BindView(R.id.spinnerMarital)
    lateinit var mSpinnerMarital: Spinner

    @BindView(R.id.buttonMale)
    lateinit var mButtonMale: Button

    @BindView(R.id.buttonFemale)
    lateinit var mButtonFemale: Button

    /**
     * Visible only for the relation positions listed in relationListener; it opens
     * SelectUserActivity.
     */
    @BindView(R.id.buttonChoosePartner)
    lateinit var mButtonChoosePartner: Button

    @BindView(R.id.saveButton)
    lateinit var mSaveButton: Button

    /**
     * Visible only while changedFields has entries; refreshClearButton keeps this in step.
     */
    @BindView(R.id.clearButton)
    lateinit var mClearButton: Button

    @BindView(R.id.clearCountryButton)
    lateinit var mClearCountry: ImageView

    @BindView(R.id.clearCityButton)
    lateinit var mClearCity: ImageView

    /**
     * Whole block for a pending name request. populateFields hides it when the profile carries no
     * nameRequest.
     */
    @BindView(R.id.nameRequestLayout)
    lateinit var mNameRequestLayoutView: LinearLayoutCompat

    @BindView(R.id.nameRequestNameLayout)
    lateinit var mNameRequestNameLayoutView: LinearLayoutCompat

    @BindView(R.id.nameRequestNameView)
    lateinit var mNameRequestNameView: TextView

    @BindView(R.id.nameRequestLastNameLayout)
    lateinit var mNameRequestLastNameLayoutView: LinearLayoutCompat

    @BindView(R.id.nameRequestLastNameView)
    lateinit var mNameRequestLastNameView: TextView

    @BindView(R.id.nameRequestStatus)
    lateinit var mNameRequestStatusView: TextView

    @BindView(R.id.cancelNameRequestButton)
    lateinit var mCancelNameRequestButton: Button

    @BindView(R.id.mToolbar)
    lateinit var mToolbar: ToolbarUserView

    /**
     * Lists the chosen or stored partner and the users who named this user. Each group is preceded
     * by an InfoAdapter.Header item.
     */
    @BindView(R.id.requestsRecyclerView)
    lateinit var mRequestsRecyclerView: RecyclerView

    /**
     * Created in onViewCreated. Its items list is cleared and rebuilt by addPartnerInfo and
     * addRelationInfo before every notify.
     */
    private var requestsAdapter: GlideAdapter? = null

    private var layoutManager: StickyHeadersLinearLayoutManager<GlideAdapter>? = null

    /**
     * Taken from the fragment arguments, or from AccountManager when absent. Its sex picks the sex
     * filter for the partner picker, and it is shown in the toolbar.
     */
    private var user: User? = null

    /**
     * Last profile returned by loadProfile. It serves as the baseline every change check compares
     * against, and it stays null until the first reply.
     */
    private var profile: VKApiProfileInfoResponse? = null

    /**
     * Set from a save reply that carries a name request; the cancel button uses it before the
     * profile's own request.
     */
    private var nameRequest: NameRequest? = null

    /**
     * Holds only fields that differ from the loaded profile, as strings. An empty value means
     * clear the field: the numeric ones turn "" into null in saveProfileChanges, the country and
     * city into 0. loadProfile empties the map whenever a fresh profile arrives.
     */
    private val changedFields: HashMap<String, String> = HashMap()

    /**
     * Users fetched for the relation ids in loadProfile, kept so addPartnerInfo can rebuild the
     * request list after a partner is picked.
     */
    private var requestUsers: List<User>? = null

    /**
     * User picked in SelectUserActivity. While set, collectFormChanges records its id as
     * "relation_partner_id".
     */
    private var partner: User? = null

    /**
     * Records a relation change only when the position differs from the loaded profile. It also
     * shows or hides the partner button and rebuilds the list.
     */
    private val relationListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

            // With no profile loaded yet, every position counts as a change. Picking back the
            // loaded position drops the entry, so it is not sent.
            if (profile == null || position != profile!!.relation) {
                changedFields["relation"] = position.toString()
            } else {
                changedFields.remove("relation")
            }

            // Only these six positions show the partner button. Any other position hides it and
            // drops a picked partner, so no partner id is collected for it.
            if (position == 2 || position == 3 || position == 4 || position == 6 || position == 7 || position == 8) {
                mButtonChoosePartner.visibility = View.VISIBLE
            } else {
                mButtonChoosePartner.visibility = View.GONE
                partner = null
            }

            // Rebuilds the list so a dropped partner disappears from it at once.
            addPartnerInfo(partner, profile, requestUsers)

            onFieldsChanged()
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    /**
     * Records the birth-date visibility index only when it differs from the loaded profile, the
     * same way relationListener does.
     */
    private val bdateVisibilityListener = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {

            if (profile == null || position != profile!!.bDateVisibility) {
                changedFields["bdate_visibility"] = position.toString()
            } else {
                changedFields.remove("bdate_visibility")
            }

            onFieldsChanged()
        }

        override fun onNothingSelected(parent: AdapterView<*>) {
        }
    }

    /**
     * Opens a date dialog seeded from the field text, or from today when the field holds no full
     * date. The chosen date is written back as "dd.MM.yyyy".
     */
    private fun showBirthdatePicker() {

        var year = Calendar.getInstance().get(Calendar.YEAR)
        var month = Calendar.getInstance().get(Calendar.MONTH)
        var day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        // Text of five characters or fewer, such as "07.03" with no year, is not parsed, so the
        // dialog starts at today.
        if (!mEditTextBDate.text.toString().trim().isEmpty() && mEditTextBDate.text.toString().trim().length > 5) {
            val sdf = SimpleDateFormat("dd.MM.yyyy")
            // Parsing with a ParsePosition returns null instead of throwing on bad text, and then
            // today's date is used. For example, "07.03.1990" gives year 1990, month 2
            // (zero-based) and day 7.
            val date = sdf.parse(mEditTextBDate.text.toString().trim(), java.text.ParsePosition(0)) ?: Date()
            val cal = Calendar.getInstance()
            cal.time = date
            year = cal.get(Calendar.YEAR)
            month = cal.get(Calendar.MONTH)
            day = cal.get(Calendar.DAY_OF_MONTH)
        }

        context?.let {
            // The listener gets a zero-based month, which Calendar.set expects as well. Day 7 of
            // month 2 in 1990 is written as "07.03.1990".
            val dialog = DatePickerDialog(it, DatePickerDialog.OnDateSetListener { view, y, m, d ->
                val cal = Calendar.getInstance()
                cal.set(y, m, d)
                val sdf = SimpleDateFormat("dd.MM.yyyy")
                val date = sdf.format(cal.time)
                mEditTextBDate.setText(date)
            }, year, month, day)
            dialog.show()
        }
    }

    /**
     * Opens the city search, narrowed by the country chosen in this session. Only a non-empty
     * "country_id" entry is parsed; otherwise null is passed.
     */
    private fun showCityPicker() {
        fragmentManager?.let {
            val dialog = SearchCitiesBottomSheetDialog.newInstance(it)
            dialog.setCallback(this)
            dialog.setCountryId(if (changedFields["country_id"] == null || changedFields["country_id"]!!.isEmpty())
                null else Integer.parseInt(changedFields["country_id"]))
            dialog.showDialog()
        }
    }

    /**
     * Opens the country search; the pick comes back through onCountrySelected.
     */
    private fun showCountryPicker() {
        fragmentManager?.let {
            val dialog = SearchCountriesBottomSheetDialog.newInstance(it)
            dialog.setCallback(this)
            dialog.showDialog()
        }
    }

    /**
     * Reads the text fields into changedFields first, so the count and the summary include them. A
     * confirmed dialog calls saveProfileChanges; with nothing changed, a notice is shown instead.
     */
    private fun confirmSave() {
        collectFormChanges()
        if (changedFields.size > 0) {
            val message = buildChangeSummary()
            val title = getString(R.string.profile_are_you_sure_change)
            // context!! throws if the fragment is detached when save is pressed.
            DialogHelper.showConfirmDialog(context!!, title, message, getString(R.string.ok), getString(R.string.cancel),
                DialogInterface.OnClickListener { dialog, _ ->
                    saveProfileChanges()
                    dialog.dismiss()
                }, DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        } else {
            val message = getString(R.string.profile_none_has_been_changed)
            DialogHelper.showMessageDialog(context, message, positiveText = getString(R.string.ok),
                positiveListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    private fun refreshClearButton() {
        if (changedFields.size == 0) {
            mClearButton.visibility = View.INVISIBLE
        } else {
            mClearButton.visibility = View.VISIBLE
        }
    }

    /**
     * Single hook run after every edit that changes the map; currently it only refreshes the clear
     * button.
     */
    private fun onFieldsChanged() {
        refreshClearButton()
    }

    /**
     * Selects the loaded relation index, or 0 when there is no profile or no relation.
     */
    private fun selectRelationStatus() {
        val relation = profile?.relation
        if (relation != null) {
            mSpinnerMarital.setSelection(relation)
        } else {
            mSpinnerMarital.setSelection(0)
        }
    }

    /**
     * Highlights the button for the given code: 1 highlights female, 2 highlights male, and any
     * other code leaves both grey. The maiden-name row is shown only for 1, while the colour
     * changes are skipped without a context.
     */
    private fun updateSexButtons(sex: Int) {
        val context: Context? = context

        if (sex == 1) {
            if (context != null) {
                mButtonFemale.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary))
                mButtonMale.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
            }

            mEditTextMaidenName.visibility = View.VISIBLE
            mTextMaidenName.visibility = View.VISIBLE
        } else {  // sex != 1
            if (context != null) {
                mButtonFemale.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_400))
                mButtonMale.setBackgroundColor(ContextCompat.getColor(context,
                    if (sex == 2) R.color.colorPrimary else R.color.grey_400))
            }

            mEditTextMaidenName.visibility = View.GONE
            mTextMaidenName.visibility = View.GONE
        }
    }

    /**
     * Adds or overwrites entries for text fields that differ from the loaded profile. It never
     * removes a key, so an entry stays until the map is cleared.
     */
    private fun collectFormChanges() {
        val newFirstName = mEditTextFirstName.text?.toString()?.trim()
        val newLastName = mEditTextLastName.text?.toString()?.trim()
        val newMaidenName = mEditTextMaidenName.text?.toString()?.trim()
        val newScreenName = mEditTextScreenName.text?.toString()?.trim()
        val newHomeTown = mEditTextHomeTown.text?.toString()?.trim()
        val newStatus = mEditTextStatus.text?.toString()?.trim()
        val newBDate = mEditTextBDate.text?.toString()?.trim()

        // First and last names are recorded only when non-empty, so emptying either field never
        // asks to clear it.
        if (!newFirstName.isNullOrEmpty() && newFirstName != profile?.firstName) {
            changedFields["first_name"] = newFirstName
        }

        if (!newLastName.isNullOrEmpty() && newLastName != profile?.lastName) {
            changedFields["last_name"] = newLastName
        }

        // These fields may be cleared: empty text while the profile holds a value records "".
        // Otherwise any difference records the trimmed text.
        if (newMaidenName.isNullOrEmpty() && !TextUtils.isEmpty(profile?.maidenName)) {
            changedFields["maiden_name"] = newMaidenName ?: ""
        } else if (newMaidenName != profile?.maidenName) {
            changedFields["maiden_name"] = newMaidenName ?: ""
        }

        if (newScreenName.isNullOrEmpty() && !TextUtils.isEmpty(profile?.screenName)) {
            changedFields["screen_name"] = newScreenName ?: ""
        } else if (newScreenName != profile?.screenName) {
            changedFields["screen_name"] = newScreenName ?: ""
        }

        if (newHomeTown.isNullOrEmpty() && !TextUtils.isEmpty(profile?.homeTown)) {
            changedFields["home_town"] = newHomeTown ?: ""
        } else if (newHomeTown != profile?.homeTown) {
            changedFields["home_town"] = newHomeTown ?: ""
        }

        // The isNullOrEmpty and TextUtils.isEmpty checks test the same thing here, so the first
        // branch is the same rule as for the fields above.
        if ((newStatus.isNullOrEmpty() || TextUtils.isEmpty(newStatus)) && !TextUtils.isEmpty(profile?.status)) {
            changedFields["status"] = newStatus ?: ""
        } else if (newStatus != profile?.status) {
            changedFields["status"] = newStatus ?: ""
        }

        // An emptied date is sent as "00.00.0000". The comparison uses formatBirthdate because the
        // field shows the padded form: stored "7.3.1990" appears as "07.03.1990", so unchanged
        // text records nothing.
        if ((newBDate.isNullOrEmpty() || TextUtils.isEmpty(newBDate)) && !TextUtils.isEmpty(profile?.bDate)) {
            changedFields["bdate"] = if (newBDate.isNullOrEmpty()) "00.00.0000" else newBDate
        } else if (newBDate != formatBirthdate(profile?.bDate)) {
            changedFields["bdate"] = if (newBDate.isNullOrEmpty()) "00.00.0000" else newBDate
        }

        // A picked partner is always sent, whether or not it matches the stored partner.
        partner?.let { changedFields["relation_partner_id"] = it.id.toString() }
    }

    // Brings a "d.M" or "d.M.yyyy" birth date to the "dd.MM" / "dd.MM.yyyy" form shown in the field
    private fun formatBirthdate(date: String?): String? {
        // Null or text with fewer than two dot-separated parts is returned unchanged. A
        // non-numeric part makes toInt throw.
        var formatted = date
        val arrBDate = date?.split(".")
        if (arrBDate != null && arrBDate.size >= 2) {
            val cal = Calendar.getInstance()
            val day = arrBDate[0].toInt()
            val month = arrBDate[1].toInt() - 1

            // A date without a year takes the current year only to build the Calendar; the "dd.MM"
            // output leaves it out. For example, "7.3" becomes "07.03".
            cal.set(if (arrBDate.size > 2) arrBDate[2].toInt() else cal.get(Calendar.YEAR), month, day)

            val sdf = (if (arrBDate.size > 2) SimpleDateFormat("dd.MM.yyyy") else SimpleDateFormat("dd.MM"))
            formatted = sdf.format(cal.time)
        }
        return formatted
    }

    /**
     * Turns the keys of changedFields into localized labels joined by ", " after a lead-in string.
     * A key not in the list shows as itself, and the order follows HashMap iteration.
     */
    private fun buildChangeSummary(): String {
        val changedFieldsDescription: ArrayList<String> = arrayListOf()
        var messageChangedFields = ""
        val context = context

        // Without a context the result is "", and an empty map gives "" as well.
        if (context != null) {

            changedFields.forEach { (name, _) ->
                val desc = when (name) {
                    "first_name" -> context.getString(R.string.profile_name_desc)
                    "last_name" -> context.getString(R.string.profile_last_name_desc)
                    "maiden_name" -> context.getString(R.string.profile_maiden_name)
                    "screen_name" -> context.getString(R.string.profile_screen_name)
                    "home_town" -> context.getString(R.string.profile_home_town)
                    "sex" -> context.getString(R.string.search_gender)
                    "bdate" -> context.getString(R.string.profile_bdate)
                    "bdate_visibility" -> context.getString(R.string.profile_bdate_visibility)
                    "city_id" -> context.getString(R.string.city)
                    "country_id" -> context.getString(R.string.country)
                    "relation" -> context.getString(R.string.search_marital_status)
                    "relation_partner_id" -> context.getString(R.string.profile_user_indicated_marital)
                    "status" -> context.getString(R.string.status)
                    else -> name
                }
                changedFieldsDescription.add(desc)
            }

            if (changedFieldsDescription.size > 0) {
                messageChangedFields = context.getString(R.string.profile_next_fields_will_change) + " " +
                    changedFieldsDescription.joinToString(", ")
            }
        }

        return messageChangedFields
    }

    /**
     * Sends every pending field in one call; keys absent from the map go as null. Does nothing
     * when the map is empty.
     */
    private fun saveProfileChanges() {
        if (changedFields.size > 0) {
            // Numeric fields are parsed from their strings here. An empty string, meaning clear,
            // is passed as null, and as 0 for the country and city, which clears them.
            PushSettingsApi.saveProfileInfo(changedFields["first_name"], changedFields["last_name"],
                changedFields["maiden_name"], changedFields["screen_name"],
                changedFields["sex"]?.let { if (it.isEmpty()) null else Integer.parseInt(it) },
                changedFields["relation"]?.let { if (it.isEmpty()) null else Integer.parseInt(it) },
                changedFields["relation_partner_id"]?.let { if (it.isEmpty()) null else Integer.parseInt(it) },
                changedFields["bdate"],
                changedFields["bdate_visibility"]?.let { if (it.isEmpty()) null else Integer.parseInt(it) },
                changedFields["home_town"],
                changedFields["country_id"]?.let { if (it.isEmpty()) 0 else Integer.parseInt(it) },
                changedFields["city_id"]?.let { if (it.isEmpty()) 0 else Integer.parseInt(it) },
                changedFields["status"],
                object : VKApiCallback<VKApiSaveProfileInfoResponse> {
                    override fun success(result: VKApiSaveProfileInfoResponse) {
                        // A reply with a name request is reported by its status. A reply without
                        // one falls to the changed-flag check below.
                        val nameRequest = result.nameRequest

                        if (nameRequest != null) {
                            // Kept so the cancel button acts on the request this save produced.
                            this@ProfileEditFragment.nameRequest = nameRequest

                            when (nameRequest.status) {
                                "success" -> {
                                    context?.let {
                                        k.c.a.g(it).b(getString(R.string.profile_data_success_changed))
                                    }
                                }
                                "processing" -> {
                                    context?.let {
                                        k.c.a.g(it).b(getString(R.string.profile_application_pending))
                                    }
                                }
                                "was_declined" -> {
                                    // repeatDate is in seconds; multiplying by 1000 gives the
                                    // milliseconds Date expects. With 0 or less, the message is
                                    // shown without a date.
                                    if (nameRequest.repeatDate > 0) {
                                        val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
                                        val date = Date(nameRequest.repeatDate.toLong() * 1000)
                                        val datetime = formatter.format(date)
                                        context?.let {
                                            k.c.a.g(it).b(
                                                getString(R.string.profile_was_declined_date) + " " + datetime
                                            )
                                        }
                                    } else {
                                        context?.let {
                                            k.c.a.g(it).b(
                                                getString(R.string.profile_was_declined)
                                            )
                                        }
                                    }
                                }
                                "declined" -> {
                                    context?.let {
                                        k.c.a.g(it).b(getString(R.string.profile_application_denied))
                                    }
                                }
                                "was_accepted" -> {
                                    if (nameRequest.repeatDate > 0) {
                                        val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
                                        val date = Date(nameRequest.repeatDate.toLong() * 1000)
                                        val datetime = formatter.format(date)
                                        context?.let {
                                            k.c.a.g(it).b(
                                                getString(R.string.profile_was_accepted_date) + " " + datetime
                                            )
                                        }
                                    } else {
                                        context?.let {
                                            k.c.a.g(it).b(
                                                getString(R.string.profile_was_accepted)
                                            )
                                        }
                                    }
                                }
                                else -> {
                                    // Counts the save as failed when the reply says nothing
                                    // changed, unless the status was the only field sent, in which
                                    // case it is still reported as saved.
                                    if (!result.changed && (changedFields.size != 1 || !changedFields.containsKey("status"))) {
                                        context?.let {
                                            k.c.a.g(it).b(
                                                it.getString(R.string.profile_none_fields_none_saved)
                                            )
                                        }
                                    } else {
                                        context?.let {
                                            k.c.a.g(it).b(
                                                getString(R.string.profile_data_success_changed)
                                            )
                                        }

                                        // Reloads the form from the server; loadProfile clears
                                        // changedFields when the reply arrives.
                                        loadProfile()
                                    }
                                }
                            }
                        } else {
                            // Same changed-flag rule as in the branch above, for replies that
                            // carry no name request.
                            if (!result.changed && (changedFields.size != 1 || !changedFields.containsKey("status"))) {
                                context?.let {
                                    k.c.a.g(it).b(
                                        getString(R.string.profile_none_fields_none_saved)
                                    )
                                }
                            } else {
                                context?.let {
                                    k.c.a.g(it).b(
                                        getString(R.string.profile_data_success_changed)
                                    )
                                }
                                loadProfile()
                                // Clears the map at once, without waiting for the reload reply.
                                changedFields.clear()
                            }
                        }
                    }

                    override fun fail(error: VKApiExecutionException) {
                        context?.let {
                            // This error code gets its own screen-name message; any other error
                            // shows its toString text.
                            if (error.code == 1260) {
                                Toast.makeText(it, R.string.unfortunately_screen_name, Toast.LENGTH_SHORT)
                                    .show()
                            } else {
                                Toast.makeText(it, error.toString(), Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                })
        }
    }

    /**
     * Fetches the profile and makes it the new baseline, then fills the form. When there are
     * relation requests or a partner, it also fetches those users and lists them.
     */
    private fun loadProfile() {
        PushSettingsApi.getProfileInfo(object : VKApiCallback<VKApiProfileInfoResponse> {
            override fun success(result: VKApiProfileInfoResponse) {
                // Pending edits are dropped because they were measured against the previous
                // profile.
                changedFields.clear()
                profile = result

                // Caching the profile's country and city lets updateCountryField and
                // updateCityField find their titles by id during populateFields.
                result.country?.let { ChatCache.CountryCache.getCountries().add(it) }
                result.city?.let { ConversationCache.CityCache.getCities().add(it) }

                populateFields(result)

                if (result.relationRequests.size > 0 || result.relationPartner != null) {
                    // Partner id comes last, after the request ids; addRelationInfo looks each one
                    // up by id, so order does not matter.
                    val requestUserIds: ArrayList<Int> = arrayListOf()

                    result.relationRequests.forEach { user ->
                        requestUserIds.add(user.id)
                    }

                    result.relationPartner?.let { relationPartner ->
                        requestUserIds.add(relationPartner.id)
                    }

                    UsersApi.getUsers(requestUserIds, callback = object : VKApiCallback<List<User>> {
                            override fun success(users: List<User>) {
                                // Stored for addPartnerInfo, which rebuilds the list when a
                                // partner is picked later.
                                requestUsers = users

                                requestUsers?.let { list ->
                                    addRelationInfo(result, list)
                                }
                            }

                            override fun fail(error: VKApiExecutionException) {
                                // On failure the list is only redrawn with whatever items it
                                // already has.
                                mRequestsRecyclerView.adapter?.notifyDataSetChanged()
                            }
                    })
                }
            }

            override fun fail(error: VKApiExecutionException) {
                // Load failures are only logged; the form keeps its current values.
                Log.e("ProfileEditFragment", error.message)
            }
        })
    }

    /**
     * Copies the profile into the views. Empty values are skipped, so the old text stays in those
     * fields. Does nothing without a context.
     */
    private fun populateFields(profile: VKApiProfileInfoResponse) {
        val context: Context? = context

        if (context != null) {

            // A null sex is passed as 0, which leaves both sex buttons grey.
            updateSexButtons(profile.sex ?: 0)

            if (!TextUtils.isEmpty(profile.firstName)) {
                mEditTextFirstName.setText(profile.firstName)
            }

            if (!TextUtils.isEmpty(profile.lastName)) {
                mEditTextLastName.setText(profile.lastName)
            }

            if (!TextUtils.isEmpty(profile.maidenName)) {
                mEditTextMaidenName.setText(profile.maidenName)
            }

            if (!TextUtils.isEmpty(profile.screenName)) {
                mEditTextScreenName.setText(profile.screenName)
            }

            if (!TextUtils.isEmpty(profile.homeTown)) {
                mEditTextHomeTown.setText(profile.homeTown)
            }

            if (!TextUtils.isEmpty(profile.phone)) {
                mEditTextPhone.setText(profile.phone)
            }

            if (!TextUtils.isEmpty(profile.status)) {
                mEditTextStatus.setText(profile.status)
            }

            if (!TextUtils.isEmpty(profile.bDate)) {
                // Same padding as formatBirthdate: "7.3.1990" is shown as "07.03.1990", and "7.3"
                // as "07.03".
                val arrBDate = profile.bDate!!.split(".")
                if (arrBDate.size >= 2) {
                    val cal = Calendar.getInstance()
                    val day = arrBDate[0].toInt()
                    val month = arrBDate[1].toInt() -1

                    cal.set(if (arrBDate.size > 2) arrBDate[2].toInt() else cal.get(Calendar.YEAR), month, day)

                    val date = cal.time

                    val sdf = (if (arrBDate.size > 2) SimpleDateFormat("dd.MM.yyyy") else SimpleDateFormat("dd.MM"))
                    val bDate = sdf.format(date)
                    mEditTextBDate.setText(bDate)
                }
            }

            // The spinner selections are made after profile was assigned, so when the listeners
            // report them they match the baseline and record nothing.
            mSpinnerBirthdate.setSelection(profile.bDateVisibility)

            // The adapter is replaced first so the relation index falls in the list that matches
            // the loaded sex.
            populateMaritalSpinner()
            mSpinnerMarital.setSelection(profile.relation ?: 0)

            // Also fills or clears the city field, using the caches filled in loadProfile.
            updateCountryField()

            if (profile.nameRequest != null) {
                mNameRequestLayoutView.visibility = View.VISIBLE

                if (!TextUtils.isEmpty(profile.nameRequest!!.firstName)) {
                    mNameRequestNameLayoutView.visibility = View.VISIBLE
                    mNameRequestNameView.text = profile.nameRequest!!.firstName
                } else {
                    mNameRequestNameLayoutView.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(profile.nameRequest!!.lastName)) {
                    mNameRequestLastNameLayoutView.visibility = View.VISIBLE
                    mNameRequestLastNameView.text = profile.nameRequest!!.lastName
                } else {
                    mNameRequestLastNameLayoutView.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(profile.nameRequest!!.status)) {
                    mNameRequestStatusView.visibility = View.VISIBLE

                    // Maps the request status to a message; an unknown status shows an empty text.
                    // repeatDate is in seconds and is shown as "dd.MM.yyyy HH:mm".
                    mNameRequestStatusView.text = when (profile.nameRequest!!.status) {
                        "success" -> getString(R.string.profile_data_success_changed)
                        "processing" -> getString(R.string.profile_application_pending)
                        "was_declined" -> {
                            if (profile.nameRequest!!.repeatDate > 0) {
                                val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
                                val date = Date(profile.nameRequest!!.repeatDate.toLong() * 1000)
                                val datetime = formatter.format(date)
                                getString(R.string.profile_was_declined_date) + " " + datetime
                            } else {
                                getString(R.string.profile_was_declined)
                            }
                        }
                        "declined" -> getString(R.string.profile_application_denied)
                        "was_accepted" -> {
                            if (profile.nameRequest!!.repeatDate > 0) {
                                val formatter = SimpleDateFormat("dd.MM.yyyy HH:mm")
                                val date = Date(profile.nameRequest!!.repeatDate.toLong() * 1000)
                                val datetime = formatter.format(date)
                                getString(R.string.profile_was_accepted_date) + " " + datetime
                            } else {
                                getString(R.string.profile_was_accepted)
                            }
                        }
                        else -> ""
                    }
                } else {
                    mNameRequestStatusView.visibility = View.GONE
                }

                // The listener is set again on each populate, replacing the previous one.
                mCancelNameRequestButton.setOnClickListener {
                    // Prefers the request returned by the latest save, since the profile copy may
                    // be older.
                    val request: NameRequest? = nameRequest ?: this@ProfileEditFragment.profile?.nameRequest
                    val nameRequestId: Int? = request?.id

                    PushSettingsApi.cancelNameRequest(nameRequestId, object : VKApiCallback<VKApiSaveProfileInfoResponse> {
                        override fun success(result: VKApiSaveProfileInfoResponse) {
                            // Only a reply that reports a change shows the message and reloads;
                            // otherwise nothing is shown.
                            if (result.changed) {
                                this@ProfileEditFragment.context?.let {
                                    k.c.a.g(it).b(getString(R.string.profile_data_success_changed))
                                }
                                loadProfile()
                            }
                        }
                        override fun fail(error: VKApiExecutionException) {
                            this@ProfileEditFragment.context?.let {
                                k.c.a.g(it).b(getString(R.string.an_error_occurred) + ": " + error.message)
                            }
                        }
                    })
                }
            } else {
                mNameRequestLayoutView.visibility = View.GONE
            }
        }
    }

    /**
     * Opens SelectUserActivity limited to the opposite sex code of the user: 1 becomes 2, 2
     * becomes 1, and any other value gives 0. The result returns to onActivityResult under request
     * code 101.
     */
    private fun openPartnerPicker() {
        val intent = Intent(activity, SelectUserActivity::class.java)

        val relationSexTo = when (user?.sex) {
            1 -> 2
            2 -> 1
            else -> 0
        }
        intent.putExtra("SelectUserActivity.sex", relationSexTo)
        startActivityForResult(intent, 101)
    }

    /**
     * Rebuilds the marital adapter from the loaded sex: code 1 uses the female statuses, and null
     * or any other code uses the male ones. Does nothing without a context.
     */
    private fun populateMaritalSpinner() {
        val context: Context? = context

        if (context != null) {
            val sex = profile?.sex
            val strMaleStatuses = context.resources.getStringArray(R.array.male_status)
            val strFemaleStatuses = context.resources.getStringArray(R.array.female_status)

            val reMaritalAdapter: ArrayAdapter<String> =
                if (sex == null) object : ArrayAdapter<String>(context, R.layout.spinner_field_item, strMaleStatuses) {
                    // Shows the item in the theme's main text colour
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getView(position, convertView, parent)
                        val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
                        (view as? TextView)?.let { it.setTextColor(attributes.getColor(0, it.currentTextColor)) }
                        attributes.recycle()
                        return view
                    }
                }
                else if (sex == 1) object : ArrayAdapter<String>(context, R.layout.spinner_field_item, strFemaleStatuses) {
                    // Shows the item in the theme's main text colour
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getView(position, convertView, parent)
                        val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
                        (view as? TextView)?.let { it.setTextColor(attributes.getColor(0, it.currentTextColor)) }
                        attributes.recycle()
                        return view
                    }
                }
                else object : ArrayAdapter<String>(context, R.layout.spinner_field_item, strMaleStatuses) {
                    // Shows the item in the theme's main text colour
                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                        val view = super.getView(position, convertView, parent)
                        val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
                        (view as? TextView)?.let { it.setTextColor(attributes.getColor(0, it.currentTextColor)) }
                        attributes.recycle()
                        return view
                    }
                }

            // Apply the adapter to the spinner
            reMaritalAdapter.setDropDownViewResource(R.layout.spinner_item)
            // Replacing the adapter resets the spinner's selection, so callers select the relation
            // afterwards.
            mSpinnerMarital.adapter = reMaritalAdapter
        }
    }

    /**
     * Shows the cached title of the profile's city and enables the field. When the id is missing
     * or not cached, it empties the field and shows the city hint.
     */
    private fun updateCityField() {
        val cityId: Int? = profile?.city?.id
        val city: VKApiCity? = if (cityId != null) ConversationCache.CityCache.getCity(cityId) else null

        if (city != null) {
            mEditTextCity.setText(city.title)
            mEditTextCity.isEnabled = true
        } else {
            mEditTextCity.setText("")
            mEditTextCity.hint = getString(R.string.city)
        }
    }

    /**
     * Shows the cached title of the profile's country and then fills the city. When there is no
     * cached country, it clears both fields and drops a pending city change.
     */
    private fun updateCountryField() {
        val countryId: Int? = profile?.country?.id
        val country: VKApiCountry? = if (countryId != null) ChatCache.CountryCache.getCountry(countryId) else null

        if (country != null) {
            mEditTextCountry.setText(country.title)
            mEditTextCity.isEnabled = true
            updateCityField()
        } else {
            // The city field is disabled only when a country id exists but its title is not
            // cached; with no country id, its enabled state is left as it is.
            if (countryId != null) {
                mEditTextCity.isEnabled = false
            }

            mEditTextCountry.setText("")
            mEditTextCountry.hint = getString(R.string.country)

            changedFields.remove("city_id")
            mEditTextCity.setText("")
            mEditTextCity.hint = getString(R.string.city)
        }
    }

    /**
     * Refills the form from the stored profile when one is loaded, then redoes the country,
     * marital list and relation selection, which also run with no profile.
     */
    private fun refreshFormFields(context: Context?) {
        val profile = profile

        if (profile != null) {
            populateFields(profile)
        }

        // With no profile, this clears the country and city fields and drops a pending city
        // change.
        updateCountryField()
        populateMaritalSpinner()
        selectRelationStatus()
    }

    /**
     * Reapplies the toolbar colour on every start, so a colour chosen elsewhere shows when
     * returning.
     */
    override fun onStart() {
        super.onStart()

        val context = context

        if (context != null) {
            mToolbar.setBackgroundColor(getToolbarColor(context))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Required for the fragment to receive onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The ?. call does nothing while requestsAdapter is still null.
        requestsAdapter?.setGlide(Glide.with(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_profile_edit, container, false)
        ButterKnife.bind(this, view)

        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity).supportActionBar?.setHomeButtonEnabled(true)
        }

        context?.let {
            mToolbar.setBackgroundColor(getToolbarColor(it))
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ButterKnife.bind(this, view)

        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
            (activity as AppCompatActivity).supportActionBar?.setHomeButtonEnabled(true)
        }

        context?.let {
            mToolbar.setBackgroundColor(getToolbarColor(it))
        }

        val arguments = arguments

        // The argument key is read as a Parcelable User; without it, the signed-in account's user
        // is used.
        if (arguments != null && arguments.containsKey("com.alsarex.kontakt.activity.UserActivity.user")) {
            user = arguments.getParcelable("com.alsarex.kontakt.activity.UserActivity.user")
        }

        if (user == null) {
            user = AccountManager.getUser()
        }

        val strMaleStatuses = context?.resources?.getStringArray(R.array.male_status) ?: arrayOf()
        val strFemaleStatuses = context?.resources?.getStringArray(R.array.female_status) ?: arrayOf()
        val bdateVisibilities = context?.resources?.getStringArray(R.array.profile_bdate_visibilities) ?: arrayOf()
        // Falls back to 0 unless profile still holds a value loaded earlier by this fragment
        // instance.
        val relation: Int = profile?.relation ?: 0
        val bdateVisibility: Int = profile?.bDateVisibility ?: 0

        requestsAdapter = GlideAdapter(Glide.with(this))
        layoutManager = StickyHeadersLinearLayoutManager(activity)

        mRequestsRecyclerView.adapter = requestsAdapter
        mRequestsRecyclerView.layoutManager = layoutManager

        // Clearing the city sends "" only if the loaded profile had a city; otherwise a pending
        // city pick is just dropped.
        mClearCity.setOnClickListener {
            mEditTextCity.setText("")
            if (profile?.city != null) changedFields["city_id"] = "" else changedFields.remove("city_id")
            onFieldsChanged()
        }

        // Clearing the country also clears the city. Each one sends "" only if the loaded profile
        // had a value.
        mClearCountry.setOnClickListener {
            mEditTextCountry.setText("")
            mEditTextCity.setText("")

            if (profile?.city != null) changedFields["city_id"] = "" else changedFields.remove("city_id")
            if (profile?.country != null) changedFields["country_id"] = "" else changedFields.remove("country_id")
            onFieldsChanged()
        }

        context?.let {
            updateSexButtons(profile?.sex ?: 0)
            // Pressing the button that matches the loaded sex drops the pending change; any other
            // state records code "2". The marital list then switches to male statuses at the same
            // index: pending relation first, then the loaded one, then 0.
            mButtonMale.setOnClickListener { _ ->
                if (profile?.sex == 2) changedFields.remove("sex") else changedFields["sex"] = "2"
                updateSexButtons(2)

                val maritalAdapter = ArrayAdapter(it, R.layout.spinner_field_item, strMaleStatuses)
                maritalAdapter.setDropDownViewResource(R.layout.spinner_item)
                mSpinnerMarital.adapter = maritalAdapter
                mSpinnerMarital.setSelection(changedFields["relation"]?.toIntOrNull() ?: profile?.relation ?: 0)

                onFieldsChanged()
            }
            // Mirror of the male button for code "1" and the female status list.
            mButtonFemale.setOnClickListener { _ ->
                if (profile?.sex == 1) changedFields.remove("sex") else changedFields["sex"] = "1"
                updateSexButtons(1)

                val maritalAdapter = ArrayAdapter(it, R.layout.spinner_field_item, strFemaleStatuses)
                maritalAdapter.setDropDownViewResource(R.layout.spinner_item)
                mSpinnerMarital.adapter = maritalAdapter
                mSpinnerMarital.setSelection(changedFields["relation"]?.toIntOrNull() ?: profile?.relation ?: 0)

                onFieldsChanged()
            }

            // Starts with the male status list; populateMaritalSpinner swaps in the list for the
            // loaded sex once a profile arrives.
            val reMaritalAdapter = ArrayAdapter(it, R.layout.spinner_field_item, strMaleStatuses)

            // Apply the adapter to the spinner
            reMaritalAdapter.setDropDownViewResource(R.layout.spinner_item)
            mSpinnerMarital.adapter = reMaritalAdapter

            mSpinnerMarital.setSelection(relation)
            // The listener is set after the first selection so it is in place for later picks.
            mSpinnerMarital.onItemSelectedListener = relationListener

            val birthdateVisibilityAdapter = object : ArrayAdapter<String>(it, R.layout.spinner_field_item, bdateVisibilities) {
                // Shows the item in the theme's main text colour
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    val itemView = super.getView(position, convertView, parent)
                    val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
                    (itemView as? TextView)?.let { textView ->
                        textView.setTextColor(attributes.getColor(0, textView.currentTextColor))
                    }
                    attributes.recycle()
                    return itemView
                }
            }

            // Apply the adapter to the spinner
            birthdateVisibilityAdapter.setDropDownViewResource(R.layout.spinner_item)
            mSpinnerBirthdate.adapter = birthdateVisibilityAdapter

            mSpinnerBirthdate.setSelection(bdateVisibility)
            mSpinnerBirthdate.onItemSelectedListener = bdateVisibilityListener
        }

        // Both the click and the focus listeners open the picker, so reaching the field by
        // keyboard also opens it.
        mEditTextCountry.setOnClickListener {
            showCountryPicker()
        }

        mEditTextCountry.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showCountryPicker()
            }
        }

        // The city stays disabled until a country is known, because its search needs a country.
        mEditTextCity.isEnabled = false

        mEditTextCity.setOnClickListener {
            showCityPicker()
        }

        mEditTextCity.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showCityPicker()
            }
        }

        mEditTextBDate.setOnClickListener {
            showBirthdatePicker()
        }

        mEditTextBDate.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                showBirthdatePicker()
            }
        }

        // Run before any profile is loaded, this shows the form's empty state; loadProfile below
        // fills it in later.
        refreshClearButton()
        refreshFormFields(context)

        // Drops all pending changes and the picked partner, empties the text fields, then refills
        // them from the loaded profile. Fields with a stored value therefore return to it rather
        // than staying blank.
        mClearButton.setOnClickListener {
            changedFields.clear()
            partner = null
            mEditTextFirstName.setText("")
            mEditTextLastName.setText("")
            mEditTextMaidenName.setText("")
            mEditTextScreenName.setText("")
            mEditTextHomeTown.setText("")
            mEditTextStatus.setText("")
            mEditTextBDate.setText("")
            refreshClearButton()
            refreshFormFields(context)
        }

        // The toolbar header is set only when a user was found, either from the arguments or from
        // the account.
        if (user != null) {
            setupToolbar()
        }

        // Started after all listeners are set, so the reply finds the views ready.
        loadProfile()

        mButtonChoosePartner.setOnClickListener { openPartnerPicker() }

        mSaveButton.setOnClickListener { confirmSave() }
    }

    /**
     * Sets the toolbar as the action bar with an up button and shows the user in it. Does nothing
     * unless the host is an AppCompatActivity.
     */
    fun setupToolbar() {
        if (activity is AppCompatActivity) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)

            val actionBar = (activity as AppCompatActivity).supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)

            mToolbar.setUser(activity, user)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Accepts only an OK result for the partner request code 101 that carries a user extra;
        // any other result leaves partner unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 101 && data != null && data.hasExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user")) {
            this.partner = data.getParcelableExtra("com.alsarex.kontakt.activity.UserObjectsActivity.user")

            if (partner != null) {
                // The new partner is listed with any stored requests; it is sent on the next save
                // through collectFormChanges.
                addPartnerInfo(partner, profile, requestUsers)
            }
        }
    }

    /**
     * Rebuilds the list with the partner picked in this session under a header. It then adds each
     * relation request whose id findById resolves in users. The list is redrawn even without a
     * context.
     */
    private fun addPartnerInfo(partner: User?, profile: VKApiProfileInfoResponse?, users: List<User>?) {
        val context = context

        if (context != null) {
            requestsAdapter?.items?.clear()

            if (partner != null) {
                val header = context.getString(R.string.profile_you_indicated_marital)
                requestsAdapter?.items?.add(InfoAdapter.Header(header))
                requestsAdapter?.items?.add(partner)
            }

            // Without fetched users the request section is left out, since it has no User objects
            // to show.
            if (profile != null && users != null && profile.relationRequests.size > 0) {
                val header = context.getString(R.string.profile_you_were_indicated_marital)
                requestsAdapter?.items?.add(InfoAdapter.Header(header))

                profile.relationRequests.forEach { p ->
                    val user = users.findById(p.id)

                    if (user != null) {
                        requestsAdapter?.items?.add(user)
                    }
                }
            }
        }

        mRequestsRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Rebuilds the list from a loaded profile: the stored partner, with a pending note when
     * relationPending is 1, followed by the requesting users. Ids not found in users are skipped.
     */
    private fun addRelationInfo(profile: VKApiProfileInfoResponse, users: List<User>) {
        requestsAdapter?.items?.clear()

        val context = context

        if (context != null) {

            val relationPartner = profile.relationPartner
            if (relationPartner != null) {
                val user = users.findById(relationPartner.id)

                if (user != null) {
                    var header = context.getString(R.string.profile_you_indicated_marital)

                    if (profile.relationPending == 1) {
                        header += (" " + context.getString(R.string.profile_relation_pending))
                    }

                    requestsAdapter?.items?.add(InfoAdapter.Header(header))
                    requestsAdapter?.items?.add(user)
                }
            }

            if (profile.relationRequests.size > 0) {
                val header = context.getString(R.string.profile_you_were_indicated_marital)
                requestsAdapter?.items?.add(InfoAdapter.Header(header))

                profile.relationRequests.forEach { p ->
                    val user = users.findById(p.id)

                    if (user != null) {
                        requestsAdapter?.items?.add(user)
                    }
                }
            }
        }

        mRequestsRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * A picked country is cached so updateCountryField can resolve its title later, and it is
     * recorded as "country_id". Null drops that entry and disables the city field.
     */
    override fun onCountrySelected(country: Country?) {

        if (country != null) {
            ChatCache.CountryCache.getCountries().add(country)
            changedFields["country_id"] = country.id.toString()
            mEditTextCountry.setText(country.title)
            mEditTextCity.isEnabled = true
        } else {
            changedFields.remove("country_id")
            mEditTextCountry.setText("")
            mEditTextCountry.hint = getString(R.string.country)
            mEditTextCity.isEnabled = false
        }

        // Any country change drops the chosen city, since the city must belong to the new country.
        changedFields.remove("city_id")
        mEditTextCity.setText("")
        mEditTextCity.hint = getString(R.string.city)

        onFieldsChanged()
    }

    /**
     * A picked city is cached for updateCityField and recorded as "city_id"; null drops that entry
     * and empties the field.
     */
    override fun onCitySelected(city: City?) {
        if (city != null) {
            ConversationCache.CityCache.getCities().add(city)
            changedFields["city_id"] = city.id.toString()
            mEditTextCity.setText(city.title)
            mEditTextCity.isEnabled = true
        } else {
            changedFields.remove("city_id")
            mEditTextCity.setText("")
            mEditTextCity.hint = getString(R.string.city)
        }

        onFieldsChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.profile_edit_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Home closes the host activity, and save runs the same confirmation as the save button. It
     * returns true for every item, so no item reaches the host's handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                activity?.finish()
            }
            R.id.action_save -> {
                confirmSave()
            }
        }

        return true
    }
}
