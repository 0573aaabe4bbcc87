/*
 * Shows a form for banning a user from a group and sends the ban request. Owner and group ids and
 * admin flags come from the arguments or saved state. A date dialog followed by a time dialog sets
 * the ban end time, which TimeUtils converts to epoch seconds and which is then shown as text. The
 * send button passes the ids, end time, reason index, comment and switch state to GroupsApi.ban.
 * BanCallback reports the result with a toast. Views are bound in onCreateView, so listeners and
 * adapters are attached in onViewCreated, once the views exist.
 */
package app.settings

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.DatePicker
import android.widget.TimePicker
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import api.APIManager
import app.kontakt.extensions.applySwitchTintDark
import app.kontakt.extensions.getToolbarColor
import app.util.TimeUtils
import app.vk.api.GroupsApi
import com.alsarex.kontakt.R
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.util.Calendar

class GroupBanFragment : Fragment() {
    private var adminLevel: Int = 0
    private var isAdmin: Boolean = false
    private var ownerId: Int = 0
    private var groupId: Int = 0
    private var toolbar: Toolbar? = null
    private var commentInput: AppCompatEditText? = null
    private var sw: SwitchCompat? = null
    private var endDateLayout: ConstraintLayout? = null
    private var delayedDateText: AppCompatTextView? = null
    /**
     * Holds epoch seconds and stays 0 until a date and a time have both been picked. setBanEndDate
     * treats any value not above zero as having no date.
     */
    private var banEndDate: Long = 0L
    private var reason: AppCompatSpinner? = null
    private var btnSend: Button? = null
    /**
     * Inflates the layout and caches each child view in a nullable field. Later methods use these
     * fields through safe calls.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_group_ban, container, false)
        toolbar = v.findViewById(R.id.toolbar)
        commentInput = v.findViewById(R.id.commentInput)
        sw = v.findViewById(R.id.switchComment)
        endDateLayout = v.findViewById(R.id.layoutEndDate)
        delayedDateText = v.findViewById(R.id.date_delayed)
        reason = v.findViewById(R.id.spinnerReason)
        btnSend = v.findViewById(R.id.button_ok)
        sw?.let {
            it.applySwitchTintDark()
        }
        return v
    }

    /**
     * Reads arguments first and saved state second, so a saved value overrides the argument under
     * the same key. Keys that are absent leave the defaults of 0 or false.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            if (arguments!!.containsKey("owner_id"))
                ownerId = arguments!!.getInt("owner_id")
            if (arguments!!.containsKey("group_id"))
                groupId = arguments!!.getInt("group_id")
            if (arguments!!.containsKey("is_admin"))
                isAdmin = arguments!!.getBoolean("is_admin")
            if (arguments!!.containsKey("admin_level"))
                adminLevel = arguments!!.getInt("admin_level")
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("owner_id"))
                ownerId = savedInstanceState.getInt("owner_id")
            if (savedInstanceState.containsKey("group_id"))
                groupId = savedInstanceState.getInt("group_id")
            if (savedInstanceState.containsKey("is_admin"))
                isAdmin = savedInstanceState.getBoolean("is_admin")
            if (savedInstanceState.containsKey("admin_level"))
                adminLevel = savedInstanceState.getInt("admin_level")
        }
        setMenuVisibility(true)
        setHasOptionsMenu(true)
    }

    /**
     * Reads the same four keys again with the same precedence, then sets up the toolbar, the
     * comment field, the reason spinner and the click listeners.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        if (arguments != null) {
            if (arguments!!.containsKey("owner_id"))
                ownerId = arguments!!.getInt("owner_id")
            if (arguments!!.containsKey("group_id"))
                groupId = arguments!!.getInt("group_id")
            if (arguments!!.containsKey("is_admin"))
                isAdmin = arguments!!.getBoolean("is_admin")
            if (arguments!!.containsKey("admin_level"))
                adminLevel = arguments!!.getInt("admin_level")
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("owner_id"))
                ownerId = savedInstanceState.getInt("owner_id")
            if (savedInstanceState.containsKey("group_id"))
                groupId = savedInstanceState.getInt("group_id")
            if (savedInstanceState.containsKey("is_admin"))
                isAdmin = savedInstanceState.getBoolean("is_admin")
            if (savedInstanceState.containsKey("admin_level"))
                adminLevel = savedInstanceState.getInt("admin_level")
        }
        // Initialize toolbar
        val activity = activity
        // The toolbar becomes the support action bar only when the host is an AppCompatActivity.
        // Otherwise no up arrow or title is set.
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            val supportActionBar = activity.supportActionBar
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.title = activity.getString(R.string.groups_ban_user_title)
        }
        context?.let { context ->
            val color = context.getToolbarColor()
            toolbar?.setBackgroundColor(color)
        }
        // Makes the comment field multi-line. IME_FLAG_NO_ENTER_ACTION keeps Enter inserting a
        // newline instead of triggering an editor action, and the raw input type adds sentence
        // caps, autocorrect and multi-line input.
        commentInput?.run {
            setSingleLine(false)
            imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
            setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT or InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        }
        // Sets resize mode on the host activity's window so the form shrinks above the keyboard.
        // The setting belongs to the window, not to this fragment.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        endDateLayout?.setOnClickListener { showDatePicker(it) }
        // Without a context this falls back to an empty array, although in that case the adapter
        // below is not created at all.
        val reasons = context?.resources?.getStringArray(R.array.group_ban_reasons) ?: arrayOf()
        context?.let { context ->
            val adapter = ArrayAdapter(context, R.layout.spinner_field_item, reasons)
            adapter.setDropDownViewResource(R.layout.spinner_item)
            reason?.adapter = adapter
            // Starts on the first reason. submitBan sends the selected position, not the text, so
            // the order of group_ban_reasons decides which index goes to the API.
            reason?.setSelection(0)
        }
        btnSend?.setOnClickListener { submitBan(it) }
    }

    /**
     * Writes only these four values, under the same keys that onCreate and onViewCreated read
     * back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("owner_id", ownerId)
        outState.putInt("group_id", groupId)
        outState.putBoolean("is_admin", isAdmin)
        outState.putInt("admin_level", adminLevel)
    }

    /**
     * Reapplies the toolbar colour each time the fragment resumes, so a new result from
     * getToolbarColor shows when the user returns.
     */
    override fun onResume() {
        super.onResume()
        context?.let { context ->
            val color = context.getToolbarColor()
            toolbar?.setBackgroundColor(color)
        }
    }

