/*
 * Shows a poll as a card with a question line, a summary line, one row per answer and thin divider
 * lines at its top and bottom edges. `showPoll` rebuilds all answer rows from a `Poll` each time
 * it runs, and it wires the answer rows and the more button to popup menus. Those menus do one of
 * three things: open the voters screen, reveal results locally by setting `resultsShown`, or call
 * `PollsApi.voteOrCancel` with one of the nested callbacks. Each callback redraws the card through
 * `showPoll` with the poll from the response, calls `copy` on the caller's `Poll`, and dismisses
 * the `loadingDialog` that the menu stored on this view.
 */
package app.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout

import progress.LoadingDialog
import app.kontakt.extensions.getTranslucentSelectedColor
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.pluralize
import app.data.DrawableCache
import app.util.AppUtils
import app.vk.api.PollsApi

import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.VotersActivity
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.vk.api.model.KontactVoteOrDeleteResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiPoll

import java.lang.ref.WeakReference
import java.util.Locale

@SuppressLint("ViewConstructor")
class PollView constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attributeSet, defStyleAttr) {
    private var dividerPaint: Paint = Paint()
    private var dividerColor: Int = 0xff888888.toInt()
    /**
     * Replaced in init by 1dp converted to pixels; the value here is only a placeholder type.
     */
    private var dividerHeight = 1
    private val questionText: TextView
    private val detailsText: TextView
    private val answerContainer: LinearLayout
    private val moreButton: ImageView
    /**
     * Once set by the poll menu it stays true for this view, so every later `showPoll` draws vote
     * counts and bars even when the user has not voted.
     */
    private var resultsShown = false
    private var maxWidth = 0
    /**
     * Replaced each time a vote or cancel starts; the callbacks dismiss whichever dialog is
     * current when the response arrives.
     */
    private var loadingDialog: LoadingDialog? = null

    init {
        dividerHeight = AppUtils.dpIntToPx(context, 1)
        maxWidth = AppUtils.dpIntToPx(context, 84)

        //Get the divider line color
        val attrs = intArrayOf(R.attr.dividerLineColor)
        // Index 0 in the returned array matches the single attribute requested; if the theme lacks
        // it, the earlier `dividerColor` value is kept as the default.
        val ta = context.theme.obtainStyledAttributes(attrs)
        dividerColor = ta.getColor(0, dividerColor)
        ta.recycle()

        //Set up paint
        dividerPaint.isAntiAlias = false
        dividerPaint.color = dividerColor
        dividerPaint.style = Paint.Style.FILL

        // The layout must be inflated before the `findViewById` calls below, because the view
        // fields are vals assigned only here.
        inflate(context, R.layout.view_post_poll, this)

        questionText = findViewById(R.id.questionText)
        detailsText = findViewById(R.id.detailsText)
        answerContainer = findViewById(R.id.answerContainer)
        moreButton = findViewById(R.id.more)
    }

    /**
     * Drawing after the children places both lines above any child content; for example, at
     * density 2 each line is a 2px strip at y 0–2 and at y height-2 to height.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        canvas.drawRect(0f, 0f, width.toFloat(), dividerHeight.toFloat(), dividerPaint)
        canvas.drawRect(0f, (height - dividerHeight).toFloat(), width.toFloat(), height.toFloat(), dividerPaint)
    }

    /**
     * Reporting no overlapping rendering lets alpha be applied while drawing directly, without an
     * offscreen layer.
     */
    override fun hasOverlappingRendering() = false

    /**
     * A single answer row whose background is a translucent rounded rectangle, with an opaque bar
     * in front of it whose width is proportional to the answer's percentage when votes are shown.
     */
    class PollAnswerView constructor(context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0) : ConstraintLayout(context, attributeSet, defStyle) {
        private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        private var primaryColor: Int = Color.WHITE
        private var secondaryColor: Int = Color.WHITE
        private var cornerRadius = resources.getDimensionPixelSize(R.dimen.padding_normal)
        /**
         * The answer's percentage (0–100), which `dispatchDraw` converts into a fraction of the
         * width.
         */
        private var rate = 0.0
        private var voted: Boolean = false

