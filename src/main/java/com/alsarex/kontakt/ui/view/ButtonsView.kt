/*
 * Shows a pair of yes/no buttons from the buttons_yes_no layout and connects them to a dialog
 * listener. The constructor inflates the layout and binds both button fields. After that,
 * bindButtons decides for each button whether it is shown, sets its label and attaches a click
 * listener that forwards to the given listener.
 */
package com.alsarex.kontakt.ui.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.LinearLayoutCompat
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import dialogs.DialogHelper
import com.google.android.material.button.MaterialButton

class ButtonsView : LinearLayoutCompat {

    /**
     * Filled by ButterKnife.bind in initView, so reading it before the constructor finishes throws
     * because it is lateinit.
     */
    @BindView(R.id.positive)
    lateinit var mPositive: MaterialButton
    @BindView(R.id.negative)
    lateinit var mNegative: MaterialButton

    constructor(context: Context) : super(context) {
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyle: Int) {
        inflate(context, R.layout.buttons_yes_no, this)
        ButterKnife.bind(this)
    }

    /**
     * A null or empty label hides that button with GONE, so it takes no space. For example,
     * bindButtons("OK", null, l) leaves only the positive button visible.
     */
    fun bindButtons(positiveText: String? = null, negativeText: String? = null, listener: DialogHelper.ButtonsListener?) {
        if (!TextUtils.isEmpty(positiveText)) {
            mPositive.visibility = View.VISIBLE
            mPositive.text = positiveText
            mPositive.setOnClickListener(
                PositiveClickListener(
                    listener
                )
            )
        } else {
            mPositive.visibility = View.GONE
        }
        if (!TextUtils.isEmpty(negativeText)) {
            mNegative.visibility = View.VISIBLE
            mNegative.text = negativeText
            mNegative.setOnClickListener(
                NegativeClickListener(
                    listener
                )
            )
        } else {
            mNegative.visibility = View.GONE
        }
    }

}
