/*
 * Shows one VK user's full profile as a sticky-header list in a RecyclerView. The user comes from
 * the fragment arguments or, failing that, from APIManager.getCurrentUser(). loadProfile fetches
 * the full record by id and then calls refreshProfileViews. That method binds the toolbar, clears
 * the adapter items and requests the relatives that have ids. RelativesLoadCallback then appends
 * the sections in a fixed order (main info, relatives, contacts, universities, schools, life
 * views, hobbies) and calls stopLoading. The shared state is the user field and the InfoAdapter
 * item list, which each fill method appends to in turn.
 */
package com.alsarex.kontakt.fragment

import android.content.Context
import android.os.Bundle
import android.text.TextUtils.isEmpty
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ProfileEditActivity
import com.alsarex.kontakt.adapter.InfoAdapter
import com.alsarex.kontakt.adapter.InfoAdapter.FieldValue
import com.alsarex.kontakt.adapter.InfoAdapter.Header
import com.alsarex.kontakt.adapter.InfoAdapter.SubField
import api.APIManager
import app.vk.api.VKUsers as UsersApi
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.type
import com.alsarex.kontakt.model.typeStr
import app.kontakt.extensions.startFragmentActivityWithParcelables
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.ToolbarUserView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiUserFull
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager

/**
 * Extends CommonScrollableFragment, which supplies the layout manager, adapter, refresh layout and
 * loading indicator used below.
 */
class DetailedFragment : CommonScrollableFragment<Any>() {

    /**
     * Bound by ButterKnife in onCreateView and passed to ThemeUtils.setupAppBar along with the
     * toolbar.
     */
    @BindView(R.id.app_bar)
    lateinit var mAppBarLayout: AppBarLayout
    /**
     * Used as the support action bar and as the view that displays the user's name and photo
     * through bindUser.
     */
    @BindView(R.id.toolbar)
    lateinit var mToolbar: ToolbarUserView

    /**
     * The profile being shown. It is set from the arguments or the current user, then replaced by
     * each successful fetch. Every fill method reads it, so it must be final before
     * RelativesLoadCallback runs.
     */
    private var user: User? = null
    
    override fun getLayoutRes(): Int =
        R.layout.fragment_detailed_info

    /**
     * Inflates through the superclass, binds the views and sets up the toolbar. The !! means the
     * superclass must return a view here.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)!!

        ButterKnife.bind(this, v)
        
        // Up navigation is enabled only when the host is an AppCompatActivity; any other host
        // keeps its own action bar.
        if(getActivity() is AppCompatActivity) {
            val activity: AppCompatActivity? = (getActivity() as AppCompatActivity)
            activity?.setSupportActionBar(mToolbar)
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity?.supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        val context = getContext()
        if(context != null)
            ThemeUtils.setupAppBar(context, mAppBarLayout, mToolbar)

        return v
    }

    /**
     * Works out which user to show, attaches the adapter and layout manager, then starts the first
     * load. The adapter must be set before loadProfile, because the fill methods look it up
     * through getAdapter().
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val arguments = getArguments()
        if(arguments != null) {
            // Arguments without this key, or no arguments at all, fall through to the current user
            // below.
            if(arguments.containsKey("com.alsarex.kontakt.activity.UserActivity.user")) {
                user = arguments.getParcelable("com.alsarex.kontakt.activity.UserActivity.user")
            }
        }

        if(user == null)
            user = APIManager.getCurrentUser()


        val context = getActivity()
        // The sticky layout manager is typed to InfoAdapter, so the adapter set next must be an
        // InfoAdapter for headers to stick.
        setLayoutManager(StickyHeadersLinearLayoutManager<InfoAdapter>(context))

        setAdapter(InfoAdapter(Glide.with(this)))

        getRecyclerView()?.adapter = getAdapter()
        getRecyclerView()?.layoutManager = getLayoutManager() as StickyHeadersLinearLayoutManager<*>

        // Pull-to-refresh reruns the same full fetch and rebuild as the first load.
        refreshLayout.setOnRefreshListener { loadProfile() }

        loadProfile()
    }

    /**
     * Returns true for every item, including ones passed to the superclass, so the result of the
     * superclass call is discarded.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Hands the current user to the edit screen under its own key. This may pass null if
            // no user was resolved.
            R.id.action_edit -> startFragmentActivityWithParcelables(ProfileEditActivity::class.java,
                    mapOf("com.alsarex.kontakt.adapter.user" to user))
            android.R.id.home -> getActivity()?.finish()
            else -> super.onOptionsItemSelected(item)
        }
        return true
    }

    /**
     * The edit action is only offered for the signed-in user's own profile. Before the first fetch
     * it depends on whatever user came from the arguments.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (user?.isMe() == true) {
            inflater.inflate(R.menu.detailed_info_menu, menu)
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Gives the adapter a Glide request manager bound to this fragment again. This is skipped if
     * the adapter is not an InfoAdapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val adapter = getAdapter() as? InfoAdapter
        adapter?.glide = Glide.with(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected would not be called for
        // this fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Paging is not used here: any page request reloads and rebuilds the whole profile, whatever
     * the offset.
     */
    override fun loadPageData(offset: String?, callback: VKApiCallback<in String>) {
        loadProfile()
    }

