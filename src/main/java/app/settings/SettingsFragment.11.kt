package app.settings

import android.content.Intent
import android.graphics.Color
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.getSelectedColorMain
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.getToolbarColorMain
import app.kontakt.extensions.isColoredLinksEnabled
import app.kontakt.extensions.isDarkTextColor
import app.kontakt.extensions.isNavigationBarColored
import app.kontakt.extensions.isTranslucentEnabled
import app.kontakt.extensions.openSettingsPage
import dialogs.DialogHelper
import app.data.LanguageManager
import app.data.PinLockManager
import app.util.ColorPalette
import app.util.PrefsHelper
import app.ui.BlurredSeekBarView
import app.ui.CheckItemView
import app.ui.ColorPickerView
import app.ui.SettingsDividerView
import app.ui.SwitchBetweenView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.ui.TextActionView
import app.ui.TextSizeSeekBarView
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.PrivacyPolicyActivity
import com.alsarex.kontakt.activity.PrivacySettingsActivity
import com.alsarex.kontakt.adapter.MixedItemAdapter
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.bumptech.glide.Glide
import progress.LoadingDialog
import java.lang.ref.WeakReference
import permission.PermissionRequester

/**
 * Suppresses the lint warnings that snake_case model fields such as owner_id and from_id would
 * raise.
 */
@Suppress("LocalVariableName", "PropertyName")
class SettingsFragment : Fragment() {

    private lateinit var mRecyclerView: RecyclerView
    private var adapter: MixedItemAdapter? = null

    private var currentUser: User? = null

    private lateinit var permissionRequest: PermissionRequester

    private var progressDialog: LoadingDialog? = null

    private var lightColor: Int = Color.BLUE
    private var primaryColor: Int = Color.BLUE
    private var darkColor: Int = Color.BLUE
    private var secondaryColor: Int = Color.BLUE

    /**
     * These listeners are handed to the views only as WeakReference, so these fields are what keep
     * them reachable. All of them must be assigned before populateThemeItems or
     * populateWallpaperItems runs, or the lateinit read throws.
     */
    private lateinit var wallpaperSwitchListener: WallpaperSwitchListener
    private lateinit var wallpaperChangeClickListener: View.OnClickListener
    private lateinit var blurListener: BlurListener

    private lateinit var changePhoneClickListener: View.OnClickListener
    private lateinit var lightTextColorListener: View.OnClickListener
    private lateinit var darkTextColorListener: View.OnClickListener
    private lateinit var iconColorClickListener: View.OnClickListener
    private lateinit var blockTimeClickListener: View.OnClickListener
    private lateinit var languageClickListener: View.OnClickListener

    private lateinit var mainColorListener: MainColorListener
    private lateinit var toolbarColorPickerListener: ToolbarColorListener
    private lateinit var textSizeListener: TextSizeListener
    private lateinit var bubbleAlphaListener: BubbleAlphaListener
    private lateinit var nightThemeListener: View.OnClickListener
    private lateinit var dayThemeListener: View.OnClickListener
    private lateinit var amoledThemeListener: View.OnClickListener

