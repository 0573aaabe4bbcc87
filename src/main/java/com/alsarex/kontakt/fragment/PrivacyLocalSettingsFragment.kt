/*
 * Edits one privacy setting, picked by index from PrivacySettingsManager.privacy, as a list of
 * check rows with an optional second list of chosen users below it. onCreateView binds the views
 * and reads the index. onViewCreated then runs setupSettingsList before initUsersView, because the
 * users code reads the privacySetting that the first call assigns. Option clicks, users returned
 * from SelectUserActivity and taps on listed users all change that one PrivacySetting object in
 * place. onDestroy hands the object to the listener.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.vk.api.VKUsers
import app.settings.BaseFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.SelectUserActivity
import com.alsarex.kontakt.adapter.MixedItemAdapter
import com.alsarex.kontakt.adapter.PrivacyUsersAdapter
import com.alsarex.kontakt.model.PrivacySetting
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.alsarex.kontakt.utils.NpaLinearLayoutManager
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import app.kontakt.extensions.getToolbarColor
import com.alsarex.kontakt.storage.PrivacyRepository as PrivacySettingsManager
import app.ui.CheckItemView
import app.ui.SettingsDividerView
import java.lang.ref.WeakReference

class PrivacyLocalSettingsFragment : BaseFragment() {
    /**
     * Held weakly, so the fragment does not keep the listener alive. If it has been collected,
     * onDestroy reports nothing.
     */
    private var listener: WeakReference<OnSettingChangedListener>? = null
    internal lateinit var mToolbar: Toolbar
    internal lateinit var mSettingsRecyclerView: RecyclerView
    internal lateinit var mUsersRecyclerView: RecyclerView

    /**
     * Rows are added in the same order as their tags, so a row's tag is its index here.
     */
    private val optionViews = arrayListOf<CheckItemView>()
    private lateinit var mAdapter: MixedItemAdapter
    private lateinit var mUsersAdapter: PrivacyUsersAdapter
    private lateinit var privacySetting: PrivacySetting
    /**
     * Stays -1 until onCreateView reads the fragment arguments, which must happen before
     * setupSettingsList indexes the repository with it.
     */
    private var mPrivacyIndex = -1
    /**
     * Kept apart from the adapter's list so the users can be put back after a category change
     * clears that list.
     */
    private val selectedUsers = arrayListOf<User>()

    /**
     * The view tag is the row index. For "binary" settings, row 0 means no and row 1 means yes.
     * (position + 1) % 2 selects the other row, so 0 gives 1 and 1 gives 0, and the value becomes
     * ["true"] only when yes is tapped.
     */
    private val onOptionClickListener = View.OnClickListener { view ->
        val position = view.tag as Int

        if (privacySetting.type == "binary") {
            optionViews[position].setChecked(true)
            optionViews[(position + 1) % 2].setChecked(false)

            privacySetting.value = listOf((position == 1).toString())
        }

        // Looked up by the same index as the tapped row, and null when the setting has no category
        // list.
        val category = privacySetting.supportedCategories?.get(position)

        // Tapping the category that is already selected changes nothing further.
        if (privacySetting.category != category) {
            privacySetting.category = category
            // Users are marked as allowed only for the "some" category. Any other category marks
            // them as not allowed.
            privacySetting.allowed = category == "some"
            mUsersAdapter.setAllowed(category == "some")

            optionViews.forEachIndexed { index, optionView ->
                val isChecked = index == position
                optionView.setChecked(isChecked)
            }
            mAdapter.notifyDataSetChanged()

            // The shown users are cleared first, then refilled from selectedUsers only when the
            // new category permits picking users.
            mUsersAdapter.getUsers().clear()

            updateUsersVisibility()
            if (category !in PrivacySetting.NON_FRIEND_SELECTABLE_CATEGORIES) {
                mUsersAdapter.getUsers().addAll(selectedUsers)
            }
            mUsersAdapter.notifyDataSetChanged()
        }
    }

    private fun addNewUsers(users: List<User>) = users.forEach { newUser ->
        if (mUsersAdapter.getUsers().all { it.id != newUser.id }) {
            mUsersAdapter.getUsers().add(newUser)
            selectedUsers.add(newUser)
        }
    }

    private fun onUsersSelected(users: List<User>?) {
        if (users != null) {
            val userIds = toIdStrings(users)
            // distinct keeps each id once: a value of ["5"] plus picked ["5","7"] gives ["5","7"].
            privacySetting.value = (privacySetting.value + userIds).distinct()

            addNewUsers(users)

            mUsersAdapter.notifyDataSetChanged()
        }
    }

    private fun toIdStrings(users: List<User>) = users.map { it.id.toString() }

    private fun setupSettingsList() {
        mAdapter = MixedItemAdapter(Glide.with(this))
        mSettingsRecyclerView.adapter = mAdapter
        // Needs the fragment to be attached, or the !! throws.
        mSettingsRecyclerView.layoutManager = NpaLinearLayoutManager(context!!)
        mSettingsRecyclerView.isNestedScrollingEnabled = false

        privacySetting = PrivacySettingsManager.privacy[mPrivacyIndex]

        val items = arrayListOf<View>()
        mAdapter.items.clear()

        // Builds the no row (tag 0), a divider, then the yes row (tag 1). Both checked states come
        // from value[0], so value must not be empty. "true", in any case, checks yes, and any
        // other string checks no.
        fun setupAllFriendsUsersQuestion(context: Context, onClickListener: View.OnClickListener) {
            lateinit var noOptionView: CheckItemView
            lateinit var yesOptionView: CheckItemView

            CheckItemView(context).let {
                optionViews.add(it)
                noOptionView = it
            }

            noOptionView.tag = 0
            val isNoChecked = privacySetting.value[0].toBoolean().not()
            // The closed_profile key shows public/private labels in place of no/yes.
            val noOptionText = if (privacySetting.key == "closed_profile") {
                getString(R.string.public_profile)
            } else {
                getString(R.string.no)
            }
            val yesOptionText = if (privacySetting.key == "closed_profile") {
                getString(R.string.private_profile)
            } else {
                getString(R.string.yes)
            }
            noOptionView.bind(
                noOptionText,
                isNoChecked,
                WeakReference(onClickListener)
            )

            items.add(noOptionView)
            items.add(SettingsDividerView(context))

            CheckItemView(context).let {
                optionViews.add(it)
                yesOptionView = it
            }

            yesOptionView.tag = 1

            val isYesChecked = privacySetting.value[0].toBoolean()
            yesOptionView.bind(
                yesOptionText,
                isYesChecked,
                WeakReference(onClickListener)
            )

            items.add(yesOptionView)
        }

        fun setupCheckItems(context: Context, onClickListener: View.OnClickListener) {
            // Every non-binary setting must carry a category list, or the !! throws here.
            val supportedCategories =
                privacySetting.supportedCategories!!

            supportedCategories.forEachIndexed { index, supportedCategory ->
                CheckItemView(context).let {
                    optionViews.add(it)

                    it.tag = index

                    // Without a category the last supported one is treated as selected
                    val checked = if (privacySetting.category == null) {
                        index == supportedCategories.lastIndex
                    } else {
                        supportedCategory == privacySetting.category
                    }
                    val text = PrivacySettingsManager.getCategoryTitle(supportedCategory)

                    it.bind(
                        text,
                        checked,
                        WeakReference(onClickListener)
                    )

                    items.add(it)
                    // Dividers go only between rows, never after the last one.
                    if (index != supportedCategories.lastIndex) {
                        items.add(SettingsDividerView(context))
                    }
                }
            }
        }

        // With no context, no rows are built, but the header and an empty card are still added
        // below.
        context?.let {
            when (privacySetting.type) {
                "binary" -> {
                    setupAllFriendsUsersQuestion(it, onOptionClickListener)
                }
                else -> {
                    setupCheckItems(it, onOptionClickListener)
                }
            }
        }
        // One header with the setting's title, then a single card that holds every row and divider
        // built above.
        mAdapter.items.add(MixedItemAdapter.HeaderItem(privacySetting.title))
        mAdapter.items.add(MixedItemAdapter.CardItem(items))
        mSettingsRecyclerView.adapter?.notifyDataSetChanged()
    }

    private fun initUsersView() {
        mUsersAdapter = PrivacyUsersAdapter(Glide.with(this))
        // Tapping a listed user removes it from the setting.
        mUsersAdapter.setUserSelectionListener(object : UsersView.MoreClickListener() {
            override fun onUserClick(view: View, user: User) {
                removeUser(user)
            }
        })
        mUsersAdapter.setSelectFriendsListener(object : PrivacyUsersAdapter.OnSelectFriendsListener {
            override fun onClick(v: View) {
                // Current ids are passed so the picker opens with them already chosen. The picked
                // users come back through onActivityResult.
                val intent = Intent(activity, SelectUserActivity::class.java).apply {
                    putExtra("SelectUserActivity.group", true)
                    putExtra("SelectUserActivity.show_search", false)
                    putIntegerArrayListExtra(
                        "SelectUserActivity.preselected_users",
                        ArrayList(getSelectedUserIds())
                    )
                }
                startActivityForResult(intent, ACTION_ADD_USERS)
            }
        })

        mUsersRecyclerView.adapter = mUsersAdapter
        // Vertical scrolling is turned off for the users list.
        mUsersRecyclerView.layoutManager = object : NpaLinearLayoutManager(context!!) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }

        // The load is asynchronous, so visibility is set right away and the users appear later in
        // the success callback.
        loadSelectedUsers()
        updateUsersVisibility()
    }

    private fun loadSelectedUsers() {
        val selectedUserIds = getSelectedUserIds()
        // Skips the request when there are no ids to look up.
        if (selectedUserIds.isEmpty()) return
        VKUsers.getByIdsAsync(selectedUserIds, callback = object : VKApiCallback<List<User>> {
            override fun success(result: List<User>) {
                // Adds to both lists without checking for duplicate ids.
                selectedUsers.addAll(result)
                mUsersAdapter.getUsers().addAll(result)
                mUsersAdapter.notifyDataSetChanged()
            }

            override fun fail(error: VKApiExecutionException) {
                Log.e("PrivacyLocalStFragment", error.errorMsg ?: "")
            }
        })
    }

    private fun getSelectedUserIds(): List<Int> {
        // A binary value holds a boolean string, not ids, so it yields no ids. Every other value
        // must parse as Int, or toInt throws.
        return if (privacySetting.value.isEmpty() || privacySetting.type == "binary") {
            listOf()
        } else {
            privacySetting.value.map { it.toInt() }
        }
    }

    private fun removeUser(user: User) {
        // selectedUsers is matched by User equality, while the adapter list below is matched by
        // id.
        selectedUsers.remove(user)
        val newPrivacyValue = privacySetting.value.toMutableList()
        // The user's id is removed from the setting's value, and the user from the adapter list
        // at its own index, so the two lists may differ in order.
        mUsersAdapter.getUsers().forEachIndexed { index, item ->
            if (item is User && item.id == user.id) {
                newPrivacyValue.remove(user.id.toString())
                privacySetting.value = newPrivacyValue

                mUsersAdapter.getUsers().removeAt(index)

                mUsersAdapter.notifyDataSetChanged()
                // Returning right after the first match also avoids changing the list further
                // while it is being iterated.
                return
            }
        }
    }

    private fun updateUsersVisibility() {
        // The list shows only when the category, key and type are each outside their
        // non-selectable sets.
        val showList = privacySetting.category !in PrivacySetting.NON_FRIEND_SELECTABLE_CATEGORIES &&
                privacySetting.key !in PrivacySetting.NON_FRIEND_SELECTABLE_KEYS &&
                privacySetting.type !in PrivacySetting.NON_FRIEND_SELECTABLE_TYPES
        if (showList) {
            // The allowed flag is refreshed only while the list is shown.
            privacySetting.allowed = privacySetting.category == "some"
            mUsersAdapter.setAllowed(privacySetting.category == "some")
        }
        mUsersRecyclerView.setVisibility(if (showList) View.VISIBLE else View.GONE)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupSettingsList()
        initUsersView()
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Gives the settings adapter a fresh Glide request manager bound to this fragment.
        mAdapter.glide = Glide.with(this)
    }

    fun setListener(listener: WeakReference<OnSettingChangedListener>?) {
        this.listener = listener
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            ACTION_ADD_USERS -> {
                if (resultCode == Activity.RESULT_OK) {
                    data?.let {
                        // A missing extra gives null, which onUsersSelected ignores.
                        val users: VKList<User>? = it.getParcelableExtra("SelectUserActivity.users_group")

                        onUsersSelected(users)
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.fragment_privacy_local_settings,
            container,
            false
        ).apply {
            mToolbar = findViewById(R.id.toolbar)
            mSettingsRecyclerView = findViewById(R.id.settings)
            mUsersRecyclerView = findViewById(R.id.users)

            // Missing arguments leave the index at -1.
            mPrivacyIndex = arguments?.getInt(PRIVACY_SETTING_INDEX) ?: -1

            (activity as AppCompatActivity).let {
                it.setSupportActionBar(mToolbar)
                it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                it.supportActionBar?.setDisplayShowHomeEnabled(true)

                it.supportActionBar?.setTitle(it.getString(R.string.settings_privacy))
            }
            this@PrivacyLocalSettingsFragment.context?.let { context ->
                context.getToolbarColor().let {
                    mToolbar.setBackgroundColor(it)
                }
            }
        }
    }

    override fun onDestroy() {
        // The listener is notified before super.onDestroy. privacySetting is lateinit, so it must
        // have been set by setupSettingsList before this runs.
        listener?.get()?.onSettingChanged(privacySetting)

        super.onDestroy()
    }

    interface OnSettingChangedListener {
        fun onSettingChanged(setting: PrivacySetting)
    }

    companion object {
        private const val PRIVACY_SETTING_INDEX = "index"

        /**
         * Request code for SelectUserActivity, matched again in onActivityResult.
         */
        private const val ACTION_ADD_USERS = 101
    }
}