    /**
     * Applies the app bar theme again each time the fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        val context = getContext()
        if(context != null)
            ThemeUtils.setupAppBar(context, mAppBarLayout, mToolbar)
    }

    /**
     * Starts the loading indicator, then fetches the full user by id with the field list below.
     * When user is null, no request is made.
     */
    fun loadProfile() {
        startLoading()
        user?.let {

            // Each field named here must be requested for the matching fill method to find data. A
            // field left out here comes back empty and its row is skipped.
            val fields = "sex,bdate,home_town,city,country,photo_100,photo_200,photo_200_orig,photo_max,photo_max_orig," +
                    "photo_id,online,relation,last_seen,is_favorite,can_write_private_message,common_count,universities," +
                    "status,counters,screen_name,friend_status," +
                    "connections,interests,music,movies,tv,books,games,about,quotes,activities,personal," +
                    "relatives,schools,contacts,education,occupation,site,blacklisted_by_me,is_hidden_from_feed"

            // On success the fetched user replaces the field before the views are rebuilt, so
            // every section reads fresh data. On failure the old data and views stay as they were
            // and only the indicator stops.
            UsersApi.getByIdAsync(it.id, fields, object: VKApiCallback<User> {
                override fun success(result: User) {
                    if(result != null)
                        user = result
                    // Views are refreshed only while getContext() is non-null.
                    if(getContext() != null) {
                        // stopLoading is not called here; it comes from RelativesLoadCallback
                        // after the relatives request completes.
                        refreshProfileViews()
                    }
                }

                override fun fail(exception: VKApiExecutionException) {
                    Log.e("DetailedFragment", exception.message)
                    stopLoading()
                }

            })
        }
    }

    /**
     * Rebuilds the whole list from user and runs only while the host is an AppCompatActivity. It
     * clears the adapter items and then gathers the relatives for a second request, so every
     * section is added again inside RelativesLoadCallback. Nothing is appended here.
     */
    fun refreshProfileViews() {
        if (getActivity() is AppCompatActivity) {
            val activity: AppCompatActivity? = (getActivity() as AppCompatActivity)
            activity?.setSupportActionBar(mToolbar)
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity?.supportActionBar?.setDisplayShowHomeEnabled(true)


            mToolbar.bindUser(getActivity(), user, Glide.with(this))


            (getAdapter() as? InfoAdapter)?.items?.clear()


            // relatives collects every entry but is not read afterwards. ids and idsRelatives hold
            // the entries with a positive id, to be resolved to full users. namesRelatives holds
            // the entries that have only a non-empty name.
            val relatives = arrayListOf<VKApiUserFull.Relative>()
            val ids = arrayListOf<Int>()
            val idsRelatives = arrayListOf<VKApiUserFull.Relative>()
            val namesRelatives = arrayListOf<VKApiUserFull.Relative>()
            // The relation partner is treated as a relative here, so it is resolved in the same
            // ids request. fillRelatives later picks it out and shows it under its own header.
            user?.relationPartner?.let {
                relatives.add(it)
                // An entry with id 0 or below and an empty name is dropped and never shown.
                if (it.id > 0) {
                    ids.add(it.id)
                    idsRelatives.add(it)
                } else if (!isEmpty(it.name))
                    namesRelatives.add(it)
            }

            user?.relatives?.let {
                for (relative in it) {
                    relatives.add(relative)
                    if (relative.id > 0) {
                        ids.add(relative.id)
                        idsRelatives.add(relative)
                    } else if (!isEmpty(relative.name))
                        namesRelatives.add(relative)
                }
            }


            // The whole rest of the rebuild happens in this callback, whether the request succeeds
            // or fails.
            UsersApi.getByIdsAsync(ids, callback = RelativesLoadCallback(idsRelatives, namesRelatives, this))

        }
    }

