/*
 * Shows the signed-in accounts in a list where the user can switch to one, log out or remove one.
 * onCreateView finds the toolbar, and onViewCreated sets it up as the action bar, creates a
 * NavigationAdapter if there is none yet and triggers the first refresh. requestPage rebuilds the
 * whole list in one pass: one item per stored token, then one add-account item. Item clicks come
 * back through itemClickListener, which the adapter holds only weakly. The fragment keeps the only
 * strong reference to that listener.
 */
package com.alsarex.kontakt.fragment

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dialogs.DialogHelper
import app.kontakt.extensions.changeAccount
import app.kontakt.extensions.deleteAccount
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.loadAccountUser
import app.kontakt.extensions.logout
import app.kontakt.extensions.openDefaultRealm
import app.data.TokenStore
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.adapter.NavigationAdapter
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import ui.callback.EndlessScrollListener

/**
 * Fragment for account management
 */
class MultiAccountSettingsFragment : RefreshListFragment<Any>() {
    companion object

    private lateinit var mToolbar: Toolbar

    override fun onResume() {
        super.onResume()
        // Recolours the toolbar on every resume as well as in onViewCreated, so the toolbar picks
        // up the current getToolbarColor value when the user comes back.
        context?.let { mToolbar.setBackgroundColor(it.getToolbarColor()) }
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        if (activity is AppCompatActivity) {
            val appCompatActivity = activity as AppCompatActivity
            appCompatActivity.setSupportActionBar(mToolbar)
            appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
            appCompatActivity.supportActionBar?.title = appCompatActivity.getString(R.string.settings_multiaccount)
        }
        val newAdapter: Boolean
        context?.let { mToolbar.setBackgroundColor(it.getToolbarColor()) }
        // The adapter may already exist when the view is created again. Only a freshly created
        // adapter triggers refresh at the end, so an existing list is not rebuilt.
        if (adapter == null) {
            adapter = NavigationAdapter(Glide.with(this))
            newAdapter = true
        } else newAdapter = false
        (adapter as? NavigationAdapter)?.listener = WeakReference(itemClickListener)

        // The adapter and scroll listener are attached only when the RecyclerView has no adapter,
        // so the paging listener is added at most once per view.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = adapter
            recyclerView.addOnScrollListener(PagingScrollListener(layoutManager))
        }

        if (newAdapter) refresh()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // Points an existing adapter at a Glide request manager bound to this fragment, since the
        // adapter may come from an earlier view.
        super.onActivityCreated(savedInstanceState)
        (adapter as? NavigationAdapter)?.setGlide(Glide.with(this))
    }

    override fun getLayoutResId() = R.layout.fragment_blacklist

    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = super.onCreateView(inflater, group, bundle)!!

        // The layout from getLayoutResId must contain R.id.toolbar, because mToolbar is lateinit
        // and is used in onResume and onViewCreated.
        mToolbar = view.findViewById(R.id.toolbar)

        return view
    }

    override fun requestPage(nextToken: String?, callback: VKApiCallback<in String>?) {
        // A null token always passes, so a refresh rebuilds the list even after the end is
        // reached. A non-null token after the end fails the callback with code -7 and leaves the
        // list untouched.
        if (isEndReached && nextToken != null) {
            callback?.fail(VKApiExecutionException(-7, "MultiAccountSettingsFragment.willRefresh", false, "\u0414\u0430\u043d\u043d\u044b\u0435 \u0443\u0436\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0430\u044e\u0442\u0441\u044f \u0438\u043b\u0438 \u0431\u043e\u043b\u044c\u0448\u0435 \u043d\u0435\u0442 \u0434\u0430\u043d\u043d\u044b\u0445.", Bundle.EMPTY))
            return
        }

        if (nextToken != null && adapter != null && adapter is CommonUserAdapter) {
            Integer.parseInt(nextToken)
        }

        (adapter as? NavigationAdapter)?.items?.clear()
        (adapter as? NavigationAdapter)?.sourceItems?.clear()

        // Tokens whose userId is null are skipped. Each remaining account gets its user data from
        // the realm, which is closed once the loop ends.
        context?.let { ctx ->
            val tokens = TokenStore.loadTokens(ctx)
            val realm = openDefaultRealm()
            tokens.forEach { token ->
                val userId = token.userId
                if (userId != null) {
                    (adapter as? NavigationAdapter)?.sourceItems?.add(NavigationAdapter.AccountItem(userId.toInt(), realm.loadAccountUser(userId.toInt())))
                }
            }
            if (!realm.isClosed) realm.close()
        }

        (adapter as? NavigationAdapter)?.sourceItems?.add(NavigationAdapter.AddAccountItem())

        // Items are copied from sourceItems, so the shown list always ends with the add-account
        // entry after the accounts.
        if ((adapter as? NavigationAdapter)?.sourceItems != null)  (adapter as? NavigationAdapter)?.items?.addAll((adapter as? NavigationAdapter)?.sourceItems ?: emptyList())

        // The whole list is built in one call, so later paging requests that carry a token are
        // refused by the check at the top.
        isEndReached = true

        callback?.success("Success")
    }

    /**
     * The layout manager must be a LinearLayoutManager, otherwise the cast throws
     * ClassCastException when the listener is built.
     */
    inner class PagingScrollListener(linearLayoutManager: RecyclerView.LayoutManager?) : EndlessScrollListener(linearLayoutManager as LinearLayoutManager) {
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            load(true)
        }
    }

    private val itemClickListener = object : NavigationAdapter.NavigationListener {
        override fun onNavigationClick(view: View?, itemId: Int, accountId: Int, isLongClick: Boolean) {
            when (itemId) {
                // switch to the selected account
                19 -> {
                    activity?.let { it.changeAccount(accountId, null) }
                }
                20 -> {
                    // Logs out without asking and without passing accountId, unlike removal under
                    // 21.
                    activity?.let { it.logout() }
                }
                // ask before removing the account
                21 -> {
                    DialogHelper.showTwoButtonDialog(
                            context,
                            getString(R.string.multiaccount_exit_question),
                            yesLabel = getString(R.string.yes),
                            noLabel = getString(R.string.no),
                            positiveListener = DialogInterface.OnClickListener { di, _ ->
                                di.dismiss()
                                // deleteAccount runs only after the positive button; the negative
                                // button just closes the dialog.
                                activity?.let { it.deleteAccount(accountId, null) }
                            },
                            negativeListener = DialogInterface.OnClickListener { di, id ->
                                di.dismiss()
                            }
                    )
                }
            }
        }

    }

}
