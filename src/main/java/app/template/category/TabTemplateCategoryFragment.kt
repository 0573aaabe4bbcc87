/*
 * Shows the templates of one category in a tab and hides paid ones until access is granted. When
 * the tab is visible and its view exists, setupAdapter reads the arguments and builds the adapter,
 * and the first build calls refresh(). The refresh goes through requestPage, which asks APIManager
 * for the category's templates, filters them by access and by sex, and fills the adapter; a buy
 * block is appended when access is missing. The hasAccess flag is built up with OR from
 * FeatureFlags, the saved paid categories and EventBus events, and the shown code only ever sets
 * it to true. Events are received only between onStart and onStop.
 */
package app.template.category

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.adapter.StickersPackAdapter
import app.data.RealmDatabaseManager
import progress.LoadingDialog
import app.dialogs.PurchaseDialogs
import billing.FeatureFlags
import app.kontakt.extensions.copyToClipboard
import app.kontakt.extensions.getPaidTemplateCategories
import app.kontakt.extensions.markTemplateAsPaid
import app.kontakt.extensions.savePaidTemplatesCategory
import app.activity.RewardAdHost
import app.settings.RefreshListFragment
import app.stickers.menu.StickerMenuItem
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.events.BuyTemplatesCategoryEvent
import com.alsarex.kontakt.events.OnRewardedCategoryEvent
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.alsarex.kontakt.model.KTemplate
import com.alsarex.kontakt.model.TemplateCategory
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ui.callback.TemplateCategoryListener

class TabTemplateCategoryFragment : RefreshListFragment<Any>() {
    /**
     * Tab index that picks the recipient filter in requestPage: 0 gives "female", 1 gives "male",
     * and any other value gives "both".
     */
    private var type: Int = 0
    /**
     * Kept so that onViewCreated can still run setup when the visibility hint arrived before the
     * view existed.
     */
    private var userVisible = false
    private var category: TemplateCategory? = null
    private var hasAccess: Boolean = false