    /**
     * Completes a profile rebuild after the relatives request. It holds the split relative lists
     * and a strong reference to the fragment. Both paths append the same sections in the same
     * order, so the display order is set here.
     */
    class RelativesLoadCallback(val withId: ArrayList<VKApiUserFull.Relative>,
                                val byName: ArrayList<VKApiUserFull.Relative>,
                                val fragment: DetailedFragment) : VKApiCallback<List<User>> {
        /**
         * result holds the users found for the requested ids. fillRelatives matches them back to
         * each Relative by id.
         */
        override fun success(result: List<User>) {

            // Sections are filled only while getContext() is non-null. stopLoading below runs in either
            // case.
            if (fragment.getContext() != null) {
                fragment.fillMainInfo()

                // The relatives come right after the main info, before the first header of the
                // other sections, so their order in the list is fixed by this call order.
                fragment.fillRelatives(withId, byName, result)
                fragment.fillContacts()
                fragment.fillUniversities()
                fragment.fillSchools()
                fragment.fillLifeViews()

                fragment.user?.let { fragment.fillHobbies(it) }
            }

            fragment.stopLoading()
        }

        /**
         * On failure, null is passed for the users, and fillRelatives then shows the entries with
         * ids by name only.
         */
        override fun fail(exception: VKApiExecutionException) {
            if (fragment.getContext() != null) {
                fragment.fillMainInfo()

                fragment.fillRelatives(withId, byName, null)
                fragment.fillContacts()
                fragment.fillUniversities()
                fragment.fillSchools()
                fragment.fillLifeViews()

                fragment.user?.let { fragment.fillHobbies(it) }
            }

            fragment.stopLoading()
        }
    }

    /**
     * Appends rows for status, birthday with age, home town, VK id, screen name, languages and
     * relation. These rows get no header, so they are the first rows of the rebuilt list.
     */
    private fun fillMainInfo() {
        val context = getContext() ?: return

        val items = arrayListOf<Any>()

        user?.run {
            if(!isEmpty(this.status))
                items.add(FieldValue(context.getString(R.string.status), this.status))
            // The birthday row needs both a non-empty bdate and a positive age, so a date without
            // a year (age 0) is left out.
            if(!isEmpty(this.bdate)) {
                val age = this.age
                if(age > 0) {
                    val bdate = this.getBirthday(context)
                    if (!isEmpty(bdate)) {
                        // For example, age 25 gives "<birthday> (25 <form>)", where the form is
                        // chosen from number_years by ThemeUtils.pluralForm for 25.
                        val source = "$bdate (${age} ${ThemeUtils.pluralForm(age, context.resources.getStringArray(R.array.number_years))})"
                        items.add(FieldValue(context.getString(R.string.profile_bdate), source))
                    }
                }
            }
            if(!isEmpty(this.home_town))
                items.add(FieldValue(context.getString(R.string.profile_home_town), this.home_town))

            if (this.id != 0)
                items.add(FieldValue(context.getString(R.string.profile_vk_id), this.id.toString()))
            if (!isEmpty(this.screen_name))
                items.add(FieldValue(context.getString(R.string.profile_screen_name), this.screen_name))

            // Languages are joined with ", "; a null list gives null, and isEmpty then skips the
            // row.
            val language = this.langs?.joinToString(", ") as? String
            if(!isEmpty(language))
                items.add(FieldValue(context.getString(R.string.languages), language!!))

            val relation = this.relation(context)
            if(!isEmpty(relation))
                items.add(FieldValue(context.getString(R.string.profile_relation), this.relation(context)))
        }

        if (items.size > 0)
            (getAdapter() as? InfoAdapter)?.items?.addAll(items)
    }

