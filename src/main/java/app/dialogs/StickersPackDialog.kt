/*
 * Shows one sticker pack in a bottom sheet. The sheet's view is a bare FrameLayout with id
 * container, and onViewCreated puts a StickersPackFragment into it with this dialog's arguments.
 */
package app.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.emoji.StickersPackFragment
import com.alsarex.kontakt.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Shows one sticker pack in a bottom sheet: StickersPackFragment, given this dialog's arguments
 * (the pack under "StickersPackFragment.stickers_pack").
 */
class StickersPackDialog : BottomSheetDialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val frame = FrameLayout(inflater.context)
        // replace needs this id to find the container among the child fragments.
        frame.id = R.id.container
        return frame
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // After recreation the child FragmentManager restores the fragment itself, so adding it
        // again would create a duplicate.
        if (savedInstanceState == null) {
            val fragment = StickersPackFragment()
            fragment.arguments = arguments
            // commitNow attaches the fragment at once, before the view is shown.
            childFragmentManager.beginTransaction().replace(R.id.container, fragment).commitNow()
        }
    }

    companion object {
        /**
         * The pack is passed through these arguments, which go on unchanged to the child fragment.
         */
        fun newInstance(args: Bundle): StickersPackDialog {
            val dialog = StickersPackDialog()
            dialog.arguments = args
            return dialog
        }
    }
}
