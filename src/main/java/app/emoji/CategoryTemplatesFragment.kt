/*
 * Shows one template category as a horizontal list of text templates; tapping one inserts its text
 * through the parent pager fragment, and a locked category also gets a purchase header. The
 * fragment restores the category, cached templates and recipient filter from saved state and
 * arguments. setupContent then either fetches templates through APIManager or reuses the cached
 * list, and hands them to the nested adapter. The adapter holds the full and filtered lists plus
 * the unlock state (premium flag and paid category ids), and each refresh path reloads that state,
 * filters again and calls notifyDataSetChanged. EventBus subscriptions are active only between
 * onStart and onStop.
 */
package app.emoji

import android.graphics.PorterDuff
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.events.BuyTemplatesCategoryEvent
import com.alsarex.kontakt.events.OnRewardedCategoryEvent
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.alsarex.kontakt.model.KTemplate
import com.alsarex.kontakt.model.TemplateCategory
import com.alsarex.kontakt.model.User
import ui.callback.TemplateCategoryListener
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import io.realm.Realm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.data.RealmDatabaseManager
import app.dialogs.PurchaseDialogs
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.markTemplateAsPaid
import app.kontakt.extensions.savePaidTemplatesCategory
import app.kontakt.extensions.getPaidTemplateCategories
import api.APIManager
import billing.FeatureFlags
import app.stickers.menu.StickerMenuItem
import app.activity.RewardActivity

class CategoryTemplatesFragment : Fragment() {

    companion object {
        /**
         * These keys are shared by the arguments bundle and the saved-state bundle, but
         * ARG_TEMPLATES is read only from saved state.
         */
        private const val ARG_CATEGORY_TEMPLATES = "CategoryTemplatesFragment.category_templates"
        private const val ARG_TEMPLATES = "CategoryTemplatesFragment.templates"
        private const val ARG_RECIPIENT_SEX = "recipientSex"
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var titleView: TextView

    private var adapter: TemplatesAdapter? = null
    /**
     * Set from parentFragment in both onCreate and onCreateView; it is null when the parent is not
     * a TemplatesPagerFragment, and then tapping a template inserts nothing.
     */
    private var textListener: TemplatesPagerFragment? = null
    private var category: TemplateCategory = TemplateCategory()
    /**
     * Cached template list: when it is non-empty, setupContent skips the network fetch. In this
     * code it is filled only from saved state.
     */
    private var templates: VKList<KTemplate> = VKList()
    /**
     * The value "both" turns off the recipient filter in filterTemplates.
     */
    private var recipientSex: String = "both"

    /**
     * Opens the purchase dialog for the tapped category; the RewardActivity argument is null when
     * the host activity is some other type.
     */
    private val categoryClickListener = object : TemplateCategoryListener {
        override fun onTemplateCategoryClick(view: View, c: TemplateCategory) {
            PurchaseDialogs.showPurchaseDialog(activity, activity as? RewardActivity, StickerMenuItem.CategoryItem(c))
        }
    }

    /**
     * Backs the horizontal list. allTemplates holds what was loaded, filteredTemplates holds what
     * is shown, and category, premium and purchasedCategoryIds decide whether a header row shifts
     * the positions.
     */
    class TemplatesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
            private const val TYPE_HEADER = 1
            private const val TYPE_TEMPLATE = 2
            private const val TYPE_LOADING = 3
        }

        var textListener: TemplatesPagerFragment? = null
        var category: TemplateCategory? = null
        var categoryClickListener: TemplateCategoryListener? = null
        /**
         * While true, position 0 is the loading row; it is cleared when the fetch succeeds or
         * fails, or when the cached list is used.
         */
        var loading = true
        var premium = false
        /**
         * Ids of categories marked as paid, reloaded from the context each time the fragment
         * refreshes.
         */
        var purchasedCategoryIds = arrayListOf<Int>()
        val allTemplates = arrayListOf<KTemplate>()
        val filteredTemplates = arrayListOf<KTemplate>()

        // A locked category shows a purchase header in front of its templates
        override fun getItemCount(): Int =
            if (isUnlocked(category)) filteredTemplates.size else filteredTemplates.size + 1