    /**
     * Sorts the relatives into partner, children, siblings, parents, grandparents, grandchildren
     * and others. Resolved users go under a Header, and name-only entries go in one comma-joined
     * FieldValue per kind. users is null when the relatives request failed.
     */
    private fun fillRelatives(withId: ArrayList<VKApiUserFull.Relative>,
                              byName: ArrayList<VKApiUserFull.Relative>,
                              users: List<User>?) {

        val context = getContext() ?: return

        val others = arrayListOf<User>()
        val othersNames = arrayListOf<String>()
        val childs = arrayListOf<User>()
        val siblings = arrayListOf<User>()
        val parents = arrayListOf<User>()
        val grandparents = arrayListOf<User>()
        val grandchilds = arrayListOf<User>()
        val childNames = arrayListOf<String>()
        val siblingNames = arrayListOf<String>()
        val parentNames = arrayListOf<String>()
        val grandparentNames = arrayListOf<String>()
        val grandchildNames = arrayListOf<String>()
        var relationPartnerUser: User? = null

        user?.let { it ->
            val relationPartner = it.relationPartner
            // The partner is looked up only when the relation text is non-empty, the partner has a
            // positive id and the request returned users.
            if (!isEmpty(it.relation(context))
                    && relationPartner != null && relationPartner.id > 0 && users != null)
                relationPartnerUser = ThemeUtils.findUserById(users, relationPartner.id)

            byName.forEach {
                when {
                    // Any type string not listed here, including null, falls into othersNames.
                    it.type == "child" -> childNames.add(it.name)
                    it.type == "sibling" -> siblingNames.add(it.name)
                    it.type == "parent" -> parentNames.add(it.name)
                    it.type == "grandparent" -> grandparentNames.add(it.name)
                    it.type == "grandchild" -> grandchildNames.add(it.name)
                    else -> othersNames.add(it.name)
                }
            }

            // Relatives whose id was not found in users are dropped without any row.
            if (users != null) {
                withId.forEach {
                    // the relation partner is shown separately
                    if (relationPartnerUser == null || it.id != relationPartnerUser?.id) {
                        val relative = ThemeUtils.findUserById(users, it.id)
                        if (relative != null) {
                            when {
                                it.type == "child" -> childs.add(relative)
                                it.type == "sibling" -> siblings.add(relative)
                                it.type == "parent" -> parents.add(relative)
                                it.type == "grandparent" -> grandparents.add(relative)
                                it.type == "grandchild" -> grandchilds.add(relative)
                                else -> others.add(relative)
                            }
                        }
                    }
                }
            } else {
                // When the request failed, entries with ids lose their kind and appear only by
                // name under the generic relatives row. This can include the partner.
                withId.forEach { if (!isEmpty(it.name)) othersNames.add(it.name) }
            }
        }
        // The partner row is shown under a header whose text comes from getRelationForPartner. An
        // empty text hides both the header and the partner.
        if (relationPartnerUser != null) {
            val currentUser = user
            if (currentUser != null) {
                if (!isEmpty(currentUser.getRelationForPartner(context))) {
                    (getAdapter() as? InfoAdapter)?.items?.add(Header(currentUser.getRelationForPartner(context)))
                    (getAdapter() as? InfoAdapter)?.items?.add(relationPartnerUser)
                }
            }
        }
        // For each kind, the header with the user rows comes first and the name-only row second.
        // For example, two resolved children and byName children "A" and "B" give Header, two
        // users, then FieldValue(childs, "A, B").
        if (childs.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.add(Header(context.getString(R.string.childs)))
            (getAdapter() as? InfoAdapter)?.items?.addAll(childs)
        }
        if (childNames.size > 0)
            (getAdapter() as? InfoAdapter)?.items?.add(FieldValue(context.getString(R.string.childs), childNames.joinToString(", ")))
        if (siblings.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.add(Header(context.getString(R.string.siblings)))
            (getAdapter() as? InfoAdapter)?.items?.addAll(siblings)
        }
        if (siblingNames.size > 0)
            (getAdapter() as? InfoAdapter)?.items?.add(FieldValue(context.getString(R.string.siblings), siblingNames.joinToString(", ")))
        if (parents.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.add(Header(context.getString(R.string.parents)))
            (getAdapter() as? InfoAdapter)?.items?.addAll(parents)
        }
        if (parentNames.size > 0)
            (getAdapter() as? InfoAdapter)?.items?.add(FieldValue(context.getString(R.string.parents), parentNames.joinToString(", ")))

        if (grandparents.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.add(Header(context.getString(R.string.grandparents)))
            (getAdapter() as? InfoAdapter)?.items?.addAll(grandparents)
        }
        if (grandparentNames.size > 0)
            (getAdapter() as? InfoAdapter)?.items?.add(FieldValue(context.getString(R.string.grandparents), grandparentNames.joinToString(", ")))

        if (grandchilds.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.add(Header(context.getString(R.string.grandchilds)))
            (getAdapter() as? InfoAdapter)?.items?.addAll(grandchilds)
        }
        if (grandchildNames.size > 0)
            (getAdapter() as? InfoAdapter)?.items?.add(FieldValue(context.getString(R.string.grandchilds), grandchildNames.joinToString(", ")))

        if (others.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.add(Header(context.getString(R.string.relatives)))
            (getAdapter() as? InfoAdapter)?.items?.addAll(others)
        }
        if (othersNames.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.add(FieldValue(context.getString(R.string.relatives), othersNames.joinToString(", ")))
        }
    }