    private fun populateThemeItems() {
        val ctx = context ?: return
        lightColor = getSelectedColor(ctx)
        primaryColor = getToolbarColor(ctx)
        darkColor = getSelectedColorMain(ctx)
        secondaryColor = getToolbarColorMain(ctx)

        // Clears the list before rebuilding it, so calling this again replaces the cards instead
        // of duplicating them. With a null adapter every adapter step here does nothing.
        adapter?.items?.clear()

        val colorsItems = ArrayList<Any>()
        val toolbarColorsItems = ArrayList<Any>()

        val wallpaperItems = ArrayList<Any>()
        val textActionView = TextActionView(ctx)
        textActionView.bind(ctx.resources.getString(R.string.settings_messages_wallpaper), WeakReference(changePhoneClickListener))
        wallpaperItems.add(textActionView)

        val colorPickerView = ColorPickerView(ctx)
        colorPickerView.bind(
                lightColor,
                darkColor,
                getString(R.string.settings_add_colors),
                getString(R.string.settings_main_colors),
                ColorPalette.getPalette(colorPickerView.context),
                WeakReference(mainColorListener)
        )
        colorsItems.add(colorPickerView)

        val colorPickerToolbarView = ColorPickerView(ctx)
        colorPickerToolbarView.bind(
                primaryColor,
                secondaryColor,
                getString(R.string.settings_add_colors_toolbar),
                getString(R.string.settings_main_colors_toolbar),
                ColorPalette.getPalette(colorPickerView.context),
                WeakReference(toolbarColorPickerListener)
        )
        toolbarColorsItems.add(colorPickerToolbarView)

        // Defaults to "day". Each check item is ticked by exact string match, so a stored value
        // other than "day", "night" or "amoled" leaves none of the three ticked.
        val selectedTheme = PrefsHelper.getScopedString(ctx, "theme", "day")
        val dayThemeItems = ArrayList<Any>()
        val checkDayPickerView = CheckItemView(ctx)
        checkDayPickerView.bind(
                ctx.resources.getString(R.string.settings_theme_day),
                selectedTheme == "day",
                WeakReference(dayThemeListener)
        )
        dayThemeItems.add(checkDayPickerView)

        // Dark theme
        dayThemeItems.add(SettingsDividerView(ctx))

        val checkDarkPickerView = CheckItemView(ctx)
        checkDarkPickerView.bind(
                ctx.resources.getString(R.string.settings_theme_night),
                selectedTheme == "night",
                WeakReference(nightThemeListener)
        )
        dayThemeItems.add(checkDarkPickerView)

        // AMOLED theme
        dayThemeItems.add(SettingsDividerView(ctx))

        val checkAmoledPickerView = CheckItemView(ctx)
        checkAmoledPickerView.bind(
                ctx.resources.getString(R.string.settings_theme_night_amoled),
                selectedTheme == "amoled",
                WeakReference(amoledThemeListener)
        )
        dayThemeItems.add(checkAmoledPickerView)

        val messageTextColorItems = ArrayList<Any>()

        val textView = SwitchBetweenView(ctx)
        textView.bind(
                getString(R.string.settings_msg_out_text_color),
                isDarkTextColor(ctx),
                getString(R.string.settings_text_color_light),
                getString(R.string.settings_text_color_dark),
                WeakReference(lightTextColorListener),
                WeakReference(darkTextColorListener)
        )
        messageTextColorItems.add(textView)

        val coloredLinksItems = ArrayList<Any>()
        val coloredLinksEnabled = isColoredLinksEnabled(ctx)

        val switcherView = SwitcherView(ctx)
        switcherView.bindText(coloredLinksEnabled, ctx.resources.getString(R.string.settings_colored_links), ColoredLinksListener(ctx, this))

        coloredLinksItems.add(switcherView)

        val isTranslucent = isTranslucentEnabled(ctx)

        val switcherTranslucentView = SwitcherView(ctx)
        switcherTranslucentView.bindText(
                isTranslucent,
                ctx.resources.getString(R.string.settings_translucent_status),
                TranslucentListener(ctx, this)
        )

        val isNavigationColored = isNavigationBarColored(ctx.applicationContext)

        val switcherNavigationView = SwitcherView(ctx)
        switcherNavigationView.bindText(
                isNavigationColored,
                ctx.resources.getString(R.string.settings_navigation_bar_colored),
                NavigationBarListener(ctx, this)
        )

        currentUser = APIManager.getCurrentUser()

        // This post and the two messages below exist only as preview rows for the current theme,
        // built from the current user and sharing one id.
        val post = Post().apply {
            // owner_id, from_id and to_id are chained, so all three hold the same user id.
            owner_id = APIManager.getUserId()
            from_id = owner_id
            to_id = from_id
            owner = currentUser
            from = currentUser
            // Dates are whole seconds: integer division drops the remainder, so 5_500 ms becomes
            // 5.
            date = System.currentTimeMillis() / 1000
            text = getString(R.string.settings_theme_post_text)
        }
        val messageIn = Message().apply {
            this.out = false
            text = getString(R.string.settings_theme_message_in_text)
            date = System.currentTimeMillis() / 1000
            from = currentUser
            important = true
        }
        val messageOut = Message().apply {
            this.out = true
            text = getString(R.string.settings_theme_message_out_text)
            date = System.currentTimeMillis() / 1000
            from = currentUser
            important = true
        }

        val textSizeItems = ArrayList<Any>()
        val textSizeView = TextSizeSeekBarView(ctx)
        // Text size runs from 10 to 20 in steps of 1 and defaults to 14 when nothing is stored.
        textSizeView.bind(10, 20, 1, PrefsHelper.getScopedInt(ctx.applicationContext, "text_size", 14), R.string.settings_text_size, WeakReference(textSizeListener))
        textSizeItems.add(textSizeView)

        val bubbleAlphaItems = ArrayList<Any>()
        val bubbleAlphaView = TextSizeSeekBarView(ctx)
        // Bubble alpha runs from 60 to 100 in steps of 5, which gives 9 positions, and defaults to
        // 100.
        bubbleAlphaView.bind(60, 100, 5, PrefsHelper.getScopedInt(ctx.applicationContext, "bubble_alpha", 100), R.string.settings_bubble_alpha, WeakReference(bubbleAlphaListener))
        bubbleAlphaItems.add(bubbleAlphaView)

        // Theme
        adapter?.items?.add(MixedItemAdapter.CardItem(dayThemeItems))

        // Wallpaper
        adapter?.items?.add(MixedItemAdapter.CardItem(wallpaperItems))

        // Text size
        adapter?.items?.add(MixedItemAdapter.CardItem(textSizeItems))

        // Bubble transparency
        adapter?.items?.add(MixedItemAdapter.CardItem(bubbleAlphaItems))


        // Preview
        adapter?.items?.add(MixedItemAdapter.HeaderItem(getString(R.string.settings_preview)))
        adapter?.items?.add(messageIn)
        adapter?.items?.add(messageOut)
        adapter?.items?.add(post)

        // Additional
        adapter?.items?.add(MixedItemAdapter.CardItem(colorsItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(toolbarColorsItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(messageTextColorItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(coloredLinksItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(ArrayList<Any>().apply {
            add(switcherTranslucentView)
        }))
        adapter?.items?.add(MixedItemAdapter.CardItem(ArrayList<Any>().apply {
            add(switcherNavigationView)
        }))

        adapter?.notifyDataSetChanged()
    }

    private fun populateWallpaperItems() {
        val wallpaperItems = ArrayList<Any>()
        adapter?.items?.clear()

        context?.let { ctx ->
            val wallpaper: CharSequence? = PrefsHelper.getScopedString(ctx, "wallpaper", "")
            // A missing or empty "wallpaper" value both count as having no wallpaper. The
            // empty-string default makes these the same case.
            val hasWallpaper = !wallpaper.isNullOrEmpty()

            val switcherView = SwitcherView(ctx)
            switcherView.bindTextWeak(
                    hasWallpaper,
                    ctx.resources.getString(R.string.settings_messages_wallpaper),
                    WeakReference(wallpaperSwitchListener)
            )
            wallpaperItems.add(switcherView)

            // Change and blur options are only shown once a wallpaper is set
            if (hasWallpaper) {
                wallpaperItems.add(SettingsDividerView(ctx))

                val changeWallpaperView = TextActionView(ctx)
                changeWallpaperView.bind(
                        ctx.resources.getString(R.string.settings_messages_wallpaper_change),
                        WeakReference(wallpaperChangeClickListener)
                )
                wallpaperItems.add(changeWallpaperView)

                wallpaperItems.add(SettingsDividerView(ctx))

                val blurView = BlurredSeekBarView(ctx)
                // Blur runs from 0 to 20 and defaults to 0.
                blurView.bind(
                        0,
                        20,
                        PrefsHelper.getScopedInt(ctx.applicationContext, "wallpaper_blur", 0),
                        getString(R.string.settings_blur_step),
                        Glide.with(this),
                        WeakReference(blurListener)
                )
                wallpaperItems.add(blurView)
            }
        }

        // The card is added even when context is null. In that case it holds no items.
        adapter?.items?.add(MixedItemAdapter.CardItem(wallpaperItems))

        // Notifies whatever adapter the RecyclerView currently holds. mRecyclerView must be
        // initialized first, or the lateinit read throws.
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun openThemeSettings(v: View) {
        context?.let { openSettingsPage(it, "theme") }
    }

    private fun openSecurityPinSettings(v: View) {
        context?.let { openSettingsPage(it, "security_pin") }
    }

    private fun openSecuritySettings(v: View) {
        context?.let { openSettingsPage(it, "security") }
    }

    private fun openIconChooser(v: View) {
        context?.let { openSettingsPage(it, "icon_choose") }
    }

    private fun openAboutSettings(v: View) {
        context?.let { openSettingsPage(it, "about") }
    }

    private fun openSupport(v: View) {
        DialogHelper.showChangelogDialog(context)
    }

    private fun openPrivacySettings(view: View) {
        startActivity(Intent(context, PrivacySettingsActivity::class.java))
    }

    private fun openPrivacyPolicy(view: View) {
        startActivity(Intent(context, PrivacyPolicyActivity::class.java).apply {
            // The two policy intents differ only in link_type: 0 here and 1 in openTermsOfService.
            putExtra("link_type", 0)
            putExtra("from_login", false)
        })
    }

    private fun openTermsOfService(view: View) {
        startActivity(Intent(context, PrivacyPolicyActivity::class.java).apply {
            putExtra("link_type", 1)
            putExtra("from_login", false)
        })
    }

    private fun onActivityOptionClick(view: View) {
        activity?.let { PinLockManager.startPinUnlock(it) }
    }

    private fun onAppIconColorClick(view: View) {
        context?.let { ctx ->
            val colorIndex = view.tag as Int
            // Writes the index and applies the icon color only when the value changes, so tapping
            // the current color does nothing.
            if (colorIndex != PrefsHelper.getInt(ctx, "app_icon_color_index", 0)) {
                PrefsHelper.putInt(ctx, "app_icon_color_index", colorIndex)
                applyAppIconColor(colorIndex)
                refreshSettingsList()
            }
        }
    }

    private fun onBlockTimeClick(view: View) {
        context?.let { ctx ->
            val blockTime = view.tag as Int
            PrefsHelper.putScopedInt(ctx, "block_time", blockTime)
            // The new time is passed to PinLockManager as well as stored, so it takes effect
            // without reading prefs back.
            PinLockManager.setBlockTime(blockTime)
            refreshSettingsList()
        }
    }

    private fun onLanguageClick(view: View) {
        context?.let { ctx ->
            val languageIndex = view.tag as Int
            // The restart dialog is shown only when the selected index actually changes.
            if (languageIndex != LanguageManager.getSelectedIndex()) {
                LanguageManager.setSelectedIndex(languageIndex)
                refreshSettingsList()
                DialogHelper.showMessageDialog(
                        ctx,
                        getString(R.string.messages_restart_required_title),
                        getString(R.string.messages_restart_required_body),
                        getString(R.string.ok)
                ) { dialog, which -> onRestartDialogClick(dialog, which) }
            }
        }
    }

    private fun onAmoledThemeClick(v: View) {
        context?.let { ctx ->
            if (PrefsHelper.getScopedString(ctx.applicationContext, "theme", "day") == "amoled") return
            PrefsHelper.putScopedString(ctx.applicationContext, "theme", "amoled")
            // The theme is applied by finishing the activity and starting it again with its own
            // intent; only the stored value changes without this.
            activity?.let { it.finish(); startActivity(it.intent) }
        }
    }

    companion object
}
