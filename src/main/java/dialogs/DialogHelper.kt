/*
 * Builds, styles and shows AlertDialogs for language choice, confirmations, terms of use, a
 * checkbox prompt, text and password input, duration and option pickers, story sources and
 * sharing. Most builders follow the same order: choose a theme, read styled attributes from the
 * context theme, color the title (and sometimes the message) with a span, inflate a custom layout,
 * create the dialog, set its window background, recycle the attributes, call applyButtonColors,
 * then show. Results reach the caller through the nested listener interfaces or platform click
 * listeners, and most methods that accept a nullable Context return early, showing nothing, when
 * it is null. No state is kept between calls.
 */
package dialogs

import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.core.widget.CompoundButtonCompat
import app.data.LanguageManager
import app.kontakt.extensions.NavigationUtils
import app.util.PrefsHelper
import com.alsarex.common.LollipopFixedWebView
import com.alsarex.kontakt.R
import com.google.android.material.textfield.TextInputEditText
import java.io.InputStreamReader
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import app.dialogs.MusicSearchView

object DialogHelper {

    /**
     * Callback for the do-not-disturb picker; the duration arrives in seconds, or as -1 for the
     * unbounded option.
     */
    interface DurationListener {
        fun onDurationSelected(dialog: DialogInterface, durationInSeconds: Int)
        fun onCancel(dialog: DialogInterface)
    }

    /**
     * Used for typed text and also by the option pickers, which pass fixed values such as "on",
     * "off", "fr_of_fr" or "mutual" instead of user input.
     */
    interface TextInputListener {
        fun onTextInput(dialog: DialogInterface, text: String)
        fun onCancel(dialog: DialogInterface)
    }

    /**
     * Receives both password fields as strings; a field that could not be found arrives as an
     * empty string.
     */
    interface PasswordListener {
        fun onPasswordsEntered(dialog: DialogInterface, oldPassword: String, newPassword: String)
        fun onCancel(dialog: DialogInterface)
    }

    interface DismissListener {
        fun onDismiss(dialog: DialogInterface)
    }

    /**
     * One callback per story source; showStorySourceDialog dismisses the dialog before invoking
     * any of these.
     */
    interface StorySourceListener {
        fun onCameraPhoto()
        fun onCameraVideo()
        fun onGalleryPhoto()
        fun onGalleryVideo()
    }

    interface ViewClickListener {
        fun onFirstClick(item: View)
        fun onSecondClick(item: View)
    }

    // Применить цвета к кнопкам диалога (YES/NO/Neutral)
    private fun applyButtonColors(context: Context, dialog: AlertDialog) {
        // The tint is read once, when this method runs, so a color change made after this call
        // will not reach an already-built dialog.
        val tintColor = NavigationUtils.getSelectedColor(context)

        // Buttons only exist after the dialog is shown, so the colors are applied in the show
        // listener; this replaces any show listener set earlier, and the method must run before
        // show() or the first display is left uncolored.
        dialog.setOnShowListener {
            // Safe calls keep this harmless when a dialog has no button of a given kind; positive
            // and neutral get the accent tint, negative a fixed red.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(tintColor)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(context, R.color.red_300))
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(tintColor)
        }
    }

    fun showLanguageDialog(context: Context?, positiveListener: DialogInterface.OnClickListener) {
        if (context == null) {
            return
        }

        // The list index in this array must line up with the index used by LanguageManager,
        // because the selection is passed on as that same index.
        val myLanguagesArray = context.resources.getStringArray(R.array.language_names)
        val current = LanguageManager.getLanguageIndex()

        // Passing a null item listener still lets the list track the checked row, which the
        // positive button reads back through listView.
        val mDialog = AlertDialog.Builder(context, R.style.SingleChoiceTheme)
            .setSingleChoiceItems(myLanguagesArray, current, null)
            .setTitle(context.getString(R.string.settings_language_selection))
            .setNegativeButton(context.getString(R.string.cancel)) { dialog , which ->
                dialog.dismiss()
            }
            .setPositiveButton(context.getString(R.string.ok)) { dialog , which ->
                dialog.dismiss()
                // Reads the checked row after dismiss; if the dialog is not an AlertDialog the
                // position falls back to 0.
                val selectedPosition = (dialog as? AlertDialog)?.listView?.checkedItemPosition ?: 0
                // The listener fires only on a real change: with current = 2, picking row 2 again
                // and pressing OK does nothing, while picking row 0 calls the listener with which
                // = 0.
                if (selectedPosition != current) {
                    positiveListener.onClick(dialog, selectedPosition)
                }
            }
            .create()
        // Only dialogBackground is requested, so it sits at index 0; if the theme lacks it,
        // rounded_dialog is used.
        val attrs = intArrayOf(R.attr.dialogBackground)
        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(0, R.drawable.rounded_dialog)

        mDialog.window?.setBackgroundDrawableResource(backgroundDrawable)
        // The TypedArray is released only after its value is read, since reading a recycled array
        // is not allowed.
        a.recycle()
        applyButtonColors(context, mDialog)
        mDialog.show()
    }