    /**
     * Adds a personal-info Header followed by one row for each non-empty text field. Nothing is
     * added when all of them are empty.
     */
    private fun fillHobbies(user: User) {
        (getAdapter() as? InfoAdapter)?.run {

            // The rows are collected first so the Header can be added only when at least one row
            // exists.
            val fields = arrayListOf<Any>()

            if (!isEmpty(user.interests))
                fields.add(FieldValue(getString(R.string.profile_interests), user.interests))
            if (!isEmpty(user.music))
                fields.add(FieldValue(getString(R.string.profile_music), user.music))
            if (!isEmpty(user.movies))
                fields.add(FieldValue(getString(R.string.profile_movies), user.movies))
            if (!isEmpty(user.tv))
                fields.add(FieldValue(getString(R.string.profile_tv), user.tv))
            if (!isEmpty(user.books))
                fields.add(FieldValue(getString(R.string.profile_books), user.books))
            if (!isEmpty(user.games))
                fields.add(FieldValue(getString(R.string.profile_games),user.games))
            if (!isEmpty(user.about))
                fields.add(FieldValue(getString(R.string.profile_about),user.about))
            if (!isEmpty(user.quotes))
                fields.add(FieldValue(getString(R.string.profile_quotes),user.quotes))

            if (!fields.isEmpty()) {
                items.add(Header(getString(R.string.profile_personal_info)))
                items.addAll(fields)
            }
        }
    }