    /**
     * Opens at today's date. Picking a date chains to the time dialog. Cancelling either dialog
     * leaves banEndDate and the shown text unchanged.
     */
    private fun showDatePicker(v: View) {
        // Use the current date as the default date in the picker
        val c = Calendar.getInstance()
        val year = c.get(Calendar.YEAR)
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)

        // Create a new DatePickerDialog and show it
        context?.let {
            DatePickerDialog(
                    it,
                    DatePickerDialog.OnDateSetListener { picker, y, mo, d -> showTimePicker(picker, y, mo, d) },
                    year,
                    month,
                    day
            ).show()
        }
    }

    /**
     * Opens at the current hour and minute. The last argument, false, selects the 12-hour view.
     */
    private fun showTimePicker(picker: DatePicker, y: Int, mo: Int, d: Int) {
        val c = Calendar.getInstance()
        val hour = c.get(Calendar.HOUR_OF_DAY)
        val minute = c.get(Calendar.MINUTE)

        val timePickerDialog = TimePickerDialog(getContext(), object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(view: TimePicker, h: Int, m: Int) {
                applyBanDate(d, mo, y, view, h, m)
            }
        }, hour, minute, false)
        timePickerDialog.show()
    }

    /**
     * DatePicker months are zero-based, so mo indexes the months array directly; for example, mo =
     * 2 picks the third entry, lowercased. The text set here is then replaced by setBanEndDate,
     * which formats it again from the stored epoch value.
     */
    private fun applyBanDate(d: Int, mo: Int, y: Int, view: TimePicker, h: Int, m: Int) {
        context?.let {
            val dateString = String.format(
                    getString(R.string.groups_ban_date),
                    d,
                    it.resources.getStringArray(R.array.months)[mo].lowercase(),
                    y,
                    h,
                    m
            )
            delayedDateText?.text = dateString
            // TimeUtils.toEpochSeconds takes minute first and year last, the reverse of the dialog
            // order.
            val date = TimeUtils.toEpochSeconds(m, h, d, mo, y)
            setBanEndDate(date)
        }
    }

    /**
     * Falls back to reason 0, an empty comment and false when a view is missing. banEndDate is
     * sent as stored, including 0 when no date was picked.
     */
    private fun submitBan(v: View) {
        val reason: Int = reason?.selectedItemPosition ?: 0
        val comment: String = commentInput?.text?.toString() ?: ""
        val showComment = sw?.isChecked ?: false
        GroupsApi.ban(groupId, ownerId, banEndDate, reason, comment, showComment, BanCallback(this))
    }

    /**
     * Rebuilds the text from the stored epoch value through TimeUtils rather than from the dialog
     * fields, so the shown time matches what submitBan will send.
     */
    private fun setBanEndDate(date: Long) {
        banEndDate = date
        if (banEndDate > 0L) {
            val day = TimeUtils.getDayOfMonth(banEndDate)
            val monthIndex = TimeUtils.getMonthOfYear(banEndDate)
            val year = TimeUtils.getYear(banEndDate)
            val hour = TimeUtils.getHourOfDay(banEndDate)
            val minute = TimeUtils.getMinuteOfHour(banEndDate)
            delayedDateText?.visibility = View.VISIBLE
            var monthName = ""
            val resources = context?.resources
            // Without resources the month name stays empty, but the rest of the date is still
            // formatted.
            if (resources != null) {
                val months = resources.getStringArray(R.array.months)
                if (months != null) {
                    monthName = months[monthIndex]
                            ?.lowercase()
                            ?: ""
                }
            }
            val dateString = String.format(
                    getString(R.string.groups_ban_date),
                    day,
                    monthName,
                    year,
                    hour,
                    minute
            )
            delayedDateText?.text = dateString
        } else {
            delayedDateText?.visibility = View.GONE
            delayedDateText?.text = ""
        }
    }

    /**
     * Holds the fragment that started the request and turns the API result into a toast. It checks
     * the fragment's context before showing a toast.
     */
    class BanCallback(private val fragment: GroupBanFragment) : APIManager.ActionCallback() {
        /**
         * Calls the base handler first. It shows the exception's text, or a generic message when
         * the error is null.
         */
        override fun onError(error: VKApiExecutionException?) {
            super.onError(error)
            fragment.context?.let {
                Toast.makeText(it, error?.toString() ?: fragment.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * On success it finishes the whole host activity, not just this fragment, so the ban form
         * closes with it.
         */
        override fun onSuccess() {
            fragment.context?.let {
                Toast.makeText(it, fragment.getString(R.string.groups_banned_user), Toast.LENGTH_SHORT).show()
            }
            fragment.activity?.finish()
        }
    }

    companion object
}