    /**
     * Thin wrapper over createAlertDialog with the default theme, no neutral button and cancelable
     * left at its default; returns null when context is null, otherwise a dialog already on
     * screen.
     */
    fun showTwoButtonDialog(
        context: Context?,
        title: String? = null,
        message: String? = null,
        yesLabel: String,
        noLabel: String,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ): AlertDialog? {
        return createAlertDialog(
            context = context,
            theme = null,
            title =  title,
            message = message,
            yesLabel = yesLabel,
            negativeButtonText = noLabel,
            neutralButtonText = null,
            positiveCallback = positiveListener,
            negativeCallback = negativeListener
        )
    }

    /**
     * Single-button wrapper over createAlertDialog; positiveCallback may be null, in which case
     * pressing the button only closes the dialog.
     */
    fun showConfirmDialog(
        context: Context?,
        title: String? = null,
        message: String? = null,
        yesLabel: String,
        positiveCallback: DialogInterface.OnClickListener? = null
    ): AlertDialog? {
        return createAlertDialog(
            context = context,
            theme = null,
            title =  title,
            message = message,
            yesLabel = yesLabel,
            negativeButtonText = null,
            neutralButtonText = null,
            cancelable = true,
            positiveCallback = positiveCallback,
            negativeCallback = null
        )
    }

    /**
     * Central builder behind the wrappers above; the returned dialog has already been shown, so
     * callers can keep it to dismiss later but must not call show again.
     */
    fun createAlertDialog(
        context: Context?,
        theme: Int? = null,
        title: String? = null,
        message: String? = null,
        yesLabel: String,
        negativeButtonText: String? = null,
        neutralButtonText: String? = null,
        cancelable: Boolean = true,
        positiveCallback: DialogInterface.OnClickListener? = null,
        negativeCallback: DialogInterface.OnClickListener? = null,
        neutralCallback: DialogInterface.OnClickListener? = null
    ): AlertDialog? {
        // A null context yields null rather than an exception, so every caller must handle a null
        // result.
        if (context == null) {
            return null
        }

        // A null theme means the shared DialogTheme; any other value is used as the style resource
        // directly.
        val builder =
            if (theme == null) {
                AlertDialog.Builder(context, R.style.DialogTheme)
            } else {
                AlertDialog.Builder(context, theme)
            }

        // The indices read below follow this array's order: 1 is mainTextColor and 2 is
        // dialogBackground, so reordering it silently changes which value each read returns.
        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.dialogBackground
        )

        // Apply the attributes to theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)

        // Falls back to rounded_dialog when the theme defines no dialogBackground.
        val backgroundDrawable = a.getResourceId(2, R.drawable.rounded_dialog)