    /**
     * Adds the contacts section: country, city, phones, social accounts and site, under one Header
     * that is added only when at least one row exists.
     */
    private fun fillContacts() {
        val context = getContext() ?: return

        val items = arrayListOf<Any>()

        user?.run {
            if(this.country != null)
                if(!isEmpty(this.country.title))
                    items.add(FieldValue(context.getString(R.string.country), this.country.title))
            if(this.city != null)
                if(!isEmpty(this.city.title))
                    items.add(FieldValue(context.getString(R.string.city), this.city.title))
            if (!isEmpty(this.mobile_phone))
                items.add(FieldValue(context.getString(R.string.mobile_phone), this.mobile_phone))
            if (!isEmpty(this.home_phone))
                items.add(FieldValue(context.getString(R.string.home_phone), this.home_phone))
            if (!isEmpty(this.instagram))
                // Only the four social account rows get a click listener. The site row has none.
                items.add(FieldValue(context.getString(R.string.profile_instagram), this.instagram, InstagramClickListener(this, items, context, this@DetailedFragment)))
            if (!isEmpty(this.twitter))
                items.add(FieldValue(context.getString(R.string.profile_twitter), this.twitter, TwitterClickListener(this, items, context, this@DetailedFragment)))
            if (!isEmpty(this.facebook))
                items.add(FieldValue(context.getString(R.string.profile_facebook), this.facebook, FacebookClickListener(this, items, context, this@DetailedFragment)))
            if (!isEmpty(this.skype))
                items.add(FieldValue(context.getString(R.string.profile_skype), this.skype, SkypeClickListener(this, items, context, this@DetailedFragment)))
            if (!isEmpty(this.site))
                items.add(FieldValue(context.getString(R.string.profile_site), this.site))
        }

        if (items.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.run { add(Header(context.getString(R.string.profile_contacts_info))) }
            (getAdapter() as? InfoAdapter)?.items?.addAll(items)
        }
    }

    private class InstagramClickListener(private val user: User,
                                private val list: ArrayList<Any>,
                                context: Context,
                                private val fragment: DetailedFragment) : View.OnClickListener {

        override fun onClick(view: View?) {
            ThemeUtils.openUrl("https://www.instagram.com/${user.instagram}",
                    fragment.getContext())
        }
    }

    /**
     * Builds a twitter.com address from the stored handle and opens it with the fragment's current
     * context.
     */
    private class TwitterClickListener(private val user: User,
                                       private val list: ArrayList<Any>,
                                       context: Context,
                                       private val fragment: DetailedFragment) : View.OnClickListener {

        override fun onClick(view: View?) {
            ThemeUtils.openUrl("http://twitter.com/${user.twitter}",
                    fragment.getContext())
        }
    }

    /**
     * The stored facebook value is used as the id query parameter of profile.php.
     */
    private class FacebookClickListener(private val user: User,
                                        private val list: ArrayList<Any>,
                                        context: Context,
                                        private val fragment: DetailedFragment) : View.OnClickListener {

        override fun onClick(view: View?) {
            ThemeUtils.openUrl("http://facebook.com/profile.php?id=${user.facebook}",
                    fragment.getContext())
        }
    }

    /**
     * Builds a skype: URI with the ?call suffix, e.g. "name" gives skype:name?call, which
     * ThemeUtils.openUrl opens.
     */
    private class SkypeClickListener(private val user: User,
                                        private val list: ArrayList<Any>,
                                        context: Context,
                                        private val fragment: DetailedFragment) : View.OnClickListener {

        override fun onClick(view: View?) {
            ThemeUtils.openUrl("skype:${user.skype}?call",
                    fragment.getContext())
        }
    }

    /**
     * Adds one FieldValue per university with its SubFields for faculty, chair, form of study and
     * status, all under the higher-education Header. This method has no context guard, so it
     * relies on the caller having checked getContext().
     */
    private fun fillUniversities() {

        val items = arrayListOf<Any>()

        user?.run {
            universities.forEach {

                var name = it.name
                // Only a four-digit year is shortened: 2015 gives name + " '15", while 0 or a year
                // of any other length leaves the name as it is.
                if(it.graduation > 0) {
                    val strGraduation = it.graduation.toString()
                    if(strGraduation.length == 4)
                        name += " '${strGraduation.substring(2)}"
                }

                items.add(FieldValue(getString(R.string.profile_university_short), name))

                if(!isEmpty(it.faculty_name))
                        items.add(SubField(getString(R.string.profile_faculty), it.faculty_name))
                if(!isEmpty(it.chair_name))
                        items.add(SubField(getString(R.string.profile_chair), it.chair_name))
                if(!isEmpty(it.education_form))
                        items.add(SubField(getString(R.string.profile_edu_form), it.education_form))
                if(!isEmpty(it.education_status))
                        items.add(SubField(getString(R.string.status), it.education_status))
            }
        }

        if (items.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.run { add(Header(getString(R.string.profile_higher_edu))) }
            (getAdapter() as? InfoAdapter)?.items?.addAll(items)
        }
    }

