/*
 * Shows a list of users and, when one is clicked, gathers that user's subscription ids and then
 * friend ids into one comma-separated string and opens SelectedNewsfeedActivity with it. The list
 * is set up only once the fragment is both visible and has a view, whichever of setUserVisibleHint
 * or onViewCreated happens second. setupRecyclerView creates and attaches the adapter and starts
 * the first refresh only when the adapter is new. requestPage serves only the first page,
 * replacing both the adapter items and the shared FriendSectioner.friends list.
 */
package app.feed

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import api.APIManager
import app.data.FriendSectioner
import app.kontakt.extensions.startFragmentActivityWithStrings
import app.vk.api.FriendsApi
import app.vk.api.VKUsers
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SelectedNewsfeedActivity
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.alsarex.kontakt.vk.api.model.VKApiSubscriptionsResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import progress.LoadingDialog
import app.settings.BaseRecyclerFragment
import ui.callback.EndlessScrollListener
import ui.callback.RefreshListener

class FeedsFragment : BaseRecyclerFragment<User>(), RefreshListener {

    /**
     * Remembers the last visibility hint so that onViewCreated can finish setup if the hint
     * arrived before the view existed.
     */
    private var userVisible = false

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        // The view check is needed because the hint can arrive before the view exists, and
        // setupRecyclerView uses recyclerView.
        if (userVisible && view != null) {
            setupRecyclerView()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (userVisible && this.view != null) {
            setupRecyclerView()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (this.adapter as? CommonUserAdapter)?.setGlide(Glide.with(this))
    }

    override fun getLayoutResId(): Int = R.layout.fragment_extended_scrollable_tab_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    /**
     * Zero means not read yet; it is filled once from APIManager.getUserId() and passed as the
     * user id to getFriendsSorted in requestPage.
     */
    private var pageSize = 0

    private fun setupRecyclerView() {
        if (pageSize == 0) {
            pageSize = APIManager.getUserId()
        }

        // Taken before initAdapter so the refresh at the end runs only when the adapter is first
        // created, not on every later visibility change.
        val hasAdapter = adapter != null

        if (adapter == null) {
            initAdapter()
        }

        // Attaches the adapter and scroll listener only to a recycler that has none, so one view
        // never gets two listeners; a recreated view gets them again.
        if (recyclerView.adapter == null) {
            recyclerView.adapter = (adapter as CommonUserAdapter)
            recyclerView.addOnScrollListener(object : EndlessScrollListener(layoutManager as LinearLayoutManager) {
                override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
                    load(true)
                }
            })
        }

        if (!hasAdapter) {
            refresh()
        }
    }

    /**
     * Shared by all clicks: each click replaces it, and it is dismissed on success or on either
     * failure.
     */
    private var progressDialog: LoadingDialog? = null

