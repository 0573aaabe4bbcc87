/*
 * Shows a strip of sticker suggestions that match the query text, sliding it in and out with short
 * animations. Call setAdapter before init, which binds that adapter to the RecyclerView, picks the
 * background by theme and starts the repository load for the current user. Each onQueryTextChanged
 * asks the repository for matches. With no matches it hides and empties the strip, and when new
 * matches appear it replaces the stored list and calls showSuggestions. hideContainerKeepState and
 * restoreContainer form a pair that saves and restores visibility around a temporary hide.
 */
package app.suggest

import app.adapter.StickerSuggestAdapter
import android.graphics.Color
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.model.SuggestStickerInfo
import com.bumptech.glide.RequestManager
import app.kontakt.extensions.NavigationUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.sticker.repo.StickersSuggestionsRepo

class SuggestStickerHandler {

    private lateinit var container: LinearLayout
    private lateinit var adapter: StickerSuggestAdapter
    /**
     * Visibility saved by hideContainerKeepState, so that restoreContainer shows the strip again
     * only if it was showing.
     */
    private var wasContainerVisible = false

    /**
     * True between the start and end callbacks of the translate part of the current show or hide
     * animation.
     */
    private var animating = false

    private var currentAnimation: Animation? = null
    /**
     * Stops a running animation before a new one starts. When nothing is running, currentAnimation
     * is left as it is.
     */
    private fun cancelPendingAnimation() {
        if (animating) {
            currentAnimation?.let {
                container.clearAnimation()
            }
            currentAnimation = null
        }
    }

    private lateinit var suggestList: RecyclerView

    /**
     * Requires setAdapter first, because the lateinit adapter is read here. The repository load is
     * launched on the main dispatcher and is not awaited before init returns.
     */
    fun init(rv: RecyclerView, container: LinearLayout) {
        suggestList = rv
        this.container = container

        rv.adapter = adapter

        CoroutineScope(Dispatchers.Main).launch {
            repository.initLocal(APIManager.getUserId())
        }
        // Night theme gets a white background, any other theme black.
        container.setBackgroundColor(
            when {
                NavigationUtils.isNightTheme(container.context) -> Color.WHITE
                else -> Color.BLACK
            }
        )
    }

    fun setAdapter(adapter: StickerSuggestAdapter) {
        this.adapter = adapter
    }

    /**
     * Does nothing if setAdapter has not run yet.
     */
    fun setGlide(glide: RequestManager) {
        if (::adapter.isInitialized)
            adapter.glide = glide
    }

    /**
     * Null medium and animation URIs become empty strings.
     */
    private fun toSuggestInfo(sticker: KSticker): SuggestStickerInfo {
        return SuggestStickerInfo(
            sticker.id,
            sticker.packId,
            sticker.isVk,
            sticker.mediumUri.orEmpty(),
            sticker.animationUrl.orEmpty()
        )
    }

    /**
     * Appends the stored suggestions to the adapter. The slide-in runs only when the strip was
     * INVISIBLE or GONE, so a repeat call while it is visible just adds items.
     */
    fun showSuggestions() {
        adapter.addStickers(suggestions.map { toSuggestInfo(it) })
        val isHidden = container.visibility == View.INVISIBLE || container.visibility == View.GONE
        container.visibility = View.VISIBLE
        if (isHidden) {
            cancelPendingAnimation()
            AnimationSet(true).apply {
                // Slides up from 20 pixels below to its place over 50 ms while fading from 0.4 to
                // full alpha. Only this translate part reports to the listener that tracks
                // animating.
                addAnimation(TranslateAnimation(0f, 0f, 20f, 0f).apply {
                    duration = 50L
                    fillAfter = true
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {
                            animating = true
                        }

                        override fun onAnimationEnd(animation: Animation) {
                            animating = false
                        }

                        override fun onAnimationRepeat(animation: Animation) {

                        }
                    })
                })
                addAnimation(AlphaAnimation(0.4f, 1f).apply {
                    duration = 50L
                })
            }.also {
                currentAnimation = it
            }.let { animation ->
                container.startAnimation(animation)
            }
        }
    }

    /**
     * Empties only the stored list. The adapter keeps its items until hideSuggestions or
     * onQueryTextChanged clears them.
     */
    fun clearSuggestions() {
        suggestions.clear()
    }

    /**
     * When visible, the strip slides down 20 pixels and fades to 0.4 over 50 ms, and the adapter
     * is cleared and the strip hidden only when that animation ends. Otherwise both happen at
     * once.
     */
    fun hideSuggestions() {
        if (container.visibility == View.VISIBLE) {
            cancelPendingAnimation()
            AnimationSet(true).apply {
                addAnimation(TranslateAnimation(0f, 0f, 0f, 20f).apply {
                    duration = 50L
                    fillAfter = true
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation) {
                            animating = true
                        }

                        override fun onAnimationEnd(animation: Animation) {
                            animating = false
                            adapter.clearStickers()
                            container.visibility = View.INVISIBLE
                        }

                        override fun onAnimationRepeat(animation: Animation) {

                        }
                    })
                })
                addAnimation(AlphaAnimation(1f, 0.4f).apply {
                    duration = 50L
                })
            }.also {
                currentAnimation = it
            }.let { animation ->
                container.startAnimation(animation)
            }
        } else {
            container.visibility = View.INVISIBLE
            adapter.clearStickers()
        }
    }

    private var suggestions: ArrayList<KSticker> = arrayListOf()

    private val repository = StickersSuggestionsRepo()

    /**
     * Records whether the strip was showing, hides it and sets its background to full opacity.
     * restoreContainer undoes this.
     */
    fun hideContainerKeepState() {
        wasContainerVisible = container.visibility == View.VISIBLE
        container.visibility = View.INVISIBLE
        container.background.alpha = 255
    }

    fun onQueryTextChanged(text: String) {
        // The query is trimmed and lowercased before lookup.
        val stickers = repository.findStickers(text.trim().lowercase())

        // No matches: if something was shown, start the hide and drop the stored list. The adapter
        // is cleared when the hide finishes.
        if (stickers.isEmpty()) {
            if (suggestions.isNotEmpty()) {
                hideSuggestions()
                clearSuggestions()
            }
            return
        }

        // Example: the repository returns A and B while A is already shown, so notShown is B. If
        // B's stickerId occurs once there, the list becomes A and B and is redrawn. Getting back
        // exactly what is shown leaves notShown empty, so nothing changes.
        val notShown = stickers.subtract(suggestions)

        // stickers not shown yet whose sticker id occurs only once
        val uniqueHits = notShown.groupBy {
            it.stickerId
        }.filter {
            it.value.size == 1
        }.values.flatten()

        if (uniqueHits.isEmpty()) {
            return
        }

        // Replace the stored list and empty the adapter so that showSuggestions adds the full set
        // once, not on top of the old items.
        suggestions = ArrayList<KSticker>(stickers)
        adapter.clearStickers()

        showSuggestions()
    }

    fun restoreContainer() {
        // The background goes back to alpha 50 of 255, and the strip becomes visible again only if
        // it was VISIBLE when saved.
        container.background.alpha = 50
        if (wasContainerVisible)
            container.visibility = View.VISIBLE
    }

}