    /**
     * Turns numeric life-position codes into text by indexing string arrays, and adds the religion
     * and inspired-by texts as they are.
     */
    private fun fillLifeViews() {

        val context = getContext() ?: return

        val items = arrayListOf<Any>()

        user?.run {

            val political = context.resources.getStringArray(R.array.political)
            val lifePoints = context.resources.getStringArray(R.array.life_main_points)
            val peoplePoints = context.resources.getStringArray(R.array.people_main_point)
            val smokingAlcohol = context.resources.getStringArray(R.array.smoking_alcohol)

            // The ranges start at 1, so a code of 0 gives no row. Each array must have at least
            // max+1 entries: 9 for life_main_points, 7 for people_main_point, 6 for
            // smoking_alcohol and 10 for political.
            if(life_main in 1..8)
                items.add(FieldValue(context.getString(R.string.profile_life_main), lifePoints[life_main]))
            if(people_main in 1..6)
                items.add(FieldValue(context.getString(R.string.profile_people_main), peoplePoints[people_main]))
            if(smoking in 1..5)
                items.add(FieldValue(context.getString(R.string.profile_smoking), smokingAlcohol[smoking]))
            if(alcohol in 1..5)
                items.add(FieldValue(context.getString(R.string.profile_alcohol), smokingAlcohol[alcohol]))
            if(this.political in 1..9)
                items.add(FieldValue(context.getString(R.string.profile_political), political[this.political]))
            if(!isEmpty(this.religion))
                items.add(FieldValue(context.getString(R.string.profile_religion), this.religion))
            if(!isEmpty(this.inspired_by))
                items.add(FieldValue(context.getString(R.string.profile_inspired_by), this.inspired_by))
        }

        if (items.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.run { add(Header(context.getString(R.string.profile_life_point))) }
            (getAdapter() as? InfoAdapter)?.items?.addAll(items)
        }
    }

    /**
     * Adds one FieldValue per school under the education Header. The label is the school type and
     * the value joins the city, the name with its short year, and the period.
     */
    private fun fillSchools() {

        val items = arrayListOf<Any>()

        user?.run {
            this.schools.forEach {

                var name = it.name
                if(it.year_graduated > 0) {
                    val strGraduatedYear = it.year_graduated.toString()
                    if(strGraduatedYear.length == 4)
                        name += " '${strGraduatedYear.substring(2)}"
                }

                // Builds the period from the years that are set: 2001 and 2011 give "2001 - 2011",
                // only 2001 gives "2001", and neither gives "", which leaves out the ", period"
                // suffix.
                var period = ""
                if(it.year_from > 0)
                    period += it.year_from.toString()
                if(it.year_from > 0 && it.year_to > 0)
                    period += " - "
                if(it.year_to > 0)
                    period += it.year_to.toString()

                var city: String = ""

                // The user's own city prefixes the school only when its city_id matches, with a
                // comma and no space. For example, "X" with school "S" gives "X,S".
                if(this.city != null)
                    if(!isEmpty(this.city.title) && it.city_id == this.city.id)
                        city += this.city.title + ","

                // The label is typeStr when it is non-empty. Otherwise a type from 1 to 13 indexes
                // the schools array, and any other type, or a missing array, gives the generic
                // school label.
                items.add(FieldValue(if(!isEmpty(it.typeStr)) it.typeStr else {
                    if(it.type > 0)
                        when(it.type) {
                            in 0..13 -> getContext()?.resources?.getStringArray(R.array.schools)?.get(it.type)
                                    ?: getString(R.string.profile_school)
                            else -> getString(R.string.profile_school)
                        }
                    else
                        getString(R.string.profile_school)
                }, city + name + if(period.isNotEmpty()) ", $period" else ""))
            }
        }

        if (items.size > 0) {
            (getAdapter() as? InfoAdapter)?.items?.run { add(Header(getString(R.string.profile_education))) }
            (getAdapter() as? InfoAdapter)?.items?.addAll(items)
        }
    }


    companion object {

    }

}