        /**
         * Loading takes priority over the header at position 0. Example: a locked category with 3
         * templates that has finished loading has 4 items, where position 0 is the header and
         * positions 1 to 3 map to templates 0 to 2.
         */
        override fun getItemViewType(pos: Int) = when {
            pos == 0 && loading -> TYPE_LOADING
            pos == 0 && !isUnlocked(category) -> TYPE_HEADER
            else -> TYPE_TEMPLATE
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when(holder) {
                is HeaderViewHolder -> category?.let { holder.bind(it, categoryClickListener) }
                is TemplateViewHolder -> {
                    when {
                        // Locked lists are shifted by one for the header. The range checks keep
                        // the index inside filteredTemplates, and a position that fails both
                        // checks is left with whatever the holder showed before.
                        !isUnlocked(category) && position >= 1 && position  < filteredTemplates.size + 1 -> {
                            val item = filteredTemplates[position - 1]
                            holder.bind(item, textListener)
                        }
                        isUnlocked(category) && position >= 0 && position  < filteredTemplates.size -> {
                            val item = filteredTemplates[position]
                            holder.bind(item, textListener)
                        }
                    }
                }
                is FeedPostAdapter.LoadingHolder -> {
                    holder.progressBar?.isIndeterminate = true
                    // Tints the progress spinner with the user's selected accent color using
                    // MULTIPLY.
                    val accentInt = holder.itemView.context.getSelectedColor()
                    holder.progressBar?.indeterminateDrawable?.setColorFilter(accentInt, PorterDuff.Mode.MULTIPLY)
                }
            }
        }