        private val variantText: TextView
        private val percentText: TextView
        private val myAnswerIcon: ImageView

        init {
            barPaint.isAntiAlias = true
            barPaint.color = primaryColor
            barPaint.style = Paint.Style.FILL

            fillPaint.isAntiAlias = true
            fillPaint.color = secondaryColor
            fillPaint.style = Paint.Style.FILL

            setWillNotDraw(false)

            inflate(context, R.layout.view_post_poll_answer, this)
            variantText = findViewById(R.id.variantText)
            percentText = findViewById(R.id.percentText)
            myAnswerIcon = findViewById(R.id.myAnswerIcon)
        }

        /**
         * `showVotes` controls the votes line, the percent label and the bar together; `answerIds`
         * holds the user's chosen answers and decides whether the check icon appears.
         */
        fun bindAnswer(answer: VKApiPoll.Answer, answerIds: ArrayList<Int>, showVotes: Boolean) {
            voted = showVotes

            // For example, 12 votes gives "\n12 " followed by the plural word that `pluralize`
            // selects from the number_votes array.
            val votesText = if (showVotes) {
                "\n${answer.votes} ${answer.votes.pluralize(context.resources.getStringArray(R.array.number_votes))}"
            } else {
                ""
            }

            // The span range covers only the appended votes line. For "Yes" followed by "\n12
            // votes", start is 3 and end is 12. When votes are hidden, start equals end and the
            // span covers nothing.
            val start = answer.text.length
            val end = start + votesText.length

            val text = "${answer.text}$votesText"

            // The colors are read again on every bind, so a change in the selected color takes
            // effect the next time `showPoll` runs.
            primaryColor = context.getSelectedColor()
            secondaryColor = context.getTranslucentSelectedColor()
            val textColor = AppUtils.scaleColorAlpha(Color.WHITE, 0.85f)
            val spannable = SpannableString(text)
            spannable.setSpan(ForegroundColorSpan(Color.WHITE), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            variantText.text = spannable
            // A rate of 33.333 becomes "33.3 %", using the default locale's decimal separator.
            percentText.text = if (showVotes) { String.format(Locale.getDefault(), "%.1f %%", answer.rate) } else { "" }
            percentText.visibility = if (showVotes) View.VISIBLE else View.GONE
            myAnswerIcon.visibility = if (!answerIds.contains(answer.id)) View.GONE else View.VISIBLE
            variantText.setTextColor(textColor)
            percentText.setTextColor(textColor)
            myAnswerIcon.setColorFilter(Color.WHITE)
            rate = answer.rate

            barPaint.color = primaryColor
            fillPaint.color = secondaryColor
        }

        /**
         * The order matters: first the full-width background, then the bar, then the children, so
         * the text stays above both shapes. With rate 40 and a 500px canvas, the bar is 200px
         * wide.
         */
        override fun dispatchDraw(canvas: Canvas) {
            canvas.drawRoundRect(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat(), fillPaint)
            if (voted) {
                canvas.drawRoundRect(0f, 0f, (rate / 100 * canvas.width).toFloat(), canvas.height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat(), barPaint)
            }
            super.dispatchDraw(canvas)
        }

        override fun hasOverlappingRendering() = false
    }

    /**
     * Handles the response to cancelling one answer from an answer's popup; its success path is
     * the same as in the other two callbacks.
     */
    class CancelVoteCallback(private val pollView: PollView, private val poll: Poll) : VKApiCallback<KontactVoteOrDeleteResponse> {
        override fun success(result: KontactVoteOrDeleteResponse) {
            // A response without a poll leaves the card as it is, but the loading dialog is still
            // dismissed.
            result.poll?.let { p ->
                pollView.showPoll(p)
                poll.copy(p)
            }
            pollView.loadingDialog?.dismiss()
        }