        val tintColor = NavigationUtils.getSelectedColor(context)
        // Empty or null titles are skipped entirely, so no title area is requested from the
        // builder.
        if (!title.isNullOrEmpty()) {
            // The title uses mainTextColor from the theme and only falls back to the accent tint
            // when that attribute is missing.
            val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
            val t = SpannableStringBuilder(title)
            // The span covers the whole string, from 0 to its length, so every character gets the
            // same color.
            t.setSpan(titleForegroundColor, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setTitle(t)
        }

        // The message is styled the same way as the title, and is also skipped when null or empty.
        if (!message.isNullOrEmpty()) {
            val mForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
            val m = SpannableStringBuilder(message)
            m.setSpan(mForegroundColor, 0, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setMessage(m)
        }

        // The positive button is always added; a null callback just lets the button close the
        // dialog.
        builder.setPositiveButton(yesLabel, positiveCallback)
        if (!TextUtils.isEmpty(negativeButtonText) || negativeCallback == null) builder.setNegativeButton(negativeButtonText, negativeCallback)
        if (!TextUtils.isEmpty(neutralButtonText) || neutralCallback == null) builder.setNeutralButton(neutralButtonText, neutralCallback)
        builder.setCancelable(cancelable)

        // The window background can only be set on the created dialog, not on the builder, which
        // is why it comes after create().
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)
        a.recycle()
        // Coloring must be hooked before show() on the next line; see applyButtonColors.
        applyButtonColors(context, dialog)
        dialog.show()
        return dialog
    }

    // Диалог с необязательным чекбоксом: при отмеченном чекбоксе вызывается negativeCallback
    fun showCheckboxDialog(
        context: Context?,
        theme: Int? = null,
        title: String? = null,
        message: String? = null,
        yesLabel: String,
        negativeButtonText: String? = null,
        checkboxMessage: String? = null,
        positiveCallback: DialogInterface.OnClickListener? = null,
        negativeCallback: DialogInterface.OnClickListener? = null,
        neutralCallback: DialogInterface.OnClickListener? = null
    ) {
        // Returns without showing anything when context is null; this method returns nothing, so
        // callers cannot dismiss the dialog themselves.
        if (context == null) {
            return
        }
        val builder =
            if (theme == null) {
                AlertDialog.Builder(context, R.style.DialogTheme)
            } else {
                AlertDialog.Builder(context, theme)
            }

        // Here uncheckedColor occupies index 2 and dialogBackground moves to index 3, unlike
        // createAlertDialog.
        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.uncheckedColor,
            R.attr.dialogBackground
        )

        // Apply the attributes to theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(3, R.drawable.rounded_dialog)

        val tintColor = NavigationUtils.getSelectedColor(context)

        if (!title.isNullOrEmpty()) {
            val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
            val t = SpannableStringBuilder(title)
            t.setSpan(titleForegroundColor, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setTitle(t)
        }

        if (!message.isNullOrEmpty()) {
            val mForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
            val m = SpannableStringBuilder(message)
            m.setSpan(mForegroundColor, 0, message.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setMessage(m)
        }

        // The layout is inflated with a null parent because the dialog supplies its own container
        // once the view is set.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_checkbox, null)
        builder.setView(view)

        val checkbox = view.findViewById<AppCompatCheckBox>(R.id.checkbox)

        // With no checkbox text the checkbox is hidden, and the positive button then always routes
        // to positiveCallback.
        if (checkboxMessage.isNullOrEmpty()) {
            checkbox.visibility = View.GONE
        } else {
            checkbox.visibility = View.VISIBLE
            checkbox.text = checkboxMessage
        }

        // A ColorStateList matches the first state row that fits, so the unchecked row comes
        // first; the colors array below is parallel to this one.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_checked)
        )

        // Unchecked uses the theme's uncheckedColor (grey_700 if missing); checked uses the accent
        // tint.
        val colors = intArrayOf(
            a.getColor(2, ContextCompat.getColor(context, R.color.grey_700)),
            tintColor
        )

        val myList = ColorStateList(states, colors)
        // Label text uses mainTextColor, the last value read before the attributes are recycled on
        // the next step.
        checkbox.setTextColor(a.getColor(1, ContextCompat.getColor(context, R.color.grey_700)))

        a.recycle()
        CompoundButtonCompat.setButtonTintList(checkbox, myList)

        // The checkbox state is read at click time, not when the dialog is built, so the user's
        // latest toggle decides which callback runs.
        builder.setPositiveButton(yesLabel) { dialog, which ->
            if (!checkboxMessage.isNullOrEmpty() && checkbox.isChecked) {
                negativeCallback?.onClick(dialog, which)
            } else {
                positiveCallback?.onClick(dialog, which)
            }
        }
        if (!TextUtils.isEmpty(negativeButtonText) || neutralCallback == null) builder.setNegativeButton(negativeButtonText, neutralCallback)

        // The returned dialog is not kept by the caller; the only handles to it are the
        // DialogInterface objects passed to the callbacks.
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)

