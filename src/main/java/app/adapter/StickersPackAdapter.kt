/*
 * Shows a mixed list of sticker packs, template categories, templates and template-category
 * purchase blocks, each with its own row layout. getItemViewType picks a numeric type from the
 * item's class, onCreateViewHolder inflates the matching holder, and onBindViewHolder passes the
 * item and the matching listener to that holder. Listeners are kept as weak references and handed
 * to holders at bind time, so a click only reaches a listener that is still alive. Positions past
 * the item list and unknown types are left to FeedPostAdapter.
 */
package app.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.isStickerPackHidden
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.model.KTemplate
import com.alsarex.kontakt.model.TemplateCategory
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference
import ui.callback.StickersPackActions
import ui.callback.TemplateCategoryListener

class StickersPackAdapter
    (glide: RequestManager)
    : FeedPostAdapter<Any>(glide) {

    // Held weakly so the adapter does not keep its host alive; once a referent is collected, row
    // clicks do nothing because every handler goes through get() with safe calls.
    private var packListener: WeakReference<StickersPackActions>? = null
    private var templateListener: WeakReference<TemplateClickListener>? = null
    private var buyListener: WeakReference<TemplateCategoryListener>? = null
    private var buyBlockEnabled = false
    private var pagingEnabled = false
    // Read by each sticker-pack row when it binds, so changing this list only affects rows that
    // are bound afterwards.
    var paidPackIds: ArrayList<Int> = arrayListOf()

    // View types: 1219 stickers pack, 1224 template category, 1225 template, 1226 category buy block
    override fun getItemViewType(position: Int): Int {
        // Positions at or past items.size are not list items, so their type comes from
        // FeedPostAdapter.
        if (position >= items.size) {
            return super.getItemViewType(position)
        }
        if (items[position] is TemplateCategory) {
            return 1224
        }
        if (items[position] is KTemplate) {
            return 1225
        }
        // Any item that is not one of the three template classes falls through to 1219. For
        // example, [TemplateCategory, KTemplate, TemplateCategoryBuyBlock, KStickersPack] gives
        // 1224, 1225, 1226, 1219. onBindViewHolder then casts a 1219 item to KStickersPack.
        return if (items[position] is TemplateCategoryBuyBlock) {
            1226
        } else 1219
    }


    // itemType is the value returned by getItemViewType. Unmatched types go to FeedPostAdapter.
    override fun onCreateViewHolder(parent: ViewGroup, itemType: Int): RecyclerView.ViewHolder {
        if (itemType == 1219) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.stickers_pack_list_item, parent, false)
            return StickersPackViewHolder(view, glide)
        }
        if (itemType == 1224) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.template_category_list_item, parent, false)
            return TemplateCategoryViewHolder(view, glide)
        }
        if (itemType == 1226) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.template_category_buy_list_item, parent, false)
            return TemplateCategoryBuyViewHolder(view, glide)
        }
        if (itemType == 1225) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.template_list_item, parent, false)
            // A template row shows only text, so this holder is not given the RequestManager.
            return TemplateViewHolder(view)
        }
        return super.onCreateViewHolder(parent, itemType)
    }

    // Holders receive the reference when they bind, so rows bound before this call keep the
    // previous reference until they are bound again.
    fun setBuyListener(reference: WeakReference<TemplateCategoryListener>?) {
        this.buyListener = reference
    }

    fun setPackListener(reference: WeakReference<StickersPackActions>?) {
        this.packListener = reference
    }

    fun setTemplateListener(reference: WeakReference<TemplateClickListener>?) {
        this.templateListener = reference
    }

    fun setBuyBlockEnabled(enabled: Boolean) {
        this.buyBlockEnabled = enabled
    }

    fun setPagingEnabled(enabled: Boolean) {
        this.pagingEnabled = enabled
    }

    // The casts rely on getItemViewType having chosen the holder from the same item's class at
    // this position.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is StickersPackViewHolder) {
            holder.bind(items[position] as KStickersPack, packListener, paidPackIds)
        } else if (holder is TemplateCategoryViewHolder) {
            holder.bind(items[position] as TemplateCategory, templateListener)
        } else if (holder is TemplateViewHolder) {
            holder.bind(items[position] as KTemplate, templateListener)
        } else if (holder is TemplateCategoryBuyViewHolder) {
            holder.bind(items[position] as TemplateCategoryBuyBlock, buyListener)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    class StickersPackViewHolder(private val view: View,
                                 private val glide: RequestManager)
        : RecyclerView.ViewHolder(view) {
        private val photo = itemView.findViewById<ImageView>(R.id.photo)
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val button = itemView.findViewById<Button>(R.id.button)

        private fun onAddClicked(reference: WeakReference<StickersPackActions>?, stickersPack: KStickersPack, view: View) {
            // Forwards the button press to the listener's onPackLongClick.
            reference?.get()?.onPackLongClick(view, stickersPack)
        }

        private fun onHideClicked(reference: WeakReference<StickersPackActions>?, stickersPack: KStickersPack, view: View) {
            // Forwards the button press to the listener's onPackInstall.
            reference?.get()?.onPackInstall(view, stickersPack)
        }

        private fun onShowClicked(reference: WeakReference<StickersPackActions>?, stickersPack: KStickersPack, view: View) {
            // Forwards the button press to the listener's onPackClick.
            reference?.get()?.onPackClick(view, stickersPack)
        }

        private fun onItemClicked(reference: WeakReference<StickersPackActions>?, stickersPack: KStickersPack, view: View) {
            // Forwards a tap on the whole row to the listener's onPackPreview.
            reference?.get()?.onPackPreview(view, stickersPack)
        }

        fun bind(stickersPack: KStickersPack, packListener: WeakReference<StickersPackActions>?, paidPackIds: ArrayList<Int>) {
            // Loads the large icon at 0.7 of the target size, with a placeholder color shown until
            // it arrives.
            glide.load(stickersPack.largeIconUri).dontTransform()
                    .sizeMultiplier(0.7f)
                    .placeholder(GlideHelper.getPlaceholderColor(view.context))
                    .into(photo)
            title.text = stickersPack.title
            val shown = !isStickerPackHidden(title.context, stickersPack.packId, stickersPack.isVk)
            val isPaid = stickersPack.isPaid(paidPackIds)
            val textRes: Int
            // VK packs and paid packs get a hide/show toggle; all other packs get an add button.
            // For example, a non-VK pack that isPaid reports as paid and that is not hidden is
            // labelled messages_hide and its button calls onHideClicked.
            if (stickersPack.isVk || isPaid) {
                textRes = if (shown) {
                    // Click listeners are replaced on every bind because recycled holders would
                    // otherwise keep the closure for the previous pack.
                    button.setOnClickListener { onHideClicked(packListener, stickersPack, it) }
                    R.string.messages_hide
                } else {
                    button.setOnClickListener {onShowClicked(packListener, stickersPack, it)}
                    R.string.show_text
                }
            } else {
                button.setOnClickListener {onAddClicked(packListener, stickersPack, it)}
                textRes = R.string.add
            }
            // Set on every bind, so the button is visible whatever state the recycled view was
            // left in.
            button.visibility = View.VISIBLE
            button.text = button.context.getString(textRes)
            view.setOnClickListener {onItemClicked(packListener, stickersPack, it)}
        }
    }

    class TemplateCategoryBuyViewHolder(private val view: View,
                                        private val glide: RequestManager)
        : RecyclerView.ViewHolder(view) {
        private val background = itemView.findViewById<AppCompatImageView>(R.id.background)
        private val icon = itemView.findViewById<ImageView>(R.id.icon)
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val description = itemView.findViewById<TextView>(R.id.description)
        private val buyButton: Button = itemView.findViewById(R.id.buy_button)

        /**
         * Passes the wrapped category, not the block, to the listener.
         */
        private fun onBuyClicked(reference: WeakReference<TemplateCategoryListener>?, templateCategoryBuyBlock: TemplateCategoryBuyBlock, view: View) {
            reference?.get()?.onTemplateCategoryClick(view, templateCategoryBuyBlock.templateCategory)
        }

        fun bind(templateCategoryBuyBlock: TemplateCategoryBuyBlock, reference: WeakReference<TemplateCategoryListener>?) {
            // Falls back to black when there is no purchaseInfo or it has no color. The color
            // tints the background image through a color filter.
            val color = templateCategoryBuyBlock.templateCategory.purchaseInfo?.color ?: "#000000"
            background.setColorFilter(Color.parseColor(color))
            // Each displayed value prefers the purchaseInfo field and uses the category's own
            // icon, title or description when that field is null.
            glide.load(templateCategoryBuyBlock.templateCategory.purchaseInfo?.icon
                    ?: templateCategoryBuyBlock.templateCategory.icon
            )
                    .dontTransform()
                    .into(icon)
            title.text = templateCategoryBuyBlock.templateCategory.purchaseInfo?.title
                    ?: templateCategoryBuyBlock.templateCategory.title
            description.text = templateCategoryBuyBlock.templateCategory.purchaseInfo?.subtitle
                    ?: templateCategoryBuyBlock.templateCategory.description
            // The buy button always uses the add string, whatever the category.
            buyButton.text = view.context.getString(R.string.add)
            buyButton.setOnClickListener { onBuyClicked(reference, templateCategoryBuyBlock, it) }
        }
    }

    class TemplateCategoryViewHolder(private val view: View,
                                     private val glide: RequestManager)
        : RecyclerView.ViewHolder(view) {
        private val photo = itemView.findViewById<ImageView>(R.id.photo)
        private val title = itemView.findViewById<TextView>(R.id.title)
        private val description = itemView.findViewById<TextView>(R.id.description)

        private fun onTemplateCategoryClicked(reference: WeakReference<TemplateClickListener>?, templateCategory: TemplateCategory, view: View) {
            reference?.get()?.onTemplateCategoryClicked(view, templateCategory)
        }

        /**
         * The click listener is reset on each bind so that a recycled row reports its current
         * category.
         */
        fun bind(templateCategory: TemplateCategory, reference: WeakReference<TemplateClickListener>?) {
            glide.load(templateCategory.icon).dontTransform()
                    .into(photo)
            title.text = templateCategory.title
            description.text = templateCategory.description
            view.setOnClickListener { onTemplateCategoryClicked(reference, templateCategory, it) }
        }
    }

    class TemplateViewHolder(private val view: View)
        : RecyclerView.ViewHolder(view) {
        private val title = itemView.findViewById<TextView>(R.id.title)

        private fun onTemplateClicked(reference: WeakReference<TemplateClickListener>?, template: KTemplate, view: View) {
            reference?.get()?.onTemplateClicked(view, template)
        }

        /**
         * The click listener is reset on each bind so that a recycled row reports its current
         * template.
         */
        fun bind(template: KTemplate, reference: WeakReference<TemplateClickListener>?) {
            title.text = template.text
            view.setOnClickListener {
                onTemplateClicked(reference, template, it)
            }
        }
    }

    // Wraps a TemplateCategory so that the same category can be shown as a purchase row (type
    // 1226) rather than an ordinary category row (type 1224).
    class TemplateCategoryBuyBlock(val templateCategory: TemplateCategory)

    interface TemplateClickListener {
        fun onTemplateClicked(caller: View, template: KTemplate) // view = the view calling
        /**
         * Has an empty default body, so implementers only need to provide onTemplateClicked.
         */
        fun onTemplateCategoryClicked(caller: View, templateCategory: TemplateCategory) {} // view = the view calling
    }
}