        override fun fail(error: VKApiExecutionException) {
            pollView.loadingDialog?.dismiss()
            // Dismisses the dialog first, then shows the error's text as a short toast.
            Toast.makeText(pollView.context, error.toString() ?: pollView.context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    class VoteCallback(private val pollView: PollView, private val poll: Poll) : VKApiCallback<KontactVoteOrDeleteResponse> {
        override fun success(result: KontactVoteOrDeleteResponse) {
            result.poll?.let { p ->
                pollView.showPoll(p)
                poll.copy(p)
            }
            pollView.loadingDialog?.dismiss()
        }

        override fun fail(error: VKApiExecutionException) {
            pollView.loadingDialog?.dismiss()
            Toast.makeText(pollView.context, error.toString() ?: pollView.context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
        }
    }

    class CancelVoteFromMenuCallback(private val pollView: PollView, private val poll: Poll) : VKApiCallback<KontactVoteOrDeleteResponse> {
        override fun success(result: KontactVoteOrDeleteResponse) {
            result.poll?.let { p ->
                pollView.showPoll(p)
                poll.copy(p)
            }
            pollView.loadingDialog?.dismiss()
        }

        override fun fail(error: VKApiExecutionException) {
            // Dismisses the dialog and shows the toast inside a `let` on the view's context.
            pollView.context?.let { context ->
                pollView.loadingDialog?.dismiss()
                Toast.makeText(context, error.toString() ?: pollView.context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens the voters screen for one answer; the whole poll is passed as an extra, so `Poll` must
     * be Parcelable or Serializable for `putExtra` to accept it.
     */
    fun openVoters(context: Context, poll: Poll, answerId: Int) {
        context.startActivity(Intent(context, VotersActivity::class.java).apply {
            putExtra("com.alsarex.kontakt.activity.VotersActivity.poll", poll)
            putExtra("com.alsarex.kontakt.activity.VotersActivity.poll_id", poll.id)
            putExtra("com.alsarex.kontakt.activity.VotersActivity.answer_id", answerId)
        })
    }

    /**
     * Clears and rebuilds every answer row, so the callbacks and the show-results item can call it
     * again with fresh data.
     */
    fun showPoll(poll: Poll) {
        questionText.text = "${context.resources.getString(R.string.poll)}: ${poll.question}"
        val votesPluralString = poll.votes.pluralize(context.resources.getStringArray(R.array.number_votes))
        val anonymousString = if (poll.anonymous) {
            context.getString(R.string.poll_anonymous)
        } else {
            context.getString(R.string.poll_public)
        }
        // The poll_desc format receives three arguments: the anonymity label, the total vote count
        // and the plural word for that count.
        detailsText.text = String.format(Locale.getDefault(), context.getString(R.string.poll_desc), anonymousString, poll.votes, votesPluralString)
        answerContainer.removeAllViews()

        val padding = DrawableCache.resolvePadding(resources)

        poll.answers.forEach { answer ->
            val answerView = PollAnswerView(context)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // The first row gets no top margin, and each later row is offset by `padding`, so the
            // gap appears only between rows.
            if (answerContainer.childCount > 0) {
                lp.setMargins(0, padding, 0, 0)
            }
            answerView.layoutParams = lp
            // Votes are shown if the user has revealed results or has already voted; with neither,
            // the rows show only the answer text.
            answerView.bindAnswer(answer, poll.answer_ids, resultsShown || poll.answer_ids.isNotEmpty())
            answerContainer.addView(answerView)
            // The listener captures this poll and answer; the next `showPoll` replaces these rows,
            // and the new rows get new listeners.
            answerView.setOnClickListener { onAnswerClick(poll, answer, it) }
        }

        // Nothing left to offer in the menu once results are shown without a vote
        if (poll.answer_ids.isEmpty() && resultsShown) {
            moreButton.visibility = View.GONE
        } else {
            // In this case the menu has content: either the voters and cancel items, or the
            // show-results item.
            moreButton.visibility = View.VISIBLE
        }

        moreButton.setOnClickListener { onMoreClick(poll, it) }
    }

    private fun onAnswerClick(poll: Poll, answer: VKApiPoll.Answer, view: View) {
        showAnswerMenu(poll, answer, view)
    }

    /**
     * The voters item appears only for public polls the user has voted in. The second item is a
     * cancel if this answer is among the user's answers, and a vote otherwise.
     */
    private fun showAnswerMenu(poll: Poll, answer: VKApiPoll.Answer, view: View) {
        val popup = PopupMenu(context, view)
        if (!poll.anonymous && poll.answer_ids.isNotEmpty()) {
            val votersText = context.getString(R.string.poll_voters)
            popup.menu.add(0, R.id.more_voters, 0, votersText)
        }
        if (poll.answer_ids.contains(answer.id)) {
            val cancelVoteText = context.getString(R.string.poll_cancel_vote)
            popup.menu.add(0, R.id.more_cancel_vote, 1, cancelVoteText)
        } else {
            val voteText = context.getString(R.string.poll_vote)
            popup.menu.add(0, R.id.more_vote, 1, voteText)
        }
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.more_voters -> {
                    openVoters(context, poll, answer.id)
                    false
                }
                R.id.more_cancel_vote -> {
                    // The dialog stays up until the callback's success or fail dismisses it.
                    loadingDialog = LoadingDialog(context)
                    loadingDialog?.show(context.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                    // Only this answer's id is sent, so cancelling from an answer's menu leaves
                    // any other chosen answers untouched.
                    PollsApi.voteOrCancel(false, poll.id, arrayListOf(answer.id), poll.owner_id, false, CancelVoteCallback(this, poll))
                    false
                }
                R.id.more_vote -> {
                    loadingDialog = LoadingDialog(context)
                    loadingDialog?.show(context.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                    // This is the same call as the cancel above, but with the first flag true and
                    // a `VoteCallback`.
                    PollsApi.voteOrCancel(true, poll.id, arrayListOf(answer.id), poll.owner_id, false, VoteCallback(this, poll))
                    false
                }
                else -> false
            }
        }

        popup.show()
    }

    private fun onMoreClick(poll: Poll, view: View) {
        showPollMenu(view, poll)
    }

    /**
     * If the user has voted, the menu offers voters (public polls only) and a cancel for all of
     * the user's answers. If the user has not voted and results are still hidden, it offers only
     * show-results.
     */
    fun showPollMenu(view: View, poll: Poll, callback: WeakReference<View.OnClickListener>? = null) {
        val popup = PopupMenu(context, view)
        if (poll.answer_ids.isNotEmpty()) {
            val votersText = context.getString(R.string.poll_voters)
            if (!poll.anonymous) popup.menu.add(0, R.id.more_voters, 0, votersText)
            val cancelVoteText = context.getString(R.string.poll_cancel_vote)
            popup.menu.add(0, R.id.more_cancel_vote, 1, cancelVoteText)
        } else if (!resultsShown) {
            // Item id 3 shows the results without voting
            val showResults = context.getString(R.string.poll_show_results)
            popup.menu.add(0, 3, 2, showResults)
        }
        popup.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                3 -> {
                    // The flag is set before the rebuild, so the rows show votes and the more
                    // button is hidden, because this item exists only when `answer_ids` is empty.
                    resultsShown = true
                    showPoll(poll)
                    false
                }
                R.id.more_voters -> {
                    // Voters open for the user's first chosen answer; the fallback 0 applies only
                    // if the list is empty.
                    val answerId = poll.answer_ids.firstOrNull() ?: 0
                    openVoters(context, poll, answerId)
                    false
                }
                R.id.more_cancel_vote -> {
                    loadingDialog = LoadingDialog(context)
                    loadingDialog?.show(context.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                    // All of the user's answers are cancelled in one call by passing the whole
                    // `answer_ids` list.
                    PollsApi.voteOrCancel(false, poll.id, poll.answer_ids, poll.owner_id, false, CancelVoteFromMenuCallback(this, poll))
                    false
                }
                else -> false
            }
        }

        popup.show()
    }
}
