/*
 * Builds a scrollable panel that shows a track title, a grid of cards for music services, a button
 * that asks the system for any music player, and a link to a music screen. The constructor creates
 * every child in a fixed order: title, header, cards, button, link. The order matters because each
 * view is constrained below the id of the view built just before it. A card click goes to
 * openMusicApp, which picks a pinned intent, the app's launch intent or a web page. The query is
 * always read from the title's current text at click time, so setTitle can change it whenever it
 * likes.
 */
package app.dialogs

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.text.util.Linkify
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView

import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.MusicActivity
import com.alsarex.kontakt.activity.WebViewActivity
import com.google.android.material.button.MaterialButton

import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openUrl

import java.net.URLEncoder

class MusicSearchView
/**
 * Only a context is required, and the init block overwrites any layout params with wrap-content
 * params.
 */
constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : NestedScrollView(context, attrs, defStyleAttr) {

    // Holds the search query. setTitle writes it, and launchMusicSearch and openMusicApp read its
    // text on each click, so the query is never cached elsewhere.
    private val titleView: TextView
    private val container: ConstraintLayout = ConstraintLayout(context)
    // Screen density used to turn dp values into pixels. For example, at density 2.0 a 96dp card
    // is 192 px wide.
    private val scale: Float = context.resources.displayMetrics.density

    // Spacing between views, 8dp truncated to whole pixels. At density 1.33 it becomes 10.64,
    // which toInt cuts to 10 px.
    private val margin: Int = (8f * scale).toInt()

    private val padding: Int = (scale * 16f).toInt()

    init {
        // Matching the parent's width lets the parent-anchored start and end constraints centre
        // each child across the full width.
        container.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        // A NestedScrollView takes a single direct child, so every view below is added to
        // container rather than to this view.
        addView(container)

        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // The title is created first because the header is constrained to the title's generated
        // id.
        titleView = createTitleLabel()
        val header = createSearchHeader(titleView.id)

        // Each entry gives a display name, an icon, a package name to look up, a URL prefix for
        // the query, whether the link opens in WebViewActivity, and whether an installed app is
        // used. The list order fixes each card's grid position: nine entries make three full rows
        // of three.
        val footer = listOf(

                MusicAppInfo(
                        "Yandex.Music",
                        R.drawable.app_yandex_music,
                        "ru.yandex.music",
                        "https://music.yandex.ru/search?text=",
                        false,
                        true
                ),

                MusicAppInfo(
                        "YouTube Music",
                        R.drawable.app_youtube_music,
                        "com.google.android.apps.youtube.music",
                        "https://music.youtube.com/search?q=",
                        true,
                        true
                ),

                MusicAppInfo(
                        "Spotify",
                        R.drawable.app_spotify,
                        "com.spotify.music",
                        "https://open.spotify.com/search/",
                        false,
                        true
                ),

                MusicAppInfo(
                        "YouTube",
                        R.drawable.app_youtube,
                        "com.google.android.youtube",
                        "https://www.youtube.com/results?search_query=",
                        false,
                        true
                ),

                MusicAppInfo(
                        "MTS music",
                        R.drawable.app_mts_music,
                        "ru.mts.music.android",
                        "https://music.mts.ru/search?text=",
                        false,
                        true
                ),

                MusicAppInfo(
                        "SberZvuk",
                        R.drawable.app_sber_zvuk,
                        "",
                        "https://sber-zvuk.com/search?query=",
                        false,
                        false
                ),

                MusicAppInfo(
                        "SoundCloud",
                        R.drawable.app_soundcloud,
                        "",
                        "https://soundcloud.com/search?q=",
                        true,
                        false
                ),

                MusicAppInfo(
                        "zaicev.net",
                        R.drawable.app_zaicev,
                        "",
                        "https://zaycev.net/search.html?query_search=",
                        false,
                        false
                ),

                MusicAppInfo(
                        "Google",
                        R.drawable.app_google,
                        "",
                        "https://www.google.com/search?q=",
                        true,
                        false
                )

        )

        // createAppCard already adds each card to container with a fresh id. arrangeCards must run
        // afterwards so that its ConstraintSet clone includes every card.
        val apps = footer.map { createAppCard(it) }
        arrangeCards(header.id, apps)

        // The button is anchored under the last card and the link under the button. Any card in
        // the last row would give the same top line, because every card in a row shares one top
        // constraint.
        addAboutLink(createOpenAppsButton(apps.last().id).id)

        background = ContextCompat.getDrawable(context, R.drawable.dialog_audio_background_shape)
    }

    // The view is added to container before the ConstraintSet is cloned, because clone only copies
    // constraints for children already present. Its text is filled later by setTitle.
    private fun createTitleLabel(): TextView {
        return TextView(context).apply {
            id = ViewCompat.generateViewId()
            container.addView(this)

            val set = ConstraintSet()
            set.clone(this@MusicSearchView.container)

            text = ""

            layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)

            // Resolves the theme attribute to a colour resource id, then reads the actual colour
            // from that id.
            val attrs = intArrayOf(R.attr.mainTextColor)
            val typedArray = context.theme.obtainStyledAttributes(attrs)
            val colorId = typedArray.getResourceId(0, Color.BLACK)
            setTextColor(ContextCompat.getColor(context, colorId))
            // The TypedArray is recycled only after the value is read from it.
            typedArray.recycle()

            set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            // Pinned to the parent's top with a 16dp offset. Connecting both start and end to the
            // parent centres the label horizontally.
            set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, (16 * scale).toInt())
            set.applyTo(this@MusicSearchView.container)
        }
    }

    // Same centring as the title, but placed half a margin (4dp) below the view whose id is
    // anchorId.
    private fun createSearchHeader(anchorId: Int): TextView {
        return TextView(context).apply {

            layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            text = context.getString(R.string.search)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)

            id = ViewCompat.generateViewId()

            val attrs = intArrayOf(R.attr.mainTextColor)
            val typedArray = context.theme.obtainStyledAttributes(attrs)
            val colorId = typedArray.getResourceId(0, Color.BLACK)
            setTextColor(ContextCompat.getColor(context, colorId))
            typedArray.recycle()

            // Added before the clone for the same reason as in createTitleLabel.
            this@MusicSearchView.container.addView(this)

            val set = ConstraintSet()
            set.clone(this@MusicSearchView.container)
            set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            set.connect(id, ConstraintSet.TOP, anchorId, ConstraintSet.BOTTOM, margin / 2)
            set.applyTo(this@MusicSearchView.container)
        }
    }

    // Lays the cards out in rows of three, each row chained horizontally below the previous one.
    private fun arrangeCards(anchorId: Int, cards: List<View>) {
        val set = ConstraintSet()
        // Cloning here captures all cards, since createAppCard added them to container earlier.
        set.clone(container)

        // The cards are split into rows of three. For example, ten cards would give rows of 3, 3,
        // 3 and 1. The list must not be empty, because rows.first() throws NoSuchElementException
        // on an empty list.
        val rows = cards.chunked(3)

        rows.first().forEach { set.connect(it.id, ConstraintSet.TOP, anchorId, ConstraintSet.BOTTOM, margin) }
        for (i in 1 until rows.size) {
            // Each row hangs below the first card of the row before it. All cards are 96dp tall,
            // so the first card's bottom is also the whole row's bottom.
            val topId = rows[i - 1].first().id
            rows[i].forEach { set.connect(it.id, ConstraintSet.TOP, topId, ConstraintSet.BOTTOM, margin) }
        }

        rows.forEach { row ->
            if (row.size > 1) {
                // A packed chain between the parent's left and right edges (id 0 is the parent)
                // centres the row as one group.
                set.createHorizontalChain(0, ConstraintSet.LEFT, 0, ConstraintSet.RIGHT, row.map { it.id }.toIntArray(), null, ConstraintSet.CHAIN_PACKED)
                // Margins on the middle card alone make the gaps between cards. A full row spans 3
                // × 96 + 2 × 8 = 304dp, while a row of two gets a single left gap.
                set.setMargin(row[1].id, ConstraintSet.LEFT, margin)
                if (row.size == 3) {
                    set.setMargin(row[1].id, ConstraintSet.RIGHT, margin)
                }
            } else with(row.first()) {
                set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            }
        }

        set.applyTo(container)
    }

    private fun createAppCard(appInfo: MusicAppInfo): CardView {
        return CardView(context).apply {
            id = ViewCompat.generateViewId()
            // Each card is a fixed 96dp square holding a 56dp icon above a 12sp label.
            layoutParams = ConstraintLayout.LayoutParams((96 * scale).toInt(), (96 * scale).toInt())
            cardElevation = 4f

            val linear = LinearLayoutCompat(context)
            linear.orientation = LinearLayoutCompat.VERTICAL

            val linearParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            linearParams.topMargin = (4 * scale).toInt()
            linearParams.bottomMargin = (4 * scale).toInt()
            linear.layoutParams = linearParams

            linear.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL

            val iconView = AppCompatImageView(context)
            val iconSize = (56 * scale).toInt()
            iconView.layoutParams = LinearLayoutCompat.LayoutParams(iconSize, iconSize)
            iconView.setImageResource(appInfo.iconRes)

            val textView = TextView(context)
            textView.text = appInfo.name
            textView.gravity = Gravity.CENTER
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)

            // Index 0 gives the label colour, index 1 the foreground drawable and index 2 the card
            // background. The array stays open until index 2 has been read.
            val attrs = intArrayOf(R.attr.mainTextColor, R.attr.selectableItemBackground, R.attr.dialog_audio_card_background)
            val typedArray = context.theme.obtainStyledAttributes(attrs)
            val colorId = typedArray.getResourceId(0, Color.BLACK)
            textView.setTextColor(ContextCompat.getColor(context, colorId))

            linear.addView(iconView)
            linear.addView(textView)

            addView(linear)

            // The card is only added to container here. Its position is set later in arrangeCards.
            container.addView(this)

            val foregroundId = typedArray.getResourceId(1, R.drawable.rounded_dialog)
            foreground = AppCompatResources.getDrawable(context, foregroundId)
            val bgId = typedArray.getResourceId(2, Color.WHITE)
            setBackgroundColor(ContextCompat.getColor(context, bgId))
            typedArray.recycle()

            // The click reads the title text at tap time, so the card uses whatever title is
            // current then.
            setOnClickListener { openMusicApp(appInfo) }
        }
    }

    // A fixed 100 × 50dp button, centred under anchorId, that hands the query to any installed
    // player.
    private fun createOpenAppsButton(anchorId: Int): MaterialButton {
        return MaterialButton(context).apply {

            id = ViewCompat.generateViewId()
            container.addView(this)

            val set = ConstraintSet()
            set.clone(container)

            text = context.getString(R.string.text_open_other_apps)
            layoutParams = ConstraintLayout.LayoutParams((100 * scale).toInt(), (50 * scale).toInt())
            setBackgroundColor(context.getSelectedColor())
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)

            setOnClickListener { launchMusicSearch() }

            set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            set.connect(id, ConstraintSet.TOP, anchorId, ConstraintSet.BOTTOM, margin)
            set.applyTo(container)
        }
    }

    // Of all the views built here, only this one is constrained to the parent's bottom. Its 16dp
    // bottom offset sets the container's wrap-content height, so it has to be the last view laid
    // out.
    private fun addAboutLink(anchorId: Int): TextView {
        return TextView(context).apply {
            layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            text = HtmlCompat.fromHtml("<a href=\"www.google.com\">${context.getString(R.string.text_about_kontakt_music)}</a>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            autoLinkMask = Linkify.WEB_URLS
            linksClickable = true
            setLinkTextColor(context.getSelectedColor())

            // A tap opens MusicActivity through openMusicActivity.
            setOnClickListener { openMusicActivity() }

            id = ViewCompat.generateViewId()

            val attrs = intArrayOf(R.attr.mainTextColor)
            val typedArray = context.theme.obtainStyledAttributes(attrs)
            val colorId = typedArray.getResourceId(0, Color.BLACK)
            setTextColor(ContextCompat.getColor(context, colorId))
            typedArray.recycle()

            // Added before the clone, like the other views, so its id is known to the
            // ConstraintSet.
            container.addView(this)

            val set = ConstraintSet()
            set.clone(container)
            set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            set.connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
            set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            set.connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            set.connect(id, ConstraintSet.TOP, anchorId, ConstraintSet.BOTTOM, margin)
            set.connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, (16 * scale).toInt())
            set.applyTo(container)
        }
    }

    private fun openMusicActivity() {
        // Starts MusicActivity from this view's context with no extras.
        context.startActivity(Intent(context, MusicActivity::class.java))
    }

    // The method first asks PackageManager which activities accept a media play-from-search
    // intent. Calling startActivity with no match would throw ActivityNotFoundException, so with
    // an empty result a toast is shown instead.
    private fun launchMusicSearch() {
        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
        intent.putExtra(SearchManager.QUERY, titleView.text.toString())
        // FLAG_ACTIVITY_NEW_TASK allows the start even when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val apps = context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
        if (apps.isNotEmpty()) {
            context.startActivity(intent)
        } else {
            Toast.makeText(context, R.string.error_cant_find_music_apps, Toast.LENGTH_SHORT).show()
        }
    }

    // With openInBrowser true the page loads in WebViewActivity, which also gets the raw keywords.
    // Otherwise the openUrl extension on String handles it.
    private fun openLink(url: String, searchKeywords: String, openInBrowser: Boolean) {
        if (openInBrowser) {
            WebViewActivity.start(context, url, searchKeywords)
        } else {
            url.openUrl(context)
        }
    }

    private fun openMusicApp(appInfo: MusicAppInfo) {
        // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". This encoded form is used
        // for the plain web links.
        val encodedQuery = URLEncoder.encode(titleView.text.toString(), "utf-8")

        // Fallback used when the app is not installed: open the search page instead.
        fun openInBrowser() {
            // For the entry named Spotify, the URL adds a "results/" path segment and the raw
            // title text. Every other entry appends the encoded query.
            openLink(
                    if (appInfo.name == "Spotify") appInfo.linkPrefix + "results/" + titleView.text
                    else appInfo.linkPrefix + encodedQuery,
                    titleView.text.toString(), appInfo.usesWebView)
        }

        val manager = context.packageManager
        // getLaunchIntentForPackage returns null when no launchable activity exists for the
        // package. The code below uses that null as its not-installed test.
        val appIntent = manager.getLaunchIntentForPackage(appInfo.packageName)

        // For entries with inAppSearch true, the installed app gets an intent pinned to its
        // package. Without the app, the method falls back to the web page.
        if (appInfo.inAppSearch) {
            if (appIntent != null) {
                when {
                    // These two entries get a VIEW intent whose URI is the web prefix plus the raw
                    // title, restricted to the app's package so no browser can take it.
                    appInfo.name in listOf("YouTube", "MTS music") -> {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(appInfo.linkPrefix + titleView.text)
                        intent.setPackage(appInfo.packageName)
                        context.startActivity(intent)
                    }
                    // This entry receives the same media search intent as launchMusicSearch, but
                    // restricted to its own package.
                    appInfo.name == "Yandex.Music" -> {
                        val intent = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                        intent.putExtra(SearchManager.QUERY, titleView.text.toString())
                        intent.setPackage(appInfo.packageName)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(intent)
                    }
                    else -> {
                        // For the rest, the app's launch intent is reused, with its action
                        // switched to VIEW and the search URI set as its data.
                        appIntent.action = Intent.ACTION_VIEW
                        appIntent.data = Uri.parse(appInfo.linkPrefix + titleView.text)
                        context.startActivity(appIntent)
                    }
                }
            } else openInBrowser()
        } else {
            // Entries with inAppSearch false build the link from the encoded query.
            val link = appInfo.linkPrefix + encodedQuery
            if (appIntent != null) {
                appIntent.data = Uri.parse(link)
                context.startActivity(appIntent)
            } else if (!appInfo.packageName.isBlank()) {
                val browserIntent = Intent()
                browserIntent.data = Uri.parse(link)
                context.startActivity(browserIntent)
            } else {
                // When no launch intent exists, openInBrowser chooses between WebViewActivity and
                // openUrl using usesWebView.
                openInBrowser()
            }
        }
    }

    fun setTitle(title: String) {
        // Only the label text changes. Later clicks read this value as the search query.
        titleView.text = title
    }

    companion object

    // linkPrefix is the search URL that the query is appended to. usesWebView makes fallbacks open
    // WebViewActivity, and inAppSearch sends installed apps a pinned intent.
    class MusicAppInfo(val name: String, @DrawableRes val iconRes: Int,
                       val packageName: String, val linkPrefix: String,
                       val usesWebView: Boolean, val inAppSearch: Boolean)
}
