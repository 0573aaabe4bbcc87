/*
 * Shows a themed dialog that lets the user either buy a feature through the app's billing manager
 * or unlock a sticker menu item by watching a rewarded ad. showPurchaseDialog maps the item to a
 * menu type, and buildDialogInfo turns that type into a title, button texts, an already-purchased
 * check and a product. buildAndShowDialog inflates the layout and wires both buttons. The buy
 * button runs launchPurchase, which checks billing readiness and any earlier purchase before
 * starting the flow. The reward button hands the item to the RewardAdHost with a
 * RewardLoadCallback that closes the dialog once the ad loads or fails.
 */
package app.dialogs

import ads.model.AdError2
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.kontakt.extensions.getSelectedColor
import app.stickers.menu.StickerMenuItem
import app.stickers.menu.StickerMenuType
import app.stickers.menu.toMenuType
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import billing.FeatureFlags
import app.products.FeatureProduct
import app.products.SecondFeatureProduct as StickerProducts
import app.products.ThirdFeatureProduct as TemplateProducts
import app.products.FirstFeatureProduct as UsersAppProducts
import app.activity.RewardAdHost
import app.activity.RewardAdHost.CompletionListener
import dialogs.DialogHelper

object PurchaseDialogs {

    /**
     * Shows a dialog that offers to buy the feature or to unlock it by watching a rewarded ad.
     */
    fun showPurchaseDialog(activity: Activity?, loader: RewardAdHost?, reward: StickerMenuItem, options: CompletionListener? = null) {
        // Both are required; if either is null, no dialog is shown and nothing is reported to the
        // caller, including through options.
        if (activity == null || loader == null) return

        val dialogInfo = buildDialogInfo(activity, reward.toMenuType())

        // This listener serves as the buy button's click handler rather than a real dismiss
        // callback; it receives the AlertDialog so launchPurchase can close it.
        val purchaseListener = object : DialogHelper.DismissListener {
            override fun onDismiss(dialog: DialogInterface) = launchPurchase(activity, dialogInfo, dialog)
        }

        buildAndShowDialog(activity, loader, dialogInfo.title, dialogInfo.buyText, dialogInfo.rewardText, reward, purchaseListener, options)
    }

    private fun buildDialogInfo(context: Context, itemType: StickerMenuType): DialogInfo {
        // All three menu types use this same text for the reward button.
        val cancelBtn = context.getString(R.string.purchase_reward_stickers)

        return when (itemType) {
            StickerMenuType.STICKERS_PACK -> {
                val product = StickerProducts
                // The price suffix is added only when the product has a price string: a price of
                // "$1.99" yields a space, the buy-for text, a space and "$1.99". An empty price
                // leaves the button label bare.
                val price = if (product.price.isNotEmpty()) " ${context.getString(R.string.purchases_buy_for)} ${product.price}" else ""
                DialogInfo(
                    title = context.getString(R.string.purchase_activate_stickers),
                    buyText = context.getString(R.string.purchase_buy_stickers) + price,
                    rewardText = cancelBtn,
                    isAlreadyPurchased = { FeatureFlags.isStickersPurchased() },
                    product = product
                )
            }
            StickerMenuType.TEMPLATE_CATEGORY -> {
                val product = TemplateProducts
                val price = if (product.price.isNotEmpty()) " ${context.getString(R.string.purchases_buy_for)} ${product.price}" else ""
                DialogInfo(
                    title = context.getString(R.string.purchase_activate_template_categories),
                    buyText = context.getString(R.string.purchase_buy_template_categories) + price,
                    rewardText = cancelBtn,
                    isAlreadyPurchased = { FeatureFlags.isTemplatesPurchased() },
                    product = product
                )
            }
            StickerMenuType.USERS_APP -> {
                val product = UsersAppProducts
                // Unlike the other branches, the price is appended without the buy-for text, and
                // the title reuses the template categories string.
                val price = product.price.let { if (it.isNotEmpty()) " $it" else "" }
                DialogInfo(
                    title = context.getString(R.string.purchase_activate_template_categories),
                    buyText = context.getString(R.string.tip_noads_button) + price,
                    rewardText = cancelBtn,
                    isAlreadyPurchased = { FeatureFlags.isNoAdsPurchased() },
                    product = product
                )
            }
        }
    }

