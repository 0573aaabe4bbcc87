package app.settings

import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.isAutoPlayGifs
import app.kontakt.extensions.isBlurredPhotosEnabled
import app.kontakt.extensions.openSettingsPage
import app.util.PrefsHelper
import app.vk.api.VkAccountApi
import app.ui.CheckItemView
import app.ui.SettingsDividerView
import com.alsarex.kontakt.ui.view.SettingsSwitchItemView as SwitcherView
import app.ui.TextActionView
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.MultiAccountSettingsActivity
import com.alsarex.kontakt.activity.WebViewActivity
import com.alsarex.kontakt.adapter.MixedItemAdapter
import java.lang.ref.WeakReference
import products.CommonAdapter
import products.Donate3Keys
import products.Product
import products.TagKeys

class SettingsFragment : Fragment() {
    private lateinit var mRecyclerView: RecyclerView
    private var adapter: MixedItemAdapter? = null

    private lateinit var changePhoneClickListener: View.OnClickListener
    private lateinit var changePasswordClickListener: View.OnClickListener
    private lateinit var backArrowClickListener: View.OnClickListener
    private lateinit var autoLockClickListener: View.OnClickListener

    private lateinit var cacheClearClickListener: View.OnClickListener
    private lateinit var donate2ClickListener: View.OnClickListener
    private lateinit var donate3ClickListener: View.OnClickListener
    private lateinit var dayThemeListener: View.OnClickListener
    private lateinit var amoledThemeListener: View.OnClickListener

