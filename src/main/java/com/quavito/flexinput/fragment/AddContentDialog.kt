package com.quavito.flexinput.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import attachments.AttachmentTypeProvider
import com.alsarex.kontakt.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Dialog with one tab per attachment type of the parent [FlexInputFragment]; the tabs' pickers
 * attach to the parent, which they find as this dialog's parent fragment.
 */
class AddContentDialog : AppCompatDialogFragment() {

    /**
     * The pickers load when they are told that they show (setUserVisibleHint), as a pager's
     * adapter of the older kind told its pages; ViewPager2 instead resumes the page that shows and
     * pauses the one that leaves, so each page is told on those.
     */
    private val pageVisibility = object : FragmentManager.FragmentLifecycleCallbacks() {
        @Suppress("DEPRECATION")
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            f.userVisibleHint = true
        }

        @Suppress("DEPRECATION")
        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            f.userVisibleHint = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        childFragmentManager.registerFragmentLifecycleCallbacks(pageVisibility, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.dialog_add_content, container, false)
        val types = (parentFragment as? FlexInputFragment)?.attachmentTypes ?: AttachmentTypeProvider.defaults.all()
        val pager = root.findViewById<ViewPager2>(R.id.add_content_pager)
        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = types.size

            override fun createFragment(position: Int): Fragment = types[position].createFragment()
        }
        TabLayoutMediator(root.findViewById<TabLayout>(R.id.add_content_tabs), pager) { tab, position ->
            tab.setIcon(types[position].icon)
            tab.setText(types[position].contentDesc)
            tab.setContentDescription(types[position].contentDesc)
        }.attach()
        return root
    }
}