    private fun launchPurchase(activity: Activity, info: DialogInfo, dialog: DialogInterface) {
        val app = activity.application as? App
        // Readiness is checked before dismissing, so when billing is not ready the dialog stays
        // open and only a toast is shown.
        if (app?.billingManager?.isReady != true) {
            android.widget.Toast.makeText(app, R.string.purchases_no_init, android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        // From here on the dialog is closed whatever happens next.
        dialog.dismiss()
        // The lambda is evaluated at click time, so a purchase completed after the dialog was
        // built is still caught here.
        if (info.isAlreadyPurchased()) {
            android.widget.Toast.makeText(app, R.string.already_purchased, android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        // app is non-null here, because the safe-call readiness check above only passes for a real
        // App.
        app.billingManager.launchPurchaseFlow(activity, info.product.id, info.product.productType)
    }

    private fun buildAndShowDialog(
        context: Context,
        loader: RewardAdHost,
        title: String,
        buyText: String,
        rewardText: String,
        reward: StickerMenuItem,
        purchaseListener: DialogHelper.DismissListener,
        rewardOptions: CompletionListener? = null
    ) {
        val builder = AlertDialog.Builder(context, R.style.DialogTheme)
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_activate_purchase, null)
        builder.setView(view)

        // The layout must contain both buttons; a missing id throws here.
        val buyButton = view.findViewById<Button>(R.id.buy)!!
        val rewardButton = view.findViewById<Button>(R.id.reward)!!

        // Indices into this array are positional: 1 is the main text color and 2 the dialog
        // background, and each read falls back to the given default when the theme does not define
        // it.
        val ta = context.theme.obtainStyledAttributes(
            intArrayOf(R.attr.cardItemBackgroundColor, R.attr.mainTextColor, R.attr.dialogBackground)
        )
        val dialogBackground = ta.getResourceId(2, R.drawable.rounded_dialog)

        val accentColor = context.getSelectedColor()
        val titleColor = ta.getColor(1, accentColor)
        // The color span covers the whole title, from 0 to its length.
        val titleSpannable = SpannableStringBuilder(title)
        titleSpannable.setSpan(
            ForegroundColorSpan(titleColor), 0, title.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.setTitle(titleSpannable)
        builder.setNegativeButton(context.getString(R.string.close)) { dialog, _ -> dialog.dismiss() }

        val alertDialog = builder.create()
        alertDialog.window?.setBackgroundDrawableResource(dialogBackground)
        // The typed array is recycled only after both values have been read from it.
        ta.recycle()

        buyButton.text = buyText
        rewardButton.text = rewardText
        tintDialogButtons(context, alertDialog)

        buyButton.setOnClickListener { purchaseListener.onDismiss(alertDialog) }
        rewardButton.setOnClickListener {
            // The dialog stays open while the ad loads; RewardLoadCallback closes it on load or on
            // error.
            loader.showRewardAd(reward, RewardLoadCallback(alertDialog), rewardOptions)
        }

        alertDialog.show()
    }

    private fun tintDialogButtons(context: Context, dialog: AlertDialog) {
        val selectedColor = context.getSelectedColor()
        // The tint is applied when the dialog is shown, because AlertDialog buttons are looked up
        // from the shown dialog. Only the negative Close button is set on the builder, so the
        // positive and neutral lookups return null and are skipped.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(selectedColor)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(ContextCompat.getColor(context, R.color.red_300))
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)?.setTextColor(selectedColor)
        }
    }

    /**
     * isAlreadyPurchased is a function so the flag is read when the buy button is pressed, not
     * when the dialog is built.
     */
    private class DialogInfo(
        val title: String,
        val buyText: String,
        val rewardText: String,
        val isAlreadyPurchased: () -> Boolean,
        val product: FeatureProduct
    )

    private class RewardLoadCallback(
        private val dialog: AlertDialog
    ) : RewardAdHost.LoadListener {

        /**
         * Closes the dialog as soon as the host reports the ad as loaded.
         */
        override fun onLoaded() {
            android.util.Log.d("qqwe", "reward loaded, dismiss da dialog")
            dialog.dismiss()
        }

        override fun onError(error: AdError2) {
            android.util.Log.d("qqwe", "reward failed to load")
            // The log, toast and dismiss run only when App.context is set; otherwise the dialog
            // stays open.
            App.context?.let { context ->
                val errorMessage = ": ${error.code}"
                Log.e("RewardedAd", "loading failed, " + "error code: ${error.code}" + ", text: $errorMessage")
                Toast.makeText(context, R.string.ad_loading_error, Toast.LENGTH_LONG).show()
                android.util.Log.d("qqwe", "reward failed to load, dismiss")
                dialog.dismiss()
            }
        }
    }
}
