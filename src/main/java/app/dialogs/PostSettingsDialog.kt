/*
 * Builds a column of switches in code, with the options chosen from the arguments. Admins get
 * from-group, signed and ads mark. A positive owner_id adds friends-only. Non-edit posts add
 * delayed publishing. Twitter, Facebook and close-comments are always shown. Each change goes to
 * the parent fragment's Listener, looked up again at the moment of the change, so a dialog without
 * such a parent drops every change.
 */
package app.dialogs

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.FragmentManager
import com.alsarex.kontakt.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Calendar

/**
 * Post options (author, audience, delayed publishing, export, comments, ads mark, signature).
 * Reads the current values from its arguments and reports each change to the parent fragment.
 */
class PostSettingsDialog : BottomSheetDialogFragment() {

    interface Listener {
        fun onFromGroupChanged(view: View, value: Boolean)
        fun onOnlyForFriendsChanged(view: View, value: Boolean)
        fun onDelayedChanged(view: View, value: Boolean)
        fun onTwitterChanged(view: View, value: Boolean)
        fun onFacebookChanged(view: View, value: Boolean)
        fun onCloseCommentsChanged(view: View, value: Boolean)
        fun onMarkAsAdsChanged(view: View, value: Boolean)
        fun onSignedChanged(view: View, value: Boolean)
        fun onDelayedDateChanged(view: View, value: Long)
    }

    companion object {
        /**
         * The FragmentManager is kept in a field, not in the arguments, so it is lost if the
         * dialog is recreated.
         */
        fun newInstance(manager: FragmentManager, args: Bundle): PostSettingsDialog {
            val dialog = PostSettingsDialog()
            dialog.manager = manager
            dialog.arguments = args
            return dialog
        }
    }

    private var manager: FragmentManager? = null

    /**
     * Looked up on each use, so it follows the current parent fragment.
     */
    private val listener: Listener?
        get() = parentFragment as? Listener

    fun show() {
        // Does nothing without a manager. The dialog is shown under its own tag, which is still
        // null before it is added.
        manager?.let { show(it, tag) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = arguments ?: Bundle()
        val isAdmin = args.getBoolean("is_admin", false)
        val ownerId = args.getInt("owner_id", 0)
        val layout = LinearLayout(inflater.context)
        layout.orientation = LinearLayout.VERTICAL

        // The listener is set after isChecked, so the starting value does not fire a change.
        fun addSwitch(textRes: Int, checked: Boolean, onChanged: (View, Boolean) -> Unit) {
            val switch = SwitchCompat(inflater.context)
            switch.setText(textRes)
            switch.isChecked = checked
            switch.setOnCheckedChangeListener { view, value -> onChanged(view, value) }
            layout.addView(switch)
        }

        if (isAdmin) {
            addSwitch(R.string.post_settings_from_group, args.getBoolean("from_group")) { v, value -> listener?.onFromGroupChanged(v, value) }
            addSwitch(R.string.post_settings_signed, args.getBoolean("signed")) { v, value -> listener?.onSignedChanged(v, value) }
            addSwitch(R.string.post_settings_mark_as_ads, args.getBoolean("mark_as_ads")) { v, value -> listener?.onMarkAsAdsChanged(v, value) }
        }
        if (ownerId > 0) {
            addSwitch(R.string.post_settings_friends_only, args.getBoolean("only_for_friends")) { v, value -> listener?.onOnlyForFriendsChanged(v, value) }
        }
        if (!args.getBoolean("is_edit")) {
            addSwitch(R.string.post_settings_delayed, args.getBoolean("is_delayed")) { v, value ->
                listener?.onDelayedChanged(v, value)
                // Turning delayed publishing on opens the picker at the stored delayed_date.
                // Turning it off only reports the change.
                if (value) pickDate(v, args.getLong("delayed_date"))
            }
        }
        addSwitch(R.string.profile_twitter, args.getBoolean("twitter")) { v, value -> listener?.onTwitterChanged(v, value) }
        addSwitch(R.string.profile_facebook, args.getBoolean("facebook")) { v, value -> listener?.onFacebookChanged(v, value) }
        addSwitch(R.string.post_settings_close_comments, args.getBoolean("close_comments")) { v, value -> listener?.onCloseCommentsChanged(v, value) }
        return layout
    }

    /**
     * Asks for a date, then a time; the result goes to the listener in epoch seconds.
     */
    private fun pickDate(view: View, currentSeconds: Long) {
        val calendar = Calendar.getInstance()
        // A value of 0 or less starts the picker at the current time. Otherwise seconds become
        // milliseconds, for example 3600 becomes 3,600,000.
        if (currentSeconds > 0) calendar.timeInMillis = currentSeconds * 1000
        // If either picker is cancelled, nothing is reported and the switch stays on.
        DatePickerDialog(view.context, { _, year, month, day ->
            calendar.set(year, month, day)
            TimePickerDialog(view.context, { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                // Dividing by 1000 truncates to whole seconds. The seconds field keeps the
                // calendar's earlier value.
                listener?.onDelayedDateChanged(view, calendar.timeInMillis / 1000)
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
    }
}