        applyButtonColors(context, dialog)
        dialog.show()
    }

    /**
     * Loads a bundled HTML document into a WebView and shows it with accept and cancel buttons;
     * the dialog cannot be dismissed by back press or outside touch, so one of the two listeners
     * decides what happens next.
     */
    fun showTermsOfUseDialog(
        context: Context,
        positiveListener: DialogInterface.OnClickListener,
        negativeListener: DialogInterface.OnClickListener
    ): AlertDialog {
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)

        // Same index layout as createAlertDialog: 1 is mainTextColor and 2 is dialogBackground.
        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.dialogBackground
        )

        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(2, R.drawable.rounded_dialog)

        val tintColor = NavigationUtils.getSelectedColor(context)

        val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
        val t = SpannableStringBuilder(context.getString(R.string.terms_of_use_title))
        // The span length comes from the builder itself, because the title text is a resource
        // string rather than a parameter.
        t.setSpan(titleForegroundColor, 0, t.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setTitle(t)

        // Below API 23 (Android M) a LollipopFixedWebView is created in place of the plain
        // WebView.
        val wv = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            LollipopFixedWebView(context)
        }
        else {
            WebView(context)
        }

        // Only the value "day" turns forced dark off; any other stored theme value, or a missing
        // one, which defaults to "day" here, is compared as is.
        val theme = PrefsHelper.getScopedString(context, "theme", "day")
        // Forced dark is applied only where the WebView implementation reports support; elsewhere
        // the page keeps its own colors.
        if(WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            WebSettingsCompat.setForceDark(wv.settings, if(theme == "day") {
                WebSettings.FORCE_DARK_OFF
            } else {
                WebSettings.FORCE_DARK_ON
            })
        }
        // Only the first locale in the configuration list is checked.
        val locale = ConfigurationCompat.getLocales(context.resources.configuration).get(0)
        // A Russian locale selects "terms_of_use_ru.html"; every other language loads
        // "terms_of_use.html", so both assets must exist.
        val suffix = when {
            locale?.language == "ru" -> "_ru"
            else -> ""
        }
        // The asset is read fully as UTF-8 and the stream is closed by use; a missing asset makes
        // open throw and no dialog is shown.
        wv.loadData(
            InputStreamReader(context.assets.open("terms_of_use$suffix.html"), "UTF-8").use { it.readText() }, "text/html; charset=utf-8", null)
        builder.setView(wv)

        builder.setPositiveButton(context.getString(R.string.accept), positiveListener)
        builder.setNegativeButton(context.getString(R.string.cancel), negativeListener)
        builder.setCancelable(false)

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)

        a.recycle()
        applyButtonColors(context, dialog)
        dialog.show()

        return dialog
    }

    /**
     * Shows a MusicSearchView titled "artist - name", for example "Artist - Song" for artist
     * "Artist" and name "Song"; this method has no null check on context.
     */
    fun showAudioTrackDialog(context: Context, name: String, artist: String) {

        val builder = AlertDialog.Builder(context, R.style.DialogTheme)

        val view = MusicSearchView(context)
        view.setTitle("$artist - $name")

        builder.setView(view)

        val dialog = builder.create()
        // Uses a fixed background shape rather than the theme's dialogBackground attribute.
        dialog.window?.setBackgroundDrawableResource(R.drawable.dialog_audio_background_shape)
        applyButtonColors(context, dialog)
        dialog.show()
    }

    /**
     * Returns null for a null context, otherwise the shown single-button dialog from
     * showConfirmDialog.
     */
    fun showChangelogDialog(context: Context?) : AlertDialog? {
        if (context == null) {
            return null
        }
        // The title is the changelog string followed by a fixed suffix and a colon.
        val title = "${context.getString(R.string.changelog)} 1.5.2:"
        val message = context.getString(R.string.changelog_text)
        return showConfirmDialog(context, title, message, context.getString(R.string.ok))
    }

    /**
     * Offers fixed mute durations; none of the option handlers dismiss the dialog, so the listener
     * must dismiss it through the DialogInterface it receives.
     */
    fun showDoNotDisturbDialog(context: Context?, title: String, noLabel: String,
                               listener: DurationListener) {
        if (context == null) {
            return
        }
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_dontdisturb, null)
        builder.setView(view)

        val halfhourButton = view.findViewById<TextView>(R.id.halfhour)
        val hourButton = view.findViewById<TextView>(R.id.hour)
        val hour2Button = view.findViewById<TextView>(R.id.hour2)
        val hour4Button = view.findViewById<TextView>(R.id.hour4)
        val hour8Button = view.findViewById<TextView>(R.id.hour8)
        val hour12Button = view.findViewById<TextView>(R.id.hour12)
        val hour16Button = view.findViewById<TextView>(R.id.hour16)
        val hour24Button = view.findViewById<TextView>(R.id.hour24)
        val foreverButton = view.findViewById<TextView>(R.id.forever)

        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.dialogBackground
        )

        // Apply the attributes to theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(2, R.drawable.rounded_dialog)

        val tintColor = NavigationUtils.getSelectedColor(context)
        val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
        val t = SpannableStringBuilder(title)
        t.setSpan(titleForegroundColor, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setTitle(t)
        // Cancel routes through the listener instead of just closing, so the caller sees
        // cancellation in the same place as a choice.
        builder.setNegativeButton(noLabel) { dialog, which ->
            listener.onCancel(dialog)
        }

        // The option click handlers below capture this dialog, so it must be created before they
        // are attached.
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)
        a.recycle()

        halfhourButton.setOnClickListener {
            // Each option passes minutes or hours converted to seconds: 30 * 60 = 1800 here, and
            // 24 * 60 * 60 = 86400 for the longest fixed option.
            listener.onDurationSelected(dialog, 30 * 60)  // 30 минут в секундах
        }

        hourButton.setOnClickListener {
            listener.onDurationSelected(dialog, 60 * 60)  // 60 минут в секундах
        }

        hour2Button.setOnClickListener {
            listener.onDurationSelected(dialog, 2 * 60 * 60)  // 2 часа в секундах
        }

        hour4Button.setOnClickListener {
            listener.onDurationSelected(dialog,4 * 60 * 60)  // 4 часа в секундах
        }

        hour8Button.setOnClickListener {
            listener.onDurationSelected(dialog,8 * 60 * 60)  // 8 часов в секундах
        }

        hour12Button.setOnClickListener {
            listener.onDurationSelected(dialog, 12 * 60 * 60)  // 12 часов в секундах
        }

        hour16Button.setOnClickListener {
            listener.onDurationSelected(dialog, 16 * 60 * 60)  // 16 часов в секундах
        }

        hour24Button.setOnClickListener {
            listener.onDurationSelected(dialog, 24 * 60 * 60)  // 24 часа в секундах
        }

        foreverButton.setOnClickListener {
            listener.onDurationSelected(dialog, -1)  // Бессрочно
        }

        applyButtonColors(context, dialog)
        dialog.show()
    }

    /**
     * Three-way option picker returning "on", "fr_of_fr" or "off" through onTextInput; like the
     * duration picker, the handlers leave dismissing to the listener.
     */
    fun showFrOfFrDialog(context: Context?, title: String, noLabel: String,
                              listener: TextInputListener) {
        if (context == null) {
            return
        }
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_fr_of_fr, null)
        builder.setView(view)

        val allButton = view.findViewById<TextView>(R.id.all)
        val frOfFrButton = view.findViewById<TextView>(R.id.fr_of_fr)
        val disableButton = view.findViewById<TextView>(R.id.disable)

        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.dialogBackground
        )

        // Apply the attributes to theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)
        // Index 2 is dialogBackground in this three-entry attribute array.
        val backgroundDrawable = a.getResourceId(2, R.drawable.rounded_dialog)
        val tintColor = NavigationUtils.getSelectedColor(context)

        val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
        val t = SpannableStringBuilder(title)
        t.setSpan(titleForegroundColor, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setTitle(t)
        builder.setNegativeButton(noLabel) { dialog, which ->
            listener.onCancel(dialog)
        }

        val dialog =  builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)
        a.recycle()

        // Values are sent as fixed strings, so the receiving code must compare against exactly
        // these spellings.
        allButton.setOnClickListener {
            listener.onTextInput(dialog, "on")
        }

        frOfFrButton.setOnClickListener {
            listener.onTextInput(dialog, "fr_of_fr")
        }

        disableButton.setOnClickListener {
            listener.onTextInput(dialog, "off")
        }

        applyButtonColors(context, dialog)
        dialog.show()
    }

    /**
     * Free-text prompt; the positive button passes the current field content, which may be empty,
     * and the negative button calls onCancel.
     */
    fun showTextInputDialog(
        context: Context?,
        initialText: String? = null,
        hint: String? = null,
        title: String,
        message: String? = null,
        yesLabel: String,
        noLabel: String,
        listener: TextInputListener
    ) {
        if (context == null) {
            return
        }
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_input, null)
        builder.setView(view)

        val userInputDialogEditText = view.findViewById<AppCompatEditText>(R.id.input_dialog)
        // Null or empty initial text leaves the field blank instead of setting an empty string.
        if (!initialText.isNullOrEmpty()) {
            userInputDialogEditText.setText(initialText)
        }

        if (!hint.isNullOrEmpty()) {
            userInputDialogEditText.setHint(hint)
        }

        // Five attributes here: 1 is mainTextColor, 3 is dialogBackground and 4 is
        // descriptionColor, used for the hint.
        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.uncheckedColor,
            R.attr.dialogBackground,
            R.attr.descriptionColor
        )

        // Apply the attributes to theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(3, R.drawable.rounded_dialog)

        val tintColor = NavigationUtils.getSelectedColor(context)
        // The title is non-null in this signature, so only an empty string suppresses it.
        if (title.isNotEmpty()) {
            val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
            val t = SpannableStringBuilder(title)
            t.setSpan(titleForegroundColor, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setTitle(t)
        }

        // Unlike createAlertDialog, the message is set as plain text without a color span.
        if (!message.isNullOrEmpty()) {
            builder.setMessage(message)
        }

        // Both text and hint fall back to grey_700 when the theme lacks the attribute.
        userInputDialogEditText.setTextColor(a.getColor(1, ContextCompat.getColor(context, R.color.grey_700)))
        userInputDialogEditText.setHintTextColor(a.getColor(4, ContextCompat.getColor(context, R.color.grey_700)))

        a.recycle()

        // Text is read when the button is pressed, so edits made after the dialog opened are
        // included.
        builder.setPositiveButton(yesLabel) { dialog, which ->
            listener.onTextInput(dialog, userInputDialogEditText.text.toString())
        }
        builder.setNegativeButton(noLabel) { dialog, which ->
            listener.onCancel(dialog)
        }

        val dialog =  builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)

        applyButtonColors(context, dialog)

        dialog.show()
    }

    /**
     * Same flow as showTextInputDialog but with the screen-name layout, no message, and a non-null
     * context required by the signature.
     */
    fun showScreenNameDialog(context: Context,
                             initialText: String?,
                             hint: String?,
                             title: String,
                             yesLabel: String,
                             noLabel: String,
                             listener: TextInputListener
    ) {
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)

        val view = LayoutInflater.from(context).inflate(R.layout.dialog_input_screenname, null)
        builder.setView(view)

        val userInputDialogEditText = view.findViewById<AppCompatEditText>(R.id.input_dialog)

        if (!initialText.isNullOrEmpty()) {
            userInputDialogEditText.setText(initialText)
        }

        if (!hint.isNullOrEmpty()) {
            userInputDialogEditText.setHint(hint)
        }

        // Attribute order matches showTextInputDialog, so index 3 is the background and 4 the hint
        // color.
        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.uncheckedColor,
            R.attr.dialogBackground,
            R.attr.descriptionColor
        )

        // Apply the attributes to the theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(3, R.drawable.rounded_dialog)

        val tintColor = NavigationUtils.getSelectedColor(context)
        if (title.isNotEmpty()) {
            val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
            val t = SpannableStringBuilder(title)
            t.setSpan(titleForegroundColor, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setTitle(t)
        }

        userInputDialogEditText.setTextColor(a.getColor(1, ContextCompat.getColor(context, R.color.grey_700)))
        userInputDialogEditText.setHintTextColor(a.getColor(4, ContextCompat.getColor(context, R.color.grey_700)))

        a.recycle()

        // The field is read at click time and passed as a string, possibly empty; no validation
        // happens here.
        builder.setPositiveButton(yesLabel) { dialog, _ ->
            listener.onTextInput(dialog, userInputDialogEditText.text.toString())
        }

        builder.setNegativeButton(noLabel) { dialog, _ ->
            listener.onCancel(dialog)
        }

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)

        applyButtonColors(context, dialog)

        dialog.show()
    }

    /**
     * Same three-option picker as showFrOfFrDialog with a different layout; the middle option
     * sends "mutual" instead of "fr_of_fr".
     */
    fun showMutualDialog(context: Context?, title: String, noLabel: String,
                           listener: TextInputListener) {
        if (context == null) {
            return
        }
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_mutual, null)
        builder.setView(view)

        val allButton = view.findViewById<TextView>(R.id.all)
        val frOfFrButton = view.findViewById<TextView>(R.id.mutual)
        val disableButton = view.findViewById<TextView>(R.id.disable)

        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.dialogBackground
        )

        // Apply the attributes to theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(2, R.drawable.rounded_dialog)
        val tintColor = NavigationUtils.getSelectedColor(context)

        val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
        val t = SpannableStringBuilder(title)
        t.setSpan(titleForegroundColor, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setTitle(t)
        builder.setNegativeButton(noLabel) { dialog, which ->
            listener.onCancel(dialog)
        }

        val dialog =  builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)
        a.recycle()

        allButton.setOnClickListener {
            listener.onTextInput(dialog, "on")
        }

        frOfFrButton.setOnClickListener {
            listener.onTextInput(dialog, "mutual")
        }

        disableButton.setOnClickListener {
            listener.onTextInput(dialog, "off")
        }
        applyButtonColors(context, dialog)
        dialog.show()
    }

    /**
     * Offers camera or gallery sources for photo or video; each choice closes the dialog and then
     * calls exactly one StorySourceListener method.
     */
    fun showStorySourceDialog(
        context: Context?,
        storySourceListener: StorySourceListener
    ) {
        if (context == null) {
            return
        }
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_story_source, null)
        builder.setView(view)

        val photoText = view.findViewById<TextView>(R.id.photo_text)
        val videoText = view.findViewById<TextView>(R.id.video_text)
        val galleryPhoto = view.findViewById<TextView>(R.id.gallery_pick_a_photo)
        val galleryVideo = view.findViewById<TextView>(R.id.gallery_pick_a_video)

        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.dialogBackground
        )

        // Apply the attributes to theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(2, R.drawable.rounded_dialog)

        val tintColor = NavigationUtils.getSelectedColor(context)
        val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
        val t = SpannableStringBuilder(context.getString(R.string.choose_story_source))
        t.setSpan(titleForegroundColor, 0, t.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setTitle(t)
        // The close button only dismisses; there is no cancel callback, so the listener is not
        // told when the user backs out.
        builder.setNegativeButton(context.getString(R.string.close)) { dialog, which ->
            dialog.dismiss()
        }

        val dialog =  builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)
        a.recycle()

        // Button coloring is hooked here before the item listeners; it only needs to precede
        // show().
        applyButtonColors(context, dialog)

        photoText.setOnClickListener {
            // Dismissing before the callback means the dialog is already closing when the listener
            // starts, for example, a camera screen.
            dialog.dismiss()
            storySourceListener.onCameraPhoto()
        }

        videoText.setOnClickListener {
            dialog.dismiss()
            storySourceListener.onCameraVideo()
        }

        galleryPhoto.setOnClickListener {
            dialog.dismiss()
            storySourceListener.onGalleryPhoto()
        }

        galleryVideo.setOnClickListener {
            dialog.dismiss()
            storySourceListener.onGalleryVideo()
        }
        dialog.show()
    }

    /**
     * Two sharing targets; each button dismisses the dialog and then calls its listener, and a
     * null listener just closes the dialog.
     */
    fun showShareDialog(context: Context?,
                               shareWall: View.OnClickListener?,
                               shareMessage: View.OnClickListener?) {
        if (context == null) {
            return
        }
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_sharing_files, null)
        builder.setView(view)

        val wallPost = view.findViewById<Button>(R.id.wall_post_button)
        val message = view.findViewById<Button>(R.id.message_button)

        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.dialogBackground
        )

        // Apply the attributes to theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(2, R.drawable.rounded_dialog)

        val tintColor = NavigationUtils.getSelectedColor(context)
        val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
        val t = SpannableStringBuilder(context.getString(R.string.share_title))
        t.setSpan(titleForegroundColor, 0, t.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        builder.setTitle(t)
        builder.setNegativeButton(context.getString(R.string.close)) { dialog, which ->
            dialog.dismiss()
        }

        val dialog =  builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)
        a.recycle()

        // Button labels are set in code, which overrides whatever text the layout defines.
        wallPost.setText(R.string.share_wall)
        message.setText(R.string.share_message)
        applyButtonColors(context, dialog)

        wallPost.setOnClickListener {
            dialog.dismiss()
            // The clicked Button view is forwarded as the argument to the caller's listener.
            shareWall?.onClick(it)
        }

        message.setOnClickListener {
            dialog.dismiss()
            shareMessage?.onClick(it)
        }
        dialog.show()
    }

    /**
     * Collects old and new passwords in two fields and hands both to the listener on confirm; no
     * comparison or validation happens here.
     */
    fun showPasswordChangeDialog(
        context: Context?,
        oldHint: String?,
        newHint: String?,
        title: String,
        yesLabel: String,
        noLabel: String,
        listener: PasswordListener
    ) {
        if (context == null) {
            return
        }
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_password_input, null)

        builder.setView(view)

        // The safe casts leave a field null when its view is missing or of another type, and later
        // steps skip that field rather than fail.
        val oldPasswordInput = view.findViewById<View>(R.id.input_old_dialog) as? TextInputEditText
        val newPasswordInput = view.findViewById<View>(R.id.input_new_dialog) as? TextInputEditText

        // Устанавливаем подсказки (hint) для старого и нового паролей
        if (!oldHint.isNullOrEmpty()) {
            oldPasswordInput?.hint = oldHint
        }
        if (!newHint.isNullOrEmpty()) {
            newPasswordInput?.hint = newHint
        }

        // Same five-attribute layout as the text input dialogs: 1 text color, 3 background, 4 hint
        // color.
        val attrs = intArrayOf(
            R.attr.cardItemBackgroundColor,
            R.attr.mainTextColor,
            R.attr.uncheckedColor,
            R.attr.dialogBackground,
            R.attr.descriptionColor
        )

        // Apply the attributes to theme and retrieve the color
        val a = context.theme.obtainStyledAttributes(attrs)
        val backgroundDrawable = a.getResourceId(3, R.drawable.rounded_dialog)

        val tintColor = NavigationUtils.getSelectedColor(context)
        if (title.isNotEmpty()) {
            val titleForegroundColor = ForegroundColorSpan(a.getColor(1, tintColor))
            val t = SpannableStringBuilder(title)
            t.setSpan(titleForegroundColor, 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            builder.setTitle(t)
        }

        oldPasswordInput?.setTextColor(a.getColor(1, ContextCompat.getColor(context, R.color.grey_700)))
        oldPasswordInput?.setHintTextColor(a.getColor(4, ContextCompat.getColor(context, R.color.grey_700)))
        newPasswordInput?.setTextColor(a.getColor(1, ContextCompat.getColor(context, R.color.grey_700)))
        newPasswordInput?.setHintTextColor(a.getColor(4, ContextCompat.getColor(context, R.color.grey_700)))

        a.recycle()

        // Text is read at click time; a missing field or null text becomes an empty string, so the
        // listener always receives two non-null values.
        builder.setPositiveButton(yesLabel) { dialog, _ ->
            val oldPassword = oldPasswordInput?.text?.toString() ?: ""
            val newPassword = newPasswordInput?.text?.toString() ?: ""
            listener.onPasswordsEntered(dialog, oldPassword, newPassword)
        }

        // Cancel goes through the listener rather than a plain dismiss, matching the other input
        // dialogs.
        builder.setNegativeButton(noLabel) { dialog, _ ->
            listener.onCancel(dialog)
        }

        val dialog = builder.create()
        dialog.window?.setBackgroundDrawableResource(backgroundDrawable)

        applyButtonColors(context, dialog)

        dialog.show()
    }
}
