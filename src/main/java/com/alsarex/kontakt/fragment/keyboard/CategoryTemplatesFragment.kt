/*
 * Shows the templates of one category in a horizontal list. It loads them through AccountManager
 * and filters them by the sender's sex, the recipient's sex and purchase state. Category and
 * recipient sex come from arguments or saved state. The fragment gives TemplatesAdapter its
 * listeners, purchase flags and purchased-category ids, then refilters on resume and when reward
 * or purchase events arrive over EventBus between onStart and onStop. A locked category starts
 * with a header row whose button opens a buy-or-reward dialog. A chosen template text goes to the
 * target fragment when that fragment is a TemplateTextListener.
 */
package com.alsarex.kontakt.fragment.keyboard

import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import butterknife.BindView
import butterknife.ButterKnife

import com.android.billingclient.api.BillingClient
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.LoadingViewHolder
import dialogs.DialogHelper
import com.alsarex.kontakt.events.BuyTemplatesCategoryEvent
import com.alsarex.kontakt.events.OnClosedRewardEvent
import com.alsarex.kontakt.events.OnLoadedRewardEvent
import com.alsarex.kontakt.events.OnRewardedEvent
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.alsarex.kontakt.listeners.OnTemplateCategoryClickListener
import com.alsarex.kontakt.listeners.TemplateCategoryListener
import com.alsarex.kontakt.manager.AccountManager
import com.alsarex.kontakt.model.KTemplate
import com.alsarex.kontakt.model.TemplateCategory
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.navigation.RealmSaver
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.storage.RealmRunner
import com.crashlytics.android.Crashlytics
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList

import io.realm.Realm

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Fields are read in a fixed order: onCreate and onCreateView restore state, then setupContent
 * pushes everything into the adapter, and later callbacks only refresh it.
 */
class CategoryTemplatesFragment : Fragment() {

    private var cache: HashMap<Any, Any>? = null
    /**
     * Replaced by the parcelable from saved state or arguments; the default instance stays only
     * when neither holds one.
     */
    private var category = TemplateCategory()
    /**
     * Filled only from saved state in the shown code; a non-empty list makes setupContent skip the
     * network load and show these items as they are.
     */
    private var templates = VKList<KTemplate>()
    /**
     * Matched against each template's recipientSex in filterTemplates; "both" lets every recipient
     * pass.
     */
    private var recipientSex = "both"
    private var adapter: TemplatesAdapter? = null
    private var listener: TemplateTextListener? = null
    /**
     * Opened from the header row of a locked category; offers a paid purchase and a reward path in
     * one dialog.
     */
    private var categoryClickListener = object : OnTemplateCategoryClickListener{
        override fun onCategoryClick(view: View, category: TemplateCategory) {

            val hostActivity = activity

            var priceInfo = ""
            val app = hostActivity?.application as? App
            // Picks the SKU details entry whose c() equals "k_templates"; when its b() is
            // non-empty, that text is appended after the buy label, otherwise the label shows no
            // price.
            val details = app?.getSkuDetailsList()?.firstOrNull { item -> item.c() == "k_templates" }
            if(details?.b()?.isEmpty() == false)
                priceInfo = " ${getString(R.string.purchases_buy_for)} ${details?.b()}"

            DialogHelper.showCategoryDialog(
                hostActivity as? TemplateCategoryListener,
                view.context,
                view.context.getString(R.string.purchase_activate_template_categories),
                view.context.getString(R.string.purchase_buy_template_categories) + priceInfo,
                view.context.getString(R.string.purchase_reward_template_categories),
                category = category,
                listener = object : DialogHelper.PurchaseDialogListener{
                    // Buying goes through the app's billing manager; a missing manager counts as
                    // status -1, so both a null manager and a negative status end in the "not
                    // initialized" toast.
                    override fun onCategoryPurchase(
                        dialog: DialogInterface,
                        category: TemplateCategory
                    ) {
                        dialog.dismiss()
                        val purchaseApp = hostActivity?.application as? App
                        if (purchaseApp != null && (purchaseApp.billingManager?.getStatus() ?: -1) > -1) {
                            dialog.dismiss()
                            // A full purchase already unlocks every category, so a second purchase
                            // flow is not started.
                            if (purchaseApp.isPurchased) {
                                context?.let { Toast.makeText(it, R.string.already_purchased, Toast.LENGTH_SHORT).show() }
                            } else {
                                purchaseApp.billingManager?.launchPurchase(hostActivity, "k_templates", BillingClient.SkuType.INAPP)
                            }
                        } else {
                            context?.let { Toast.makeText(it, R.string.purchases_no_init, Toast.LENGTH_SHORT).show() }
                        }
                    }

                    // The reward path only dismisses the dialog and hands the category to the host
                    // activity; the unlock itself arrives later as an OnRewardedEvent handled
                    // below.
                    override fun onCategoryReward(
                        dialog: DialogInterface,
                        category: TemplateCategory
                    ) {
                        dialog.dismiss()
                        (hostActivity as? TemplateCategoryListener)?.onCategorySelected(category)
                    }
                }
            )
        }
    }