    /**
     * Called from both setUserVisibleHint and onViewCreated, so it can run more than once. Each
     * run re-reads the arguments and rebinds the listeners, but only the run that creates the
     * adapter triggers refresh().
     */
    private fun setupAdapter() {
        val args = this.arguments
        if (args != null) {
            if (args.containsKey("type")) {
                this.type = args.getInt("type")
            }
            if (args.containsKey("category")) {
                this.category = args.getParcelable<TemplateCategory>("category")
            }
        }
        var disablePaging = false
        if (this.adapter == null) {
            disablePaging = true
            adapter = StickersPackAdapter(Glide.with(this))
        }
        (this.adapter as? StickersPackAdapter)?.setBuyListener(WeakReference(categoryClickListener))
        (this.adapter as? StickersPackAdapter)?.setTemplateListener(WeakReference(templateClickListener))
        hasAccess = (hasAccess || FeatureFlags.isTemplatesPurchased())
        // Prevents a repeated setup from resetting the RecyclerView's adapter.
        if (this.recyclerView.adapter == null) {
            recyclerView.adapter = this.adapter
        }

        if (disablePaging) {
            refresh()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        userVisible = isVisibleToUser
        // The view is null when the hint comes before onCreateView; in that case onViewCreated
        // runs the setup through userVisible.
        if (isVisibleToUser && view != null) {
            setupAdapter()
        }
    }

    override fun onResume() {
        super.onResume()

        // Picks up a full purchase made while the fragment was paused. Paging follows the global
        // purchase flag only, not per-category access.
        hasAccess = hasAccess || FeatureFlags.isTemplatesPurchased()
        (adapter as? StickersPackAdapter)?.setPagingEnabled(FeatureFlags.isTemplatesPurchased())
        adapter?.notifyDataSetChanged()
    }

    override fun onStart() {
        super.onStart()

        // Registered in onStart and unregistered in onStop, so events posted while the fragment is
        // stopped are not received here.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_scrollable_tab
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (userVisible && this.view != null) {
            setupAdapter()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        (adapter as? StickersPackAdapter)?.glide = Glide.with(this)
    }

    /**
     * Loads a single page. Any non-null startFrom fails with code -7, so only the first request
     * fetches data.
     */
    override fun requestPage(startFrom: String?, callback: VKApiCallback<in String>?) {
        if (startFrom != null) {
            callback?.fail(VKApiExecutionException(-7, "TabTemplateC.willRefresh", false,
                    "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }

        val sexFilter = when(this.type) {
            0 -> "female"
            1 -> "male"
            2 ,3 -> "both"
            else -> "both"
        }

        val currentUserSex: Int? = APIManager.getCurrentUser()?.sex
        // With no context the saved paid categories are not checked, and only the other sources
        // can grant access.
        context?.let {
            hasAccess =
                hasAccess || it.getPaidTemplateCategories().contains(category?.categoryId)

        }
        hasAccess = hasAccess || FeatureFlags.isTemplatesPurchased()

        // If there is no category, no request is made.
        category?.let {
            APIManager.getTemplatesForCategory( context, it, object : VKApiCallback<VKList<KTemplate>> {
                override fun success(response: VKList<KTemplate>) {
                    val stickerAdapter = adapter as? StickersPackAdapter
                    if (stickerAdapter != null) {
                        // The whole list is replaced on every refresh, so old items are cleared
                        // first.
                        stickerAdapter.items.clear()
                        // A template passes when it is free or access is granted, its recipient is
                        // "both" or matches sexFilter, and its sender is "both_1", "male_1" with
                        // user sex 2, or "female_1" with user sex 1. Example: type 1, recipient
                        // "male", sender "female_1": it passes for user sex 1, but not for 2 or
                        // for a null user. A null user sex passes only "both_1".
                        val items = response.iterator().asSequence().filter {
                            (!hasAccess && !it.isFree)
                                .not() && (it.recipientSex == "both" || it.recipientSex == sexFilter) && (it.senderSex == "both_1"
                                    || (it.senderSex == "male_1" && currentUserSex != null
                                        && currentUserSex == 2)
                                    || (it.senderSex == "female_1" && currentUserSex != null
                                        && currentUserSex == 1))
                        }.toList()

                        stickerAdapter.items.addAll(items)
                        if (!hasAccess) {
                            // The buy block is added as the last row; clicking it goes to
                            // categoryClickListener.
                            stickerAdapter.items.add(StickersPackAdapter.TemplateCategoryBuyBlock(it))
                        }
                        callback?.success("Success")
                    } else {
                        // If the adapter is not a StickersPackAdapter, the refresh fails with code
                        // -5.
                        callback?.fail(VKApiExecutionException(-5, "TabTemplateC.willRefresh", false,
                                "Произошла ошибка", Bundle.EMPTY))
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    Log.e("TabTemplateC", error.message ?: error.toString())
                    callback?.fail(error)
                }
            })
        }
    }

    /**
     * Opens the purchase dialog for the category of the clicked buy block. Passes null as the
     * reward host when the activity is not a RewardAdHost.
     */
    private val categoryClickListener = object : TemplateCategoryListener {
        override fun onTemplateCategoryClick(view: View, category: TemplateCategory) {
            // Show a purchase dialog
            PurchaseDialogs.showPurchaseDialog(activity, activity as? RewardAdHost, StickerMenuItem.CategoryItem(category))
        }
    }

    private val templateClickListener = object : StickersPackAdapter.TemplateClickListener {
        override fun onTemplateClicked(view: View, template: KTemplate) {
            // The "copied" toast is shown even when the template has no text.
            context?.also { c ->
                template.text?.also { t ->
                    t.copyToClipboard(c, getString(R.string.template))
                }
                Toast.makeText(c, getString(R.string.copied), Toast.LENGTH_SHORT).show()
            }
        }
    }

    // EventBus

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPaidCategory(event: BuyTemplatesCategoryEvent) {
        // Matches on categoryId. When onRewarded here posts this event, this same fragment
        // receives it too, saves the category again and refreshes a second time.
        if (category != null && event?.category?.categoryId == category?.categoryId) {

            context?.savePaidTemplatesCategory(event.category.categoryId)
            hasAccess = true
            refresh()
        }
    }
    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRewarded(event: OnRewardedCategoryEvent) {
        // Order: save the category, update hasAccess, write to Realm on IO, then back on the main
        // thread refresh, show the toast and post the purchase event.
        val rewardedCategory = event.category
        context?.let {context ->

            LoadingDialog(context).show(
                getString(R.string.loading),
                LoadingDialog.ProgressTextColor.Black
            )
            APIManager.logEvent(
                "PACK.PURCHASED",
                mapOf("category_id" to rewardedCategory.categoryId.toString())
            )

            context.savePaidTemplatesCategory(rewardedCategory.categoryId)
            hasAccess = hasAccess || context.getPaidTemplateCategories().contains(rewardedCategory.categoryId)
            hasAccess = (hasAccess || FeatureFlags.isTemplatesPurchased())

            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    // Marks the template as paid by rewardedCategory.id, while the saved paid list
                    // uses categoryId.
                    RealmDatabaseManager.runTransaction({ realm ->
                        realm.markTemplateAsPaid(rewardedCategory.id, APIManager.getUserId())
                    }, null, null)
                }
                refresh()
                this@TabTemplateCategoryFragment.context?.let {
                    Toast.makeText(it, R.string.paid_successfully, Toast.LENGTH_SHORT).show()
                }
                Log.e(TAG, "onRewardedTemplates" + rewardedCategory.id)
                // Posted after the refresh so that other tabs showing the same category also
                // unlock.
                EventBus.getDefault().post(BuyTemplatesCategoryEvent(rewardedCategory))
            }
        }
    }

    @Suppress("unused")
    @Subscribe
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        // Only type 3 updates are handled here. Nothing is re-fetched; the adapter is just
        // re-notified with the new paging state.
        if (event.type == 3) {
            hasAccess = (hasAccess || FeatureFlags.isTemplatesPurchased())
            (adapter as? StickersPackAdapter)?.setPagingEnabled(FeatureFlags.isTemplatesPurchased())
            adapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * The same tag as the literal used in requestPage's failure log.
         */
        private const val TAG = "TabTemplateC"
    }
}