    private fun initAdapter() {
        adapter = CommonUserAdapter(Glide.with(this)).apply {
            setClickListener(object : UsersView.CombinedListener {
                override fun onUserClick(view: View, user: User?) {
                    if (user == null) {
                        return
                    }
                    // Opens the activity only for a non-empty id list, but always dismisses the
                    // dialog; a user with no subscriptions and no friends just closes the dialog.
                    val openSelectedNewsfeed: (StringBuilder) -> Unit = { idList ->
                        val idListStr = idList.toString()
                        if (idListStr.isNotEmpty()) {
                            this@FeedsFragment.startFragmentActivityWithStrings(
                                SelectedNewsfeedActivity::class.java,
                                mapOf(
                                    "SelectedNewsFeedActivity.ids" to idListStr,
                                    "SelectedNewsFeedActivity.name" to user.fullName()
                                )
                            )
                        }
                        progressDialog?.dismiss()
                    }
                    progressDialog = LoadingDialog(context)
                    progressDialog?.show(getString(R.string.newsfeed_loading_feed), LoadingDialog.ProgressTextColor.Black)

                    // Asks for up to 200 subscriptions from offset 0; the friends request starts
                    // only after this one succeeds.
                    VKUsers.getSubscriptions(user.id, 0, 200, object : VKApiCallback<VKApiSubscriptionsResponse> {

                        override fun success(result: VKApiSubscriptionsResponse) {
                            var limitReached = false
                            val builder = StringBuilder("")
                            for (groupId: Int in result.items) {
                                builder.append(groupId.toString())
                                // Stops once the text reaches 4997 characters, before a comma is
                                // added; otherwise every id is followed by a comma, so a normal
                                // list ends like "12,34,".
                                if (builder.length >= 5000 - 3) {
                                    limitReached = true
                                    openSelectedNewsfeed(builder)
                                    // Returning here skips the friends request, so only
                                    // subscription ids are sent.
                                    return
                                }
                                builder.append(",")
                            }
                            // Reuses the same builder, so friend ids come after the subscription
                            // ids.
                            FriendsApi.getFriendsSorted(user.id, false, object : VKApiCallback<VKApiGetListUsersResponse> {
                                override fun success(result: VKApiGetListUsersResponse) {
                                    for (friend: User in result.items) {
                                        builder.append(friend.id.toString())
                                        if (builder.length >= 5000 - 3) {
                                            limitReached = true
                                            openSelectedNewsfeed(builder)
                                            return
                                        }
                                        builder.append(",")
                                    }
                                    // This guard ensures openSelectedNewsfeed runs once per click, either
                                    // from the limit branch or here.
                                    if (!limitReached) {
                                        openSelectedNewsfeed(builder)
                                    }
                                }

                                // A failure at either stage dismisses the dialog and shows the
                                // error text or a fallback string; nothing is opened.
                                override fun fail(error: VKApiExecutionException) {
                                    progressDialog?.dismiss()
                                    context?.apply {
                                        Toast.makeText(
                                            this,
                                            error.message ?: resources
                                                .getString(R.string.an_error_occurred),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            })
                        }

                        override fun fail(error: VKApiExecutionException) {
                            progressDialog?.dismiss()
                            context?.apply {
                                Toast.makeText(
                                    this,
                                    error.message ?: resources
                                        .getString(R.string.an_error_occurred),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    })
                }
            })
        }
    }

    /**
     * Only scrolls to the top; data is reloaded by the base class through requestPage.
     */
    override fun onRefresh() {
        val manager: LinearLayoutManager? = recyclerView.layoutManager as? LinearLayoutManager
        if (manager != null) {
            manager.scrollToPositionWithOffset(0, 0)
        }
    }

    override fun requestPage(token: String?, callback: VKApiCallback<in String>?) {
        // Only a null token, the first page, is served.
        if (token == null) {
            FriendsApi.getFriendsSorted(pageSize, false, object: VKApiCallback<VKApiGetListUsersResponse> {
                override fun success(result: VKApiGetListUsersResponse) {
                    val items = result.items
                    val userAdapter: CommonUserAdapter? = adapter as? CommonUserAdapter
                    if (userAdapter != null) {
                        // Clearing before adding replaces the list rather than appending, and
                        // FriendSectioner.friends gets the same users.
                        userAdapter.items.clear()
                        FriendSectioner.friends.clear()
                        FriendSectioner.friends.addAll(items)
                        userAdapter.items.addAll(items)
                        // The callback gets a fixed string, not a token for a further page.
                        callback?.success("Success")
                    } else {
                        // Fails with code -5 when the adapter is missing or is not a
                        // CommonUserAdapter.
                        callback?.fail(VKApiExecutionException(-5, "FeedsFragment.willRefresh", false, "Произошла ошибка", Bundle.EMPTY))
                    }
                }

                override fun fail(error: VKApiExecutionException) {
                    callback?.fail(error)
                    context?.apply {
                        Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } else {
            // Any non-null token fails with code -7, so loading never goes beyond the first page.
            callback?.fail(VKApiExecutionException(-7, "FeedsFragment.willRefresh", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
        }
    }

    companion object
}