    companion object

    /**
     * Arguments are read after saved state, so their category and recipientSex win; templates come
     * only from saved state.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.templates_view, container, false)
        // Must run before setupContent, which reads the lateinit mTitle and mRecyclerView bound
        // here.
        ButterKnife.bind(this, view)

        // A target fragment that is not a TemplateTextListener leaves listener null, so tapping a
        // template does nothing.
        targetFragment?.let {
            if(it is TemplateTextListener)
                listener = it
        }

        savedInstanceState?.let {
            if(it.containsKey("CategoryTemplatesFragment.category_templates"))
                category = it.getParcelable("CategoryTemplatesFragment.category_templates") ?: category
            if(it.containsKey("CategoryTemplatesFragment.templates"))
                templates = it.getParcelable("CategoryTemplatesFragment.templates") ?: templates
            if(it.containsKey("recipientSex"))
                recipientSex = it.getString("recipientSex") ?: recipientSex
        }

        arguments?.let {
            if(it.containsKey("CategoryTemplatesFragment.category_templates"))
                category = it.getParcelable("CategoryTemplatesFragment.category_templates") ?: category
            if(it.containsKey("recipientSex"))
                recipientSex = it.getString("recipientSex") ?: recipientSex
        }

        setupContent()

        return view
    }

    /**
     * Reuses an existing adapter so a retained instance keeps its data, then refreshes flags and
     * either loads or shows the stored templates.
     */
    private fun setupContent() {
        mRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        arguments?.let {
            if(it.containsKey("CategoryTemplatesFragment.category_templates"))
                category = it.getParcelable("CategoryTemplatesFragment.category_templates") ?: category
        }

        if(adapter == null)
            adapter = TemplatesAdapter()

        if(mRecyclerView.adapter == null)
            mRecyclerView.adapter = adapter

        // Purchase state must be set before any filtering, because isUnlocked decides both which
        // templates pass and whether a header row exists.
        context?.let { adapter?.purchasedCategoryIds = ThemeUtils.getPurchasedCategoryIds(it) }
        adapter?.purchased = (activity?.application as? App)?.isPurchased ?: false

        adapter?.listener = listener
        adapter?.categoryClickListener = categoryClickListener

        // Row 0 becomes the loading row until a success or fail callback clears this flag.
        adapter?.loading = true
        adapter?.notifyDataSetChanged()
        val accountManager = AccountManager
        val user = accountManager.currentUser

        // An empty list means nothing was restored, so the category's templates are fetched; the
        // result goes into adapter.templates, which filterTemplates reads.
        if(templates.size == 0) {
            accountManager.loadCategoryTemplates(context, category, object : VKApiCallback<VKList<KTemplate>> {
                override fun success(result: VKList<KTemplate>) {
                    adapter?.templates?.clear()
                    adapter?.templates?.addAll(result)
                    adapter?.filterTemplates(category, recipientSex, user)
                    adapter?.category = category
                    adapter?.loading = false
                    adapter?.notifyDataSetChanged()
                }
                // On failure the lists stay as they were, and only the loading row is dropped.
                override fun fail(error: VKApiExecutionException) {
                    adapter?.loading = false
                    adapter?.notifyDataSetChanged()
                }
            })
        } else {
            // Restored templates are copied straight into the shown list without passing
            // filterTemplates.
            adapter?.filteredTemplates?.clear()
            adapter?.filteredTemplates?.addAll(templates)
            adapter?.loading = false
            adapter?.category = category
            adapter?.notifyDataSetChanged()
        }

        mTitle.text = category.title
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Re-reads purchase state and refilters on return, since a purchase or reward may have
     * finished while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        if(adapter != null) {
            val accountManager = AccountManager
            val user = accountManager.currentUser
            adapter!!.purchased = (activity?.application as? App)?.isPurchased ?: false
            context?.let { adapter!!.purchasedCategoryIds = ThemeUtils.getPurchasedCategoryIds(it) }
            adapter!!.category?.let {
                adapter!!.filterTemplates(it, recipientSex, user)
            }
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    /**
     * The keys written here must match those read in onCreate and onCreateView, or the state would
     * not be restored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Crashlytics.log(Log.DEBUG, "CategoryTemplatesFragment", "onSaveInstanceState")
        outState.putParcelable("CategoryTemplatesFragment.category_templates", category)
        outState.putParcelable("CategoryTemplatesFragment.templates", templates)
        outState.putString("recipientSex", recipientSex)
    }

    /**
     * Subscribers use ThreadMode.MAIN so the adapter is touched on the main thread, where
     * RecyclerView updates belong.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onClosedRewardPack(event: OnClosedRewardEvent) {
        adapter?.notifyDataSetChanged()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoadedRewardPack(event: OnLoadedRewardEvent) {
        adapter?.notifyDataSetChanged()
    }

    /**
     * Unlocks the rewarded category: it logs the event, stores the id in ThemeUtils, refreshes the
     * adapter's id list, saves the purchase to Realm, refilters and posts
     * BuyTemplatesCategoryEvent. An event without a category, or a detached fragment with no
     * context, does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRewarded(event: OnRewardedEvent) {
        event.category?.let { category ->
            val accountManager = AccountManager
            val user = accountManager.currentUser
            context?.let { context ->
                accountManager.logEvent("PACK.PURCHASED", mapOf("category_id" to category.categoryId.toString()))
                ThemeUtils.addPurchasedCategory(context, category.categoryId)
                adapter?.purchasedCategoryIds = ThemeUtils.getPurchasedCategoryIds(context)
                adapter?.purchased = (activity?.application as? App)?.isPurchased ?: false
                // The coroutine starts on Main so that the adapter, the toast and the post after
                // withContext run on the main thread once the IO block returns.
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        RealmRunner.executeDefaultAsync(Realm.Transaction { realm ->
                            RealmSaver.saveCategoryPurchase(realm, category.id, accountManager.userId)
                        }, null, null)
                    }
                    adapter?.filterTemplates(category, recipientSex, user)
                    adapter?.notifyDataSetChanged()
                    Toast.makeText(context, context.getString(R.string.paid_successfully), Toast.LENGTH_SHORT).show()
                    Log.e("CategoryTemplates", "onRewarded" + category.id.toString())
                    // Posted last, after this fragment has refreshed its own list.
                    EventBus.getDefault().post(BuyTemplatesCategoryEvent(category))
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        // Handles only type 2, and only when the app reports a full purchase; otherwise the list
        // is left unchanged.
        if (event.type == 2) {
            if ((activity?.application as? App)?.isPurchased == true && adapter != null) {
                val accountManager = AccountManager
                val user = accountManager.currentUser
                adapter?.purchased = (activity?.application as? App)?.isPurchased ?: false
                context?.let { adapter?.purchasedCategoryIds = ThemeUtils.getPurchasedCategoryIds(it) }
                adapter?.category?.let {
                    adapter?.filterTemplates(it, recipientSex, user)
                }
                adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Lays rows out by lock state. Locked, with 3 filtered templates, gives 4 rows: header at 0,
     * then filteredTemplates[0..2] at 1..3. Unlocked, with 3 filtered templates, gives 3 rows at
     * 0..2 and no header.
     */
    class TemplatesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Null until setupContent sets it; isUnlocked treats null as locked unless purchased is
         * true.
         */
        var category: TemplateCategory? = null
        /**
         * Raw load result; filterTemplates always rebuilds filteredTemplates from this list.
         */
        var templates = ArrayList<KTemplate>()
        var filteredTemplates = ArrayList<KTemplate>()
        var purchased = false
        /**
         * Starts true, so row 0 shows the loading item until the first setupContent callback or
         * restore path clears it.
         */
        var loading: Boolean = true
        var purchasedCategoryIds = ArrayList<Int>()
        var listener: TemplateTextListener? = null
        var categoryClickListener: OnTemplateCategoryClickListener? = null

        // View types: 1 = header, 2 = template, 3 = loading
        override fun getItemViewType(position: Int): Int {
            // Only row 0 varies: loading wins, then an unlocked category shows a template there
            // and a locked one shows the header.
            if(position == 0) {
                if(loading)
                    return 3
                return if (isUnlocked(category))
                    2
                else
                    1
            }
            return 2
        }

        /**
         * Any unknown view type falls back to a template row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ktemplate_header_item, parent, false))
                2 -> TemplateViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.ktemplate_item,
                        parent,
                        false
                    )
                )
                3 -> LoadingViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ktemplate_loading_item, parent, false))
                else -> TemplateViewHolder(
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.ktemplate_item,
                        parent,
                        false
                    )
                )
            }
        }

        /**
         * Two passes: sender sex first, then recipient sex. A locked category keeps only free
         * templates. "both_1" always passes, "male_1" needs user.sex == 2 and "female_1" needs
         * user.sex == 1. A null user or any other senderSex value drops the template.
         */
        fun filterTemplates(category: TemplateCategory, recipientSex: String, user: User?) {
            filteredTemplates.clear()
            val unlocked = isUnlocked(category)
            val bySender = VKList<KTemplate>()
            for (template in templates) {
                if (!unlocked && !template.isFree)
                    continue
                when (template.senderSex) {
                    "both_1" -> bySender.add(template)
                    "male_1" -> if (user != null && user.sex == 2) bySender.add(template)
                    "female_1" -> if (user != null && user.sex == 1) bySender.add(template)
                }
            }
            for (template in bySender) {
                // Example: recipientSex "female" keeps templates marked "female" or "both" and
                // drops "male"; recipientSex "both" keeps all.
                if (recipientSex == "both" || template.recipientSex == "both" || recipientSex == template.recipientSex)
                    filteredTemplates.add(template)
            }
        }

        /**
         * Template index is position - 1 when locked, to skip the header, and position itself when
         * unlocked; out-of-range positions leave the holder unbound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if(holder is HeaderViewHolder)
                category?.let { holder.bind(it, categoryClickListener) }
            else if(holder is TemplateViewHolder) {
                if (!isUnlocked(category) && position >= 1 && position < filteredTemplates.size + 1) {
                    holder.bind(filteredTemplates[position - 1], listener)
                } else if(isUnlocked(category) && position >= 0 && position < filteredTemplates.size)
                    holder.bind(filteredTemplates[position], listener)
            } else if(holder is LoadingViewHolder) {
                // The loading spinner is tinted with the theme's accent color through a MULTIPLY
                // filter.
                holder.progressBar?.isIndeterminate = true
                val color = ThemeUtils.getAccentColor(holder.itemView.context)
                holder.progressBar?.indeterminateDrawable?.setColorFilter(color, android.graphics.PorterDuff.Mode.MULTIPLY);
            }
        }

        /**
         * One extra row for the header when locked; while loading, row 0 is taken by the loading
         * item instead.
         */
        override fun getItemCount(): Int {
            if (isUnlocked(category))
                return filteredTemplates.size
            return filteredTemplates.size + 1
        }

        /**
         * A full purchase unlocks every category; otherwise only ids stored by ThemeUtils count.
         */
        fun isUnlocked(category: TemplateCategory?): Boolean {
            return if (purchased)
                true
            else if(category == null)
                false
            else
                purchasedCategoryIds.contains(category.categoryId)
        }

        class TemplateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val text: TextView = itemView.findViewById(R.id.text)
            private val button: CardView = itemView.findViewById(R.id.button)

            fun bind(template: KTemplate, listener: TemplateTextListener?) {
                text.text = template.text
                // Passes the template text as a String; with a null listener the tap is ignored.
                button.setOnClickListener { listener?.onTemplateTextSelected(template.text.toString()) }
            }
        }

        class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val text: TextView = itemView.findViewById(R.id.text)
            private val button: Button = itemView.findViewById(R.id.button)

            fun bind(category: TemplateCategory, listener: OnTemplateCategoryClickListener?) {
                text.text = category.purchaseInfo?.title
                button.text = button.context.getString(R.string.add)
                // Forwards to the fragment's categoryClickListener, which opens the buy-or-reward
                // dialog for this category.
                button.setOnClickListener{ view -> listener?.onCategoryClick(view, category) }
            }
        }
    }

    /**
     * Bound by ButterKnife in onCreateView; reading it earlier throws because it is lateinit.
     */
    @BindView(R.id.title)
    lateinit var mTitle: TextView

    @BindView(R.id.recycler)
    lateinit var mRecyclerView: RecyclerView

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    /**
     * Restores the same state as onCreateView; missing keys return null here, and the ?: keeps the
     * current value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        targetFragment?.let {
            if(it is TemplateTextListener)
                listener = it
        }

        savedInstanceState?.let {
            category = it.getParcelable("CategoryTemplatesFragment.category_templates") ?: category
            templates = it.getParcelable("CategoryTemplatesFragment.templates") ?: templates
            recipientSex = it.getString("recipientSex") ?: recipientSex
        }

        arguments?.let {
            if(it.containsKey("CategoryTemplatesFragment.category_templates"))
                category = it.getParcelable("CategoryTemplatesFragment.category_templates") ?: category
            if(it.containsKey("recipientSex"))
                recipientSex = it.getString("recipientSex") ?: recipientSex
        }

        // Keeps this instance across configuration changes, so the adapter and fields survive and
        // setupContent reuses the adapter.
        retainInstance = true
    }

    /**
     * Called from onDestroyView; does nothing while cache is null.
     */
    fun clearCache() {
        cache?.clear()
    }
}