    /**
     * Rebuilds the list as one card of auto-lock choices, with a check on the stored one. If there
     * is no context, an empty card is still added.
     */
    private fun populateAutoLock() {
        val items = ArrayList<View>()
        adapter?.items?.clear()
        val ctx = context
        if (ctx != null) {
            val blockTimes = resources.getStringArray(R.array.autolock_times_array)
            // "block_time" holds an index into autolock_times_array, not a duration. The default 0
            // checks the first entry. An index outside the array leaves no item checked.
            val time = PrefsHelper.getScopedInt(ctx, "block_time", 0)
            // The views hold only WeakReferences to the listener. The fragment field keeps it
            // reachable as long as the fragment lives.
            autoLockClickListener.let {
                for ((index, value) in blockTimes.withIndex()) {
                    val checked = index == time
                    val checkItem = CheckItemView(ctx)
                    checkItem.tag = index
                    checkItem.bind(
                            text = value,
                            isChecked = checked,
                            clickListener = WeakReference(it)
                    )
                    items.add(checkItem)
                    // Dividers go only between items, so n choices give n - 1 dividers.
                    if (index != blockTimes.size - 1) {
                        items.add(SettingsDividerView(ctx))
                    }
                }
            }
        }



        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        // The whole item list was replaced, so the view needs a full refresh rather than a ranged
        // update.
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Rebuilds the list as one card with the two back-arrow behaviours. The default of 1 selects
     * the first entry.
     */
    private fun populateBackArrow() {
        val items = ArrayList<View>()
        adapter?.items?.clear()
        val cxt = context
        if (cxt != null) {
            val blockTimes = cxt.resources.getStringArray(R.array.back_arrow_behaviours)
            val time = PrefsHelper.getScopedInt(cxt.applicationContext, "back_arrow_behaviour", 1)
            // Behaviour 2 is the second entry of the list, any other value the first
            val selected = if (time == 2) 1 else 0
            backArrowClickListener.let {
                for ((index, value) in blockTimes.withIndex()) {
                    val checked = index == selected
                    val checkItem = CheckItemView(cxt)
                    checkItem.tag = index
                    checkItem.bind(
                            text = value,
                            isChecked = checked,
                            clickListener = WeakReference(it)
                    )
                    items.add(checkItem)
                    // This compares text, not position. An earlier entry whose text equals the
                    // last one also gets no divider after it.
                    if (value != blockTimes.last()) {
                        items.add(SettingsDividerView(cxt))
                    }
                }
            }
        }
        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Rebuilds the list as one card of three donation rows. Unlike the other cards, every row,
     * including the last, is followed by a divider.
     */
    private fun populateDonate() {
        // The price is appended only when it is non-empty, e.g. "<label> <price>". Otherwise the
        // label is shown alone.
        val donate1 =
                if (CommonAdapter.donate1.price().isNotEmpty())
                    "${getString(R.string.purchases_donate1)} ${CommonAdapter.donate1.price()}"
                else getString(R.string.purchases_donate1)

        val donate2 =
                if (TagKeys.donate2.price().isNotEmpty())
                    "${getString(R.string.purchases_donate2)} ${TagKeys.donate2.price()}"
                else getString(R.string.purchases_donate2)

        val donate3 =
                if (Donate3Keys.donate3.price().isNotEmpty())
                    "${getString(R.string.purchases_donate3)} ${Donate3Keys.donate3.price()}"
                else getString(R.string.purchases_donate3)

        val items = ArrayList<View>()
        adapter?.items?.clear()
        val ctx = context
        if (ctx != null) {
            TextActionView(ctx).apply {
                bind(
                        text = donate1,
                        clickListener = WeakReference(cacheClearClickListener)
                )
                items.add(this)
                items.add(SettingsDividerView(ctx))
            }
            TextActionView(ctx).apply {
                bind(
                        text = donate2,
                        clickListener = WeakReference(donate2ClickListener)
                )
                items.add(this)
                items.add(SettingsDividerView(ctx))
            }
            TextActionView(ctx).apply {
                bind(
                        text = donate3,
                        clickListener = WeakReference(donate3ClickListener)
                )
                items.add(this)
                items.add(SettingsDividerView(ctx))
            }
        }
        adapter?.items?.add(MixedItemAdapter.CardItem(items))
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    // Starts the purchase of donation 1, 2 or 3; other values are ignored
    private fun purchase(donate: Int) {
        val product: Product = when (donate) {
            1 -> CommonAdapter.donate1
            2 -> TagKeys.donate2
            3 -> Donate3Keys.donate3
            else -> return
        }
        // The activity is read once, so the null check and the purchase call use the same
        // instance.
        val activity = activity
        val app = activity?.application as? App
        // Nothing happens and no message is shown when the fragment has no activity or its
        // application is not App.
        if (app != null) {
            if (app.billingManager.isReady()) {
                app.billingManager.launchPurchase(activity, product)
            } else {
                // The billing client is not ready yet, so the user is told instead of a purchase
                // being started.
                Toast.makeText(context, R.string.purchases_no_init, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Each switch gets its own card. The explanatory comment row follows the suggestions card, so
     * it appears last.
     */
    private fun populateMedia() {
        val autoPlayItems = ArrayList<View>()
        val blurredPhotosItems = ArrayList<View>()
        val needSuggestionsItems = ArrayList<View>()

        adapter?.items?.clear()
        val cxt = context
        if (cxt != null) {
            val autoPlayGifsEnabled = cxt.applicationContext.isAutoPlayGifs()
            SwitcherView(cxt).apply {
                bindTextRes(autoPlayGifsEnabled, R.string.settings_autoplay_gif) {
                    // The switch callback saves the new state straight away. No save step runs
                    // when leaving the screen.
                    saveAutoPlayGifs(cxt, it)
                }
                autoPlayItems.add(this)
            }

            val loadBlurredPhotos = cxt.applicationContext.isBlurredPhotosEnabled()
            SwitcherView(cxt).apply {
                bindTextRes(loadBlurredPhotos, R.string.settings_blurred_photos) {
                    saveLoadBlurredPhotos(cxt, it)
                }
                blurredPhotosItems.add(this)
            }

            // Suggestions count as on until the user turns them off.
            val needSuggestions = PrefsHelper.getScopedBoolean(cxt.applicationContext, "need_suggestions", true)
            SwitcherView(cxt).apply {
                bindTextRes(needSuggestions, R.string.settings_stickers_suggestion) {
                    // This save gets the fragment itself, not the context the other two switches
                    // use.
                    saveNeedSuggestions(this@SettingsFragment, it)
                }
                needSuggestionsItems.add(this)
            }
        }

        adapter?.items?.add(MixedItemAdapter.CardItem(autoPlayItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(blurredPhotosItems))
        adapter?.items?.add(MixedItemAdapter.CardItem(needSuggestionsItems))
        adapter?.items?.add(MixedItemAdapter.CommentItem(getString(R.string.settings_stickers_suggestion_detail)))

        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    companion object {
        private fun onSupportClick(fragment: SettingsFragment, view: View) {
            VkAccountApi.resetPushSettings(0, callback = ResetPushSettingsCallback(fragment))
        }

        private fun onChangePhoneClick(fragment: SettingsFragment, view: View) {
            fragment.context?.let {
                val pageTitle = fragment.getString(R.string.change_phone_number)
                WebViewActivity.start(it, "https://m.vk.com/settings", pageTitle, false)
                Toast.makeText(it, R.string.browser_option, Toast.LENGTH_SHORT).show()
            }
        }

        private fun onWallpaperClick(fragment: SettingsFragment, view: View) {
            fragment.context?.openSettingsPage("wallpaper")
        }

        private fun onCheckAccessClick(fragment: SettingsFragment, view: View) {
            fragment.activity?.let {
                // If access is already granted, the screen is only refreshed. Otherwise the
                // request flow is started.
                if (fragment.getPresenter().isGranted(it.applicationContext)) {
                    fragment.refresh()
                } else {
                    fragment.getPresenter().launch()
                }
            }
        }

        private fun onMultiAccountClick(fragment: SettingsFragment, view: View) {
            fragment.startActivity(Intent(fragment.context, MultiAccountSettingsActivity::class.java))
        }

        private fun onNotificationsChatClick(fragment: SettingsFragment, view: View) {
            fragment.context?.openSettingsPage("notifications_chat_text")
        }

        private fun onNotificationsMultichatClick(fragment: SettingsFragment, view: View) {
            fragment.context?.openSettingsPage("notifications_multichat")
        }
    }
}
