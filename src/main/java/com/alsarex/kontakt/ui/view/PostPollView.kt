/*
 * Shows a poll as a custom view: a question line, a details line (anonymity, vote count and a
 * pluralized noun), one PollAnswerView row per answer, and divider lines drawn across the top and
 * bottom edges. bindPoll builds everything from a Poll, and it runs again whenever the data
 * changes. Tapping a row opens a menu to vote for that answer, cancel that vote or open the voters
 * screen. The "more" icon opens a menu to cancel all of the user's votes, open the voters screen
 * or reveal the results without voting. A vote or cancel calls PollRequests.voteOrDelete behind a
 * LoadingDialog. On success, the returned poll is passed to bindPoll and to poll.copy, and the
 * dialog is dismissed on both success and failure.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.VotersActivity
import com.alsarex.kontakt.model.Poll
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.network.requests.PollRequests
import com.alsarex.kontakt.storage.Dimens
import com.alsarex.kontakt.utils.ColorUtils
import com.alsarex.kontakt.vk.api.model.KontactVoteOrDeleteResponse
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiPoll
import progress.LoadingDialog

import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Only the Context constructor exists, so the view is meant to be created in code. The init block
 * runs before the constructor body, so the divider paint is ready before the layout is inflated
 * and bound.
 */
class PostPollView : ConstraintLayout {

    constructor(context: Context) : super(context) {
        init(context, null, 0)
    }

    @BindView(R.id.questionText)
    lateinit var mQuestionText: TextView
    @BindView(R.id.detailsText)
    lateinit var mDetailsText: TextView
    @BindView(R.id.more)
    lateinit var mMore: ImageView
    @BindView(R.id.answerContainer)
    lateinit var mAnswerContainer: LinearLayout

    /**
     * Set to true only by the "show results" menu item. Once true, rows show counts and bars even
     * when poll.answer_ids is empty.
     */
    private var hasVoted = false

    private var mProgressDialog: LoadingDialog? = null

    /**
     * The real value is set in the init block as 1dp converted to pixels. It is the thickness of
     * both the top and bottom dividers.
     */
    private var dividerHeight = 1
    private var dividerColor = Color.GRAY
    private val dividerPaint: Paint = Paint()

    init {
        dividerHeight = ColorUtils.dp(context, 1)
        ColorUtils.dp(context, 84)

        // Reads dividerLineColor from the current theme and keeps Color.GRAY when the attribute is
        // not set. The TypedArray is recycled right after the read.
        val values = intArrayOf(R.attr.dividerLineColor)
        val s = context.theme.obtainStyledAttributes(values)
        dividerColor = s.getColor(0, dividerColor)
        s.recycle()
        dividerPaint.isAntiAlias = false
        dividerPaint.color = dividerColor
        dividerPaint.style = Paint.Style.FILL
    }

