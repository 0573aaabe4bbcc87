package app.settings

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.data.LanguageManager
import dialogs.DialogHelper
import app.kontakt.extensions.NavigationUtils
import app.ui.CheckItemView
import app.ui.SettingsDividerView
import app.ui.SettingsTextUnderTextView
import app.ui.SubTextItemView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.util.PrefsHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.MixedItemAdapter
import java.lang.ref.WeakReference

class SettingsFragment : Fragment() {

    private val firstTabClickListener: View.OnClickListener
    private val backArrowBehaviourClickListener: View.OnClickListener
    private val bubbleClickListener: View.OnClickListener
    private val settingsRowClickListener: View.OnClickListener
    private val fontSizeClickListener: View.OnClickListener
    private val settingsItemClickListener: View.OnClickListener

    private var adapter: MixedItemAdapter? = null
    private lateinit var mRecyclerView: RecyclerView

    companion object {

        private fun onPrimaryActionClick(item: SettingsFragment, view: View) {
            item.purchase(2)
        }

        private fun onSecondaryActionClick(item: SettingsFragment, view: View) {
            item.purchase(3)
        }

        @JvmStatic
        private fun onEcoClick(item: SettingsFragment, view: View) {
            // Navigation needs an attached fragment, so clicks after detach do nothing.
            if (item.context != null) {
                NavigationUtils.openSettingsPage(item.context!!, "eco")
            }
        }

        private fun onDonateClick(item: SettingsFragment, view: View) {
            if (item.context != null) {
                NavigationUtils.openSettingsPage(item.context!!, "donates")
            }
        }
    }

    private fun setAutoplayAnimatedStickers(context: Context, bool: Boolean) {
        // This key and the one in loop_animated_stickers must match the keys read in
        // populateAutoplaySection, where both default to true.
        PrefsHelper.putScopedBoolean(context, "autoplay_animated_stickers", bool)
    }

    private fun setLoopAnimatedStickers(context: Context, bool: Boolean) {
        PrefsHelper.putScopedBoolean(context, "loop_animated_stickers", bool)
    }

    private fun populateAutoplaySection() {
        val items = mutableListOf<Any?>()
        context?.let { context ->
            val autoplay = SwitcherView(context).apply {
                bindTextRes(
                    PrefsHelper.getScopedBoolean(context, "autoplay_animated_stickers", true),
                    R.string.title_autoplay_animated_stickers
                ) { checked -> setAutoplayAnimatedStickers(context, checked) }
            }
            items.add(autoplay)

            items.add(SettingsDividerView(context))

            val loop = SwitcherView(context).apply {
                bindTextRes(
                    PrefsHelper.getScopedBoolean(context, "loop_animated_stickers", true),
                    R.string.title_loop_animated_stickers
                ) { checked -> setLoopAnimatedStickers(context, checked) }
            }
            items.add(loop)
        }

        // The whole list is replaced by a single card holding all rows. If context is null, that
        // card is empty.
        adapter?.items?.clear()
        adapter?.items?.add(MixedItemAdapter.CardItem(items))

        mRecyclerView.adapter = adapter
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun populateMainSettings() {
        val items = mutableListOf<Any?>()
        context?.let { context ->
            val number = PrefsHelper.getScopedInt(context.applicationContext, "welcome_section", 0)
            // The stored index selects one of these five tabs directly. The default 0 picks the
            // first. Any stored value outside 0..4 throws ArrayIndexOutOfBoundsException.
            val whichTab = intArrayOf(
                    R.string.title_news_news,
                    R.string.title_answers,
                    R.string.title_messages,
                    R.string.title_friends,
                    R.string.title_profile
            )[number]

            val tab = SettingsTextUnderTextView(context).apply {
                // The view holds the listener weakly. The fragment's own field is what keeps it
                // alive.
                bind(getString(R.string.settings_first_tab_chooser), getString(whichTab),
                        WeakReference(firstTabClickListener)
                )
            }
            items.add(tab)

            items.add(SettingsDividerView(context))

            val behaviour = PrefsHelper.getScopedInt(context.applicationContext, "back_arrow_behaviour", 1)
            // Only 2 maps to the back-screen text. The default 1 and any unknown value fall back
            // to the start-screen text.
            val id = when (behaviour) {
                1 -> R.string.menu_item_back_arrow_start_screen
                2 -> R.string.menu_item_back_arrow_back_screen
                else -> R.string.menu_item_back_arrow_start_screen
            }

            val back = SettingsTextUnderTextView(context).apply {
                bind(getString(R.string.title_back_arrow_behaviour), getString(id),
                        WeakReference(backArrowBehaviourClickListener)
                )
            }
            items.add(back)

            items.add(SettingsDividerView(context))

            val icons = resources.getStringArray(R.array.icon_colors)
            val prefsStyleIndex = PrefsHelper.getInt2(context, "app_icon_color_index", 0)
            // The same index selects both the launcher icon here and its label in icon_colors. It
            // must be in range for both arrays. Only 0..3 is valid here, with 0 as the default.
            val icoResource = intArrayOf(
                    R.mipmap.ic_launcher_blue,
                    R.mipmap.ic_launcher_green,
                    R.mipmap.ic_launcher_yellow,
                    R.mipmap.ic_launcher_pink
            )[prefsStyleIndex]

            val themeColor = SubTextItemView(context).apply {
                bind(icoResource, getString(R.string.settings_icon_choose), icons[prefsStyleIndex],
                        WeakReference(bubbleClickListener)
                )
            }
            items.add(themeColor)
        }

        adapter?.items?.clear()
        adapter?.items?.add(MixedItemAdapter.CardItem(items))

        mRecyclerView.adapter = adapter
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun onTimeRowClick(item: SettingsFragment, view: View) {
        val context = item.context
        DialogHelper.showChooserDialog(context,
                item.getString(R.string.settings_choose_time), item.getString(R.string.cancel),
                MuteDialogListener(item)
        )
    }

    private fun populateLanguageList() {
        val items = mutableListOf<Any?>()
        // Items are cleared before the context check. A detached fragment therefore ends up with
        // one empty card, not the old rows.
        adapter?.items?.clear()

        context?.let { context ->
            val languageNames = resources.getStringArray(R.array.language_names)
            val languageIndex = LanguageManager.getLanguageIndex()

            for (i in languageNames.indices) {
                val name = languageNames[i]
                val countryName = CheckItemView(context).apply {
                    // The row keeps its position in language_names as its tag, so the shared click
                    // listener can tell the rows apart.
                    tag = i
                    // If the current language index matches no entry, no row is shown as checked.
                    bind(name, i == languageIndex, WeakReference(fontSizeClickListener)
                    )
                }
                items.add(countryName)

                // Dividers go only between rows. Three languages give three rows and two dividers,
                // five items in all.
                if (i != (languageNames.size - 1)) {
                    items.add(SettingsDividerView(context))
                }
            }
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(items))

        // The adapter is not reassigned here, only refreshed
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

}
