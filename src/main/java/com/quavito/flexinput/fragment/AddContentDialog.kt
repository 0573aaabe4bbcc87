package com.quavito.flexinput.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.Fragment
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
            tab.setContentDescription(types[position].contentDesc)
        }.attach()
        return root
    }
}