    private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
        View.inflate(context, R.layout.view_post_poll, this)
        ButterKnife.bind(this)
    }

    /**
     * Rebuilds the whole view from the given poll. It runs on first bind, after a successful vote
     * or cancel, and after "show results". Each run replaces every row and listener, so the
     * closures always capture the latest poll.
     */
    fun bindPoll(poll: Poll) {
        mQuestionText.text = context.resources.getString(R.string.poll) + ": " + poll.question
        val votes = poll.votes
        val pluralizeVariantsArr = context.resources.getStringArray(R.array.number_votes)
        val pluralizeVariants = ThemeUtils.pluralize(votes, pluralizeVariantsArr)
        val anonymityStr = if (poll.anonymous)
            context.getString(R.string.poll_anonymous)
        else
            context.getString(R.string.poll_public)

        // The arguments go to the poll_desc format in this order: anonymity label, total votes,
        // pluralized noun.
        mDetailsText.text = java.lang.String.format(
                Locale.getDefault(),
                context.getString(R.string.poll_desc),
                anonymityStr,
                poll.votes,
                pluralizeVariants
        )

        // Needed because bindPoll runs again on the same view. Without it, every rebind would
        // append a second set of answer rows.
        mAnswerContainer.removeAllViews()
        val answerSpacing = Dimens.getAnswerSpacing(resources)
        for (answer in poll.answers) {
            val pollAnswerView = PollAnswerView(context)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Only rows after the first get a top margin, so N answers produce N-1 gaps. For
            // example, three answers leave two gaps of answerSpacing pixels.
            if (mAnswerContainer.childCount > 0)
                layoutParams.setMargins(0, answerSpacing, 0, 0)
            pollAnswerView.layoutParams = layoutParams
            // Counts and bars show when the user revealed results (hasVoted) or when the poll
            // reports at least one answer chosen by the user.
            pollAnswerView.bind(answer, poll.answer_ids, hasVoted || !poll.answer_ids.isEmpty())
            mAnswerContainer.addView(pollAnswerView)

            // The menu is built on each tap. Voters appear only for public polls where the user
            // has voted, and the second item is cancel or vote depending on whether this answer is
            // among answer_ids.
            pollAnswerView.setOnClickListener {
                val popupMenu = PopupMenu(context, it)
                if (!poll.anonymous && !poll.answer_ids.isEmpty()) {
                    val voterMenuTitle = context.getString(R.string.poll_voters)
                    popupMenu.menu.add(0, R.id.more_voters, 0, voterMenuTitle)
                }

                if (poll.answer_ids.contains(answer.id)) {
                    val voteMenuTitle = context.getString(R.string.poll_cancel_vote)
                    popupMenu.menu.add(0, R.id.more_cancel_vote, 1, voteMenuTitle)
                } else {
                    val voteMenuTitle = context.getString(R.string.poll_vote)
                    popupMenu.menu.add(0, R.id.more_vote, 1, voteMenuTitle)
                }

                popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { menuItem ->
                    when (menuItem.itemId) {
                        R.id.more_vote -> {
                            mProgressDialog = LoadingDialog(context)
                            mProgressDialog?.show(context.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                            // The first argument is true in this branch and false in the cancel
                            // branches. Only this row's answer id is sent.
                            PollRequests.voteOrDelete(true, poll.id, arrayListOf(answer.id), poll.owner_id, false, object : VKApiCallback<KontactVoteOrDeleteResponse> {
                                override fun success(response: KontactVoteOrDeleteResponse) {
                                    val newPoll = response.poll
                                    // When the response carries no poll, the view stays unchanged,
                                    // but the dialog is still dismissed below.
                                    if (newPoll != null) {
                                        bindPoll(newPoll)
                                        poll.copy(newPoll)
                                    }
                                    mProgressDialog?.dismiss()
                                }

                                override fun fail(error: VKApiExecutionException) {
                                    mProgressDialog?.dismiss()
                                    Toast.makeText(context, error.toString() ?: context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                        // Cancels the vote for this row's answer only. The "more" menu cancels all
                        // of the user's answers at once.
                        R.id.more_cancel_vote -> {
                            mProgressDialog = LoadingDialog(context)
                            mProgressDialog?.show(context.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                            PollRequests.voteOrDelete(false, poll.id, arrayListOf(answer.id), poll.owner_id, false, object : VKApiCallback<KontactVoteOrDeleteResponse> {
                                override fun success(response: KontactVoteOrDeleteResponse) {
                                    val newPoll = response.poll
                                    if (newPoll != null) {
                                        bindPoll(newPoll)
                                        poll.copy(newPoll)
                                    }
                                    mProgressDialog?.dismiss()
                                }

                                override fun fail(error: VKApiExecutionException) {
                                    mProgressDialog?.dismiss()
                                    Toast.makeText(context, error.toString() ?: context.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT).show()
                                }
                            })
                        }
                        R.id.more_voters -> {
                            openVoters(context, poll, answer.id)
                        }
                    }
                    false
                })

                popupMenu.show()
            }
        }

        // After results are revealed without a vote, showPopupMenu would add no items, so the icon
        // is hidden.
        if (poll.answer_ids.isEmpty() && hasVoted) {
            mMore.visibility = View.GONE
        } else {
            mMore.visibility = View.VISIBLE
        }
        mMore.setOnClickListener {
            showPopupMenu(it, poll)
        }
    }

    /**
     * With at least one chosen answer, the menu offers voters (public polls only) and cancel.
     * Without one, it offers "show results" until that has been used. Otherwise the menu opens
     * empty.
     */
    fun showPopupMenu(v: View, poll: Poll, onClickListenerWr: WeakReference<View.OnClickListener>? = null) {
        val popupMenu = PopupMenu(context, v)
        if (!poll.answer_ids.isEmpty()) {
            val voterMenuTitle = context.getString(R.string.poll_voters)
            if (!poll.anonymous) popupMenu.menu.add(0, R.id.more_voters, 0, voterMenuTitle)

            val voteMenuTitle = context.getString(R.string.poll_cancel_vote)
            popupMenu.menu.add(0, R.id.more_cancel_vote, 1, voteMenuTitle)
        } else if (!hasVoted) {
            val results = context.getString(R.string.poll_show_results)
            // Uses the literal item id 3 instead of a resource id. The handler below matches that
            // same literal.
            popupMenu.menu.add(0, 3, 2, results)
        }

        popupMenu.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                // Reveals the results locally with no request: it sets hasVoted and rebinds the
                // same poll, so every row is built with showVotes true.
                3 -> {
                    hasVoted = true
                    bindPoll(poll)
                }
                R.id.more_cancel_vote -> {
                    mProgressDialog = LoadingDialog(context)
                    mProgressDialog?.show(context.getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)
                    // Sends every id in poll.answer_ids, removing all of the user's votes in one
                    // request.
                    PollRequests.voteOrDelete(false, poll.id, poll.answer_ids, poll.owner_id, false, object : VKApiCallback<KontactVoteOrDeleteResponse> {
                        override fun success(response: KontactVoteOrDeleteResponse) {
                            val newPoll = response.poll
                            if (newPoll != null) {
                                bindPoll(newPoll)
                                poll.copy(newPoll)
                            }
                            mProgressDialog?.dismiss()
                        }

                        override fun fail(error: VKApiExecutionException) {
                            context?.let {
                                mProgressDialog?.dismiss()
                                val toast = Toast.makeText(it, error.toString()
                                        ?: it.getString(R.string.an_error_occurred), Toast.LENGTH_SHORT)
                                toast.show()
                            }
                        }
                    })
                }
                R.id.more_voters -> {
                    // Opens the voters screen for the user's first chosen answer. The item exists
                    // only when answer_ids is not empty, so the fallback of 0 is not reached from
                    // this menu.
                    val firstAnwerId = poll.answer_ids.firstOrNull()
                    openVoters(context, poll, firstAnwerId ?: 0)
                }
            }
            false
        })

        popupMenu.show()
    }

    /**
     * Passes the whole poll plus its id and the answer id as extras under VotersActivity-prefixed
     * keys. Poll must be Parcelable or Serializable for this putExtra overload to compile.
     */
    fun openVoters(context: Context, poll: Poll, answerId: Int) {
        val intent = Intent(context, VotersActivity::class.java)
        intent.putExtra("com.alsarex.kontakt.activity.VotersActivity.poll", poll)
        intent.putExtra("com.alsarex.kontakt.activity.VotersActivity.poll_id", poll.id)
        intent.putExtra("com.alsarex.kontakt.activity.VotersActivity.answer_id", answerId)
        context.startActivity(intent)
    }

    /**
     * Returning false lets the framework apply alpha to this view without first drawing it into an
     * offscreen layer.
     */
    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    /**
     * The dividers are drawn after the children so they sit on top of them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)

        canvas.drawRect(0f, 0f, width.toFloat(), dividerHeight.toFloat(), dividerPaint)

        // The bottom divider fills the last dividerHeight pixels. For example, with height 200 and
        // dividerHeight 3, it covers rows 197 to 200.
        val bottom = height - dividerHeight
        canvas.drawRect(0f, bottom.toFloat(), width.toFloat(), height.toFloat(), dividerPaint)
    }

    /**
     * One answer row: a rounded background in the surface color, a bar in the accent color whose
     * width follows the answer's rate, and child views for the text, the percent and a tick for
     * the user's own answer.
     */
    class PollAnswerView : ConstraintLayout {
        constructor(context: Context) : super(context) {
            init(context, null, 0)
        }

        @BindView(R.id.variantText)
        lateinit var mVariantText: TextView
        @BindView(R.id.percentText)
        lateinit var mPercentText: TextView
        @BindView(R.id.myAnswerIcon)
        lateinit var mMyAnswerIcon: ImageView
        /**
         * Holds the answer's rate from the last bind, read in dispatchDraw as a percentage of the
         * row width.
         */
        private var percent = 0.0

        private var showVotes = false

        private val percentPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val backgroundPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Both colors start as white and are replaced with theme colors in bind. Until bind runs,
         * the paints draw white.
         */
        private var accentColor = Color.WHITE
        private var surfaceColor = Color.WHITE

        private val cornerRadius = resources.getDimensionPixelSize(R.dimen.padding_normal)

        init {
            percentPaint.isAntiAlias = true
            percentPaint.color = accentColor
            percentPaint.style = Paint.Style.FILL

            backgroundPaint.isAntiAlias = true
            backgroundPaint.color = surfaceColor
            backgroundPaint.style = Paint.Style.FILL
        }

        private fun init(context: Context, attrs: AttributeSet?, defStyle: Int) {
            setWillNotDraw(false)
            View.inflate(context, R.layout.view_post_poll_answer, this)
            ButterKnife.bind(this)
        }

        /**
         * The background and bar are drawn before super.dispatchDraw, so the text and icon
         * children appear on top of them.
         */
        override fun dispatchDraw(canvas: Canvas) {
            // The drawRoundRect overload that takes separate coordinates needs API 21. Older
            // devices get square corners.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.drawRoundRect(
                        0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat(), backgroundPaint)
                if (showVotes) {
                    // The bar width is percent/100 of the row width. For example, a rate of 25.0
                    // on a 400px row draws a 100px bar from the left edge.
                    canvas.drawRoundRect(
                            0f, 0f, (percent / 100.0 * canvas.width.toFloat()).toFloat(), canvas.height.toFloat(), cornerRadius.toFloat(), cornerRadius.toFloat(), percentPaint)
                }
            } else {
                canvas.drawRect(
                        0f, 0f, canvas.width.toFloat(), canvas.height.toFloat(), backgroundPaint)
                if (showVotes) {
                    canvas.drawRect(
                            0f, 0f, (percent / 100.0 * canvas.width.toFloat()).toFloat(), canvas.height.toFloat(), percentPaint)
                }
            }
            super.dispatchDraw(canvas)
        }

        /**
         * Fills the row from one answer. answerIds are the answers the current user chose, and
         * showVotes decides whether counts, the percent and the bar appear.
         */
        fun bind(answer: VKApiPoll.Answer, answerIds: ArrayList<Int>, showVotes: Boolean) {
            this.showVotes = showVotes

            // Suffix
            var suffix = ""
            if (showVotes) {
                val votes = answer.votes
                val pluralizeVariantsArr = context.resources.getStringArray(R.array.number_votes)
                val pluralizeVariants = ThemeUtils.pluralize(votes, pluralizeVariantsArr)
                // The count goes on a second line. For example, 12 votes gives "\n12 " followed by
                // the plural form that ThemeUtils.pluralize picks for 12.
                suffix = "\n${answer.votes} $pluralizeVariants"
            }

            // Text
            val mainText = answer.text.toString()
            val mainCount = mainText.length
            val suffixCount = suffix.length
            val text = "$mainText$suffix"

            accentColor = ThemeUtils.getAccentColor(context)
            surfaceColor = ThemeUtils.getSurfaceColor(context)
            // White at 85% alpha, set below as the base text color. The span makes the suffix full
            // white, so the count stands slightly brighter than the answer text.
            val suffixColor = ColorUtils.adjustAlpha(Color.WHITE, 0.85f)
            val spannableString = SpannableString(text)
            spannableString.setSpan(ForegroundColorSpan(Color.WHITE),
                    mainCount, mainCount + suffixCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            mVariantText.text = spannableString

            // Percent
            mPercentText.text = if (showVotes)
                // Formats the rate with one decimal place and the device locale. For example, a
                // rate of 33.333 gives "33.3 %".
                String.format(Locale.getDefault(), "%.1f %%", answer.rate) else ""
            mPercentText.visibility = if (showVotes) View.VISIBLE else View.GONE

            // Tick
            mMyAnswerIcon.visibility = if (answerIds.contains(answer.id)) View.VISIBLE else View.GONE

            mVariantText.setTextColor(suffixColor)
            mPercentText.setTextColor(suffixColor)
            mMyAnswerIcon.setColorFilter(Color.WHITE)

            // Store size
            percent = answer.rate

            // The paints take the theme colors here, after the init block set them up with white.
            // The new colors apply from the next draw.
            percentPaint.color = accentColor
            backgroundPaint.color = surfaceColor
        }

        override fun hasOverlappingRendering(): Boolean {
            return false
        }
    }
}