        /**
         * Unknown view types fall back to a template row.
         */
        override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder = when (type) {
            TYPE_HEADER -> HeaderViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.ktemplate_header_item, parent, false))
            TYPE_TEMPLATE -> TemplateViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.ktemplate_item, parent, false))
            TYPE_LOADING -> FeedPostAdapter.LoadingHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.ktemplate_loading_item, parent, false))
            else -> TemplateViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.ktemplate_item, parent, false))
        }

        /**
         * Unlocking is judged on the category passed in, while the item count and header use the
         * adapter's own category field, so callers set both to the same category. Filtering runs
         * in two passes: sender, then recipient.
         */
        fun filterTemplates(category: TemplateCategory, recipientSex: String, user: User?) {
            filteredTemplates.clear()
            val isUnlocked = isUnlocked(category)
            val filteredBySender = VKList<KTemplate>()
            for (template in allTemplates) {
                // A locked category keeps only free templates.
                if (!isUnlocked && !template.isFree) continue
                val senderSex = template.senderSex
                // "both_1" always passes. "male_1" passes only for a user whose sex value is 2,
                // and "female_1" only for sex value 1. Any other sender value, or a null user with
                // a gendered template, is dropped.
                if (senderSex == "both_1") {
                    filteredBySender.add(template)
                } else if (senderSex == "male_1") {
                    if (user != null && user.sex == 2) {
                        filteredBySender.add(template)
                    }
                } else if (senderSex == "female_1") {
                    if (user != null && user.sex == 1) {
                        filteredBySender.add(template)
                    }
                }
            }
            // Example: recipientSex "female" keeps templates marked "both" or "female" and drops
            // "male"; recipientSex "both" keeps everything that passed the sender step.
            for (template in filteredBySender) {
                if (recipientSex == "both") {
                    filteredTemplates.add(template)
                } else if (template.recipientSex == "both" || recipientSex == template.recipientSex) {
                    filteredTemplates.add(template)
                }
            }
        }

        /**
         * Premium unlocks every category; a null category counts as locked; otherwise the category
         * is unlocked when its id appears in the paid ids.
         */
        fun isUnlocked(category: TemplateCategory?) = when {
            premium -> true
            category == null -> false
            else -> purchasedCategoryIds.contains(category.categoryId)
        }

        class HeaderViewHolder(root: View) : RecyclerView.ViewHolder(root) {

            private val titleView: TextView = root.findViewById(R.id.text)
            private val actionButton: Button = root.findViewById(R.id.button)

            fun bind(category: TemplateCategory, listener: TemplateCategoryListener?) {
                // A null purchaseInfo leaves the title empty.
                titleView.text = category.purchaseInfo?.title
                actionButton.text = actionButton.context.getString(R.string.add)
                actionButton.setOnClickListener { view -> listener?.onTemplateCategoryClick(view, category) }
            }
        }

        class TemplateViewHolder(root: View) : RecyclerView.ViewHolder(root) {

            private val titleView: TextView = root.findViewById(R.id.text)
            private val card: CardView = root.findViewById(R.id.button)

            fun bind(template: KTemplate, listener: TemplatesPagerFragment?) {
                titleView.text = template.text
                card.setOnClickListener {
                    // A template with null text inserts nothing.
                    template.text?.let { text -> listener?.insertText(text) }
                }
            }
        }
    }

    /**
     * Values are applied in order: saved state first, then arguments. Arguments therefore win for
     * the category and recipient sex, while the cached templates come only from saved state.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        view: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.templates_view, view, false)
        recyclerView = root.findViewById(R.id.recycler)
        titleView = root.findViewById(R.id.title)
        textListener = parentFragment as? TemplatesPagerFragment
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ARG_CATEGORY_TEMPLATES)) { category = savedInstanceState.getParcelable(ARG_CATEGORY_TEMPLATES) ?: category }
            if (savedInstanceState.containsKey(ARG_TEMPLATES)) { templates = savedInstanceState.getParcelable(ARG_TEMPLATES) ?: templates }
            if (savedInstanceState.containsKey(ARG_RECIPIENT_SEX)) { recipientSex = savedInstanceState.getString(ARG_RECIPIENT_SEX) ?: recipientSex}
        }
        arguments?.let {
            if (it.containsKey(ARG_CATEGORY_TEMPLATES)) { category = it.getParcelable(ARG_CATEGORY_TEMPLATES) ?: category }
            if (it.containsKey(ARG_RECIPIENT_SEX)) { recipientSex = it.getString(ARG_RECIPIENT_SEX) ?: recipientSex }
        }
        setupContent()
        return root
    }

    private fun setupContent() {
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // Reads the category from the arguments again, so the arguments override anything restored
        // from saved state.
        arguments?.let {
            if (it.containsKey(ARG_CATEGORY_TEMPLATES)) { category = it.getParcelable(ARG_CATEGORY_TEMPLATES) ?: category }
        }
        // The adapter survives view recreation. Its purchase state and listeners are refreshed
        // each time, and the loading row is shown until the data path below finishes.
        if (adapter == null) adapter = TemplatesAdapter()
        if (recyclerView.adapter == null) recyclerView.adapter = adapter
        context?.let { adapter?.purchasedCategoryIds = it.getPaidTemplateCategories() }
        adapter?.premium = FeatureFlags.isPremium()
        adapter?.textListener = textListener
        adapter?.categoryClickListener = categoryClickListener
        adapter?.loading = true
        adapter?.notifyDataSetChanged()

        val user = APIManager.getCurrentUser()
        // With no cache, templates are fetched for the category; otherwise the cached list is used
        // directly.
        if (templates.size == 0) {
            APIManager.getTemplatesForCategory(context, category, object : VKApiCallback<VKList<KTemplate>> {
                override fun success(result: VKList<KTemplate>) {
                    adapter?.run {
                        allTemplates.clear()
                        allTemplates.addAll(result)
                        // The list is filtered against the fragment's category first; then
                        // adapter.category is set, so the item count and header use the same
                        // category.
                        filterTemplates(this@CategoryTemplatesFragment.category, recipientSex, user)
                        this.category = this@CategoryTemplatesFragment.category
                        loading = false
                    }
                    adapter?.notifyDataSetChanged()
                }

                // On failure only the loading flag is cleared, so the lists keep whatever they
                // held before.
                override fun fail(error: VKApiExecutionException) {
                    adapter?.run {
                        loading = false
                    }
                    adapter?.notifyDataSetChanged()
                }
            })
        } else {
            // Copies the cached list as it is, without passing it through filterTemplates, and
            // leaves allTemplates untouched.
            adapter?.run {
                filteredTemplates.clear()
                filteredTemplates.addAll(templates)
                loading = false
                this.category = this@CategoryTemplatesFragment.category
            }
            adapter?.notifyDataSetChanged()
        }
        titleView.text = category.title
    }

    /**
     * Saves the three values that onCreate and onCreateView read back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(ARG_CATEGORY_TEMPLATES, category)
        outState.putParcelable(ARG_TEMPLATES, templates)
        outState.putString(ARG_RECIPIENT_SEX, recipientSex)
    }

    /**
     * Reloads premium and paid ids, which may have changed while the fragment was paused. It
     * filters again only once adapter.category has been set, which happens after templates are
     * shown.
     */
    override fun onResume() {
        super.onResume()
        if (adapter != null) {
            val user = APIManager.getCurrentUser()
            adapter?.premium = FeatureFlags.isPremium()
            context?.let { adapter?.purchasedCategoryIds = it.getPaidTemplateCategories() }
            adapter?.category?.let { adapter?.filterTemplates(it, recipientSex, user) }
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Registration here pairs with unregister in onStop, so events are delivered only while the
     * fragment is started.
     */
    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Bundle values missing from saved state come back null and keep the defaults; arguments are
     * applied afterwards and override the category and recipient sex.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        textListener = parentFragment as? TemplatesPagerFragment
        if (bundle != null) {
            category = bundle.getParcelable(ARG_CATEGORY_TEMPLATES) ?: category
            templates = bundle.getParcelable(ARG_TEMPLATES) ?: templates
            recipientSex = bundle.getString(ARG_RECIPIENT_SEX) ?: recipientSex
        }
        val args = arguments
        if (args != null) {
            if (args.containsKey(ARG_CATEGORY_TEMPLATES)) {
                category = args.getParcelable(ARG_CATEGORY_TEMPLATES) ?: category
            }
            if (args.containsKey(ARG_RECIPIENT_SEX)) {
                recipientSex = args.getString(ARG_RECIPIENT_SEX) ?: recipientSex
            }
        }
        setHasOptionsMenu(true)
    }

    /**
     * Handles a category unlocked by reward. Nothing happens when the fragment is detached and
     * context is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRewarded(event: OnRewardedCategoryEvent) {
        val category = event.category
        val user = APIManager.getCurrentUser()

        val context = context
        if (context != null) {
            // The paid id is saved and the adapter state updated at once, before the database
            // write, so a refresh in between already treats the category as unlocked.
            APIManager.logEvent("PACK.PURCHASED", mapOf("category_id" to category.categoryId.toString()))
            context.savePaidTemplatesCategory(category.categoryId)
            adapter?.purchasedCategoryIds = context.getPaidTemplateCategories()
            adapter?.premium = FeatureFlags.isPremium()
            // Steps after withContext resume on the main thread, because lifecycleScope dispatches
            // on Main; the coroutine is cancelled if the lifecycle is destroyed first.
            lifecycleScope.launch {
                // Store the purchase in the local database off the main thread
                withContext(Dispatchers.IO) {
                    RealmDatabaseManager.runTransaction(Realm.Transaction { realm -> realm.markTemplateAsPaid(category.id, APIManager.getUserId()) }, null, null)
                }
                // Filters using the event's category, while adapter.category keeps its previous
                // value.
                adapter?.filterTemplates(category, recipientSex, user)
                adapter?.notifyDataSetChanged()
                Toast.makeText(context, context.getString(R.string.paid_successfully), Toast.LENGTH_SHORT).show()
                Log.e("CategoryTemplates", "onRewarded" + category.id)
                // Tells other subscribers that the category is now bought, after the local record
                // and the list are updated.
                EventBus.getDefault().post(BuyTemplatesCategoryEvent(category))
            }
        }
    }

    /**
     * Ignores an event unless its type is 2, premium is now active and an adapter exists;
     * otherwise it refreshes the same way onResume does.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        if (event.type != 2 || !FeatureFlags.isPremium() || adapter == null) {
            return
        }
        val user = APIManager.getCurrentUser()
        adapter?.premium = FeatureFlags.isPremium()
        context?.let { adapter?.purchasedCategoryIds = it.getPaidTemplateCategories() }
        adapter?.category?.let { adapter?.filterTemplates(it, recipientSex, user) }
        adapter?.notifyDataSetChanged()
    }

}
