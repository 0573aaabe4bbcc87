/*
 * Hosts the message list and the message search screen in one child container and swaps between
 * them. Opening search puts the search screen on the child back stack. Clearing search empties
 * that stack and installs a new list. The listener given to registerListener is kept in callback
 * and handed to the first child and to every list created later. onStop removes all children
 * unless state is already saved, so the next onViewCreated finds an empty container and builds a
 * new list.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import app.data.MessageShareManager
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import app.settings.BaseFragment
import ui.callback.MenuClickListener
import ui.callback.WeakListenerHolder
import java.lang.ref.WeakReference

class MessagesControlFragment : BaseFragment(), SearchMessagesFragment.SearchClearListener,
    MessagesFragment.SearchListener, WeakListenerHolder {

    /**
     * Builds a new list wired exactly as in onViewCreated, so it gets the stored callback and
     * reports search clicks back here.
     */
    override fun onSearchCleared() {
        val messagesFragment = MessagesFragment()
        messagesFragment.setSearchListener(this);
        messagesFragment.registerListener(callback)

        MessageShareManager.isSending = true
        if (MessageShareManager.isSending) {
            App.getAppContext()?.let { context ->
                Toast.makeText(context,
                    R.string.hide_chat_visible_on_text, Toast.LENGTH_LONG).show()
            }
        }

        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, including the initial list
        // entry, so the child back stack is empty once the new list is in place.
        childFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        childFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, messagesFragment)
            .commit()
    }

    /**
     * Pops one entry and returns true only when the top child is a BaseFragment whose
     * isSearchable() is false; otherwise returns false and the caller handles back.
     */
    override fun handleBackPressed(): Boolean {
        val topFragment = childFragmentManager.fragments.lastOrNull()
        return if (topFragment is BaseFragment && !topFragment.isSearchable()) {
            childFragmentManager.popBackStack()
            true
        } else {
            false
        }
    }

    /**
     * Kept so that lists created later in onViewCreated or onSearchCleared get the same listener;
     * only registerListener sets it.
     */
    var callback: WeakReference<MenuClickListener>? = null
        private set


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The container is empty on first creation and after onStop removed every child; a list is
        // added only then.
        if (childFragmentManager.fragments.firstOrNull() == null) {
            val messagesFragment = MessagesFragment()
            messagesFragment.setSearchListener(this);
            messagesFragment.registerListener(callback)
            childFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, messagesFragment)
                .addToBackStack("MessagesControlFragmentStackTag")
                .commit()
        } else {
            // A restored list has no listener and the retained search still holds the instance from
            // before recreation, so both are pointed at this one.
            childFragmentManager.fragments.forEach {
                (it as? MessagesFragment)?.setSearchListener(this)
                (it as? SearchMessagesFragment)?.searchListener = this
            }
        }
    }

    override fun registerListener(listener: WeakReference<MenuClickListener>?) {
        // Before CREATED the listener is only stored, and onViewCreated passes it on later; it is
        // forwarded only to the first child and only if that child is a WeakListenerHolder.
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.CREATED)) {
            childFragmentManager.fragments.firstOrNull()?.let {
                if (it is WeakListenerHolder) it.registerListener(listener)
            }
        }
        callback = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_messages_control, container, false)
    }

    override fun onStop() {
        super.onStop()
        // Committing after the state is saved throws IllegalStateException, so the children are
        // kept and restored instead; the else branch of onViewCreated rewires them.
        if (childFragmentManager.isStateSaved) return;
        val fragmentContainer = childFragmentManager.beginTransaction();
        childFragmentManager.fragments.forEach {
            fragmentContainer.remove(it)
        }
        fragmentContainer.commit();
    }

    override fun onSearchClick() {
        if (!isAdded) return;
        val fragment = SearchMessagesFragment()
        fragment.searchListener = this;
        val args = Bundle()
        val position = 0
        // Tab index 0 is passed to the search screen under this key.
        args.putInt("com.alsarex.kontakt.fragment.SearchMessagesFragment.tab", position)
        fragment.arguments = args
        childFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack("MessagesControlFragmentStackTag")
            .commit()
    }

    private companion object
}
