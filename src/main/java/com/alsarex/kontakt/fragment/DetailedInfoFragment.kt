/*
 * Shows a full profile for one user as a sticky-header list of mixed rows. onViewCreated picks the
 * user from the arguments, or else the current user, then installs the adapter and calls loadUser.
 * loadUser fetches the user with an explicit field list and, once the fragment is attached, calls
 * bindUser. bindUser clears the list, splits the partner and relatives into those with ids and
 * those with only names, and fetches the users behind the ids. After that request succeeds or
 * fails, the add* methods append their sections in a fixed order, all reading the shared user
 * field. Pull-to-refresh and requestPage both restart this chain through loadUser.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.adapter.StickyHeaderAdapter
import app.kontakt.extensions.applyAppBarColor
import com.alsarex.kontakt.navigation.ThemeUtils.findUserById
import app.kontakt.extensions.goBackOrFinish
import app.kontakt.extensions.openUrl
import com.alsarex.kontakt.navigation.ThemeUtils.pluralize
import app.kontakt.extensions.startFragmentActivityWithParcelables
import app.settings.RefreshListFragment
import app.vk.api.VKUsers
import api.APIManager
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ProfileEditActivity
import com.alsarex.kontakt.adapter.GlideRecyclerAdapter
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.type
import com.alsarex.kontakt.model.typeStr
import com.alsarex.kontakt.ui.view.ToolbarUserView
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiUserFull
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager

/**
 * The list holds mixed item types: HeaderInfo, LinkInfo, FieldValueInfo and User rows. That is why
 * the base class is parameterised with Any.
 */
class DetailedInfoFragment : RefreshListFragment<Any>() {

    /**
     * Assigned in onCreateView. onResume and bindUser read it, so neither may run before the view
     * exists.
     */
    private lateinit var appBarLayout: AppBarLayout
    /**
     * Also assigned in onCreateView. bindUser makes it the support action bar and binds the user's
     * header into it.
     */
    private lateinit var toolbar: ToolbarUserView
    /**
     * Starts as the argument user or the current user. loadUser replaces it with the fully loaded
     * copy, and every add* method reads it.
     */
    private var user: User? = null

    companion object

    /**
     * Builds the contacts section from location, phones, social handles and site. Each row appears
     * only when its value is non-empty. The method returns without adding anything when the
     * fragment has no context.
     */
    private fun addContacts() {
        val context = context ?: return

        // Becomes null when the adapter is not a GlideRecyclerAdapter. Every later add then does
        // nothing because of the safe calls.
        val adapter = adapter as? GlideRecyclerAdapter

        val contacts = arrayListOf<GlideRecyclerAdapter.LinkInfo>()

        // A local copy of the mutable property, so the null check smart-casts for the rest of the
        // method.
        val user = user

        if (user != null) {

            if (user.country != null) {

                val country = user.country

                if (!TextUtils.isEmpty(country?.title)) {
                    contacts.add(
                        GlideRecyclerAdapter.LinkInfo(
                            context.getString(R.string.country),
                            country.title
                        )
                    )
                }

            }

            if (user.city != null) {

                val city = user.city

                if (!TextUtils.isEmpty(city?.title)) {
                    contacts.add(
                        GlideRecyclerAdapter.LinkInfo(
                            context.getString(R.string.city),
                            city.title
                        )
                    )
                }

            }

            if (!TextUtils.isEmpty(user.mobile_phone)) {
                contacts.add(
                    GlideRecyclerAdapter.LinkInfo(
                        context.getString(R.string.mobile_phone),
                        user.mobile_phone
                    )
                )
            }

            if (!user.home_phone.isNullOrEmpty()) {
                contacts.add(
                    GlideRecyclerAdapter.LinkInfo(
                        context.getString(R.string.home_phone),
                        user.home_phone
                    )
                )
            }

            if (!user.instagram.isNullOrEmpty()) {

                // The click builds the profile address from the stored handle. It then opens it
                // with openUrl, using whatever context the fragment has at click time rather than
                // the context captured above.
                val listener =
                    View.OnClickListener { view ->
                        (
                            "https://www.instagram.com/" + user.instagram
                        ).openUrl(this@DetailedInfoFragment.context)
                    }

                contacts.add(
                    GlideRecyclerAdapter.LinkInfo(
                        context.getString(R.string.profile_instagram),
                        user.instagram,
                        listener
                    )
                )

            }

            if (!user.twitter.isNullOrEmpty()) {

                val listener =
                    View.OnClickListener { view -> ("http://twitter.com/" + user.twitter).openUrl(this@DetailedInfoFragment.context) }

                contacts.add(
                    GlideRecyclerAdapter.LinkInfo(
                        context.getString(R.string.profile_twitter),
                        user.twitter,
                        listener
                    )
                )
            }

            if (!user.facebook.isNullOrEmpty()) {

                val listener =
                    View.OnClickListener { view ->
                        (
                            "http://facebook.com/profile.php?id=" + user.facebook
                        ).openUrl(this@DetailedInfoFragment.context)
                    }

                contacts.add(
                    GlideRecyclerAdapter.LinkInfo(
                        context.getString(R.string.profile_facebook),
                        user.facebook,
                        listener
                    )
                )
            }

            if (!user.skype.isNullOrEmpty()) {

                // For example, a handle of abc produces skype:abc?call, which is passed to
                // openUrl.
                val listener =
                    View.OnClickListener { view ->
                        (
                            "skype:" + user.skype + "?call"
                        ).openUrl(this@DetailedInfoFragment.context)
                    }

                contacts.add(
                    GlideRecyclerAdapter.LinkInfo(
                        context.getString(R.string.profile_skype),
                        user.skype,
                        listener
                    )
                )
            }

            if (!TextUtils.isEmpty(user.site)) {
                contacts.add(
                    GlideRecyclerAdapter.LinkInfo(
                        context.getString(R.string.profile_site),
                        user.site
                    )
                )
            }

        }

        // The header is added only with at least one row, so an empty section leaves no header
        // behind.
        if (contacts.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.profile_contacts_info)))
            adapter?.items?.addAll(contacts)
        }
    }

    /**
     * Maps coded personal fields to labels from string arrays by using the code as an array index.
     * Codes outside each accepted range, including 0, are skipped. Free-text religion and
     * inspiration are added when non-empty.
     */
    private fun addWorldview() {
        val context = context ?: return

        val adapter = adapter as? GlideRecyclerAdapter

        val worldView =
            arrayListOf<GlideRecyclerAdapter.LinkInfo>()
        val user = user

        if (user != null) {

            val political = context.resources.getStringArray(R.array.political)
            val life_main_points = context.resources.getStringArray(R.array.life_main_points)
            val people_main_points = context.resources.getStringArray(R.array.people_main_point)
            val smoking_alcohol = context.resources.getStringArray(R.array.smoking_alcohol)

            // For example, life_main 3 shows life_main_points[3]. Index 0 of each array is never
            // read because every range starts at 1.
            if (user.life_main in 1..8)
                worldView.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_life_main), life_main_points[user.life_main]))

            if (user.people_main in 1..6)
                worldView.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_people_main), people_main_points[user.people_main]))

            if (user.smoking in 1..5)
                // Smoking and alcohol share the smoking_alcohol array, so the same code gives the
                // same label for both.
                worldView.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_smoking), smoking_alcohol[user.smoking]))

            if (user.alcohol in 1..5)
                worldView.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_alcohol), smoking_alcohol[user.alcohol]))

            if (user.political in 1..9)
                worldView.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_political), political[user.political]))

            if (!TextUtils.isEmpty(user.religion)) {
                worldView.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_religion), user.religion))
            }

            if (!TextUtils.isEmpty(user.inspired_by)) {
                worldView.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_inspired_by), user.inspired_by))
            }

        }

        if (worldView.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.profile_life_point)))
            adapter?.items?.addAll(worldView)
        }

    }

    /**
     * Adds status, birthday with age, hometown, id, screen name, languages and relation. This
     * section gets no header, and bindUser calls it first so these rows open the list.
     */
    private fun addBasicInfo() {
        val context = context ?: return

        val adapter = adapter as? GlideRecyclerAdapter

        val info = arrayListOf<GlideRecyclerAdapter.LinkInfo>()

        val user = user
        if (user != null) {

            // Status
            if (!TextUtils.isEmpty(user.status)) {
                info.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.status), user.status))
            }

            // Date of birth
            if (!TextUtils.isEmpty(user.bdate)) {
                // The birthday row needs a non-empty bdate, an age above 0 and a non-empty
                // formatted birthday. With age 34 the text is the birthday, then a space, then (34
                // followed by the number_years word chosen by pluralize, then a closing
                // parenthesis.
                val age = user.age

                if (age > 0) {

                    val bDate = user.getBirthday(context)

                    if (!TextUtils.isEmpty(bDate)) {

                        val numberYears = context.resources.getStringArray(R.array.number_years)

                        val text = "$bDate (${age} ${pluralize(
                            age,
                            numberYears
                        )})"
                        info.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_bdate), text))
                    }

                }

            }

            // Hometown
            if (!TextUtils.isEmpty(user.home_town)) {
                info.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_home_town), user.home_town))
            }

            // VKID
            if (user.id != 0) {
                info.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_vk_id), user.id.toString()))
            }

            // ScreenName
            if (!TextUtils.isEmpty(user.screen_name)) {
                info.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.profile_screen_name), user.screen_name))
            }

            // A null langs list gives a null string. TextUtils.isEmpty treats that as empty, so
            // the !! below only runs on a non-null value.
            val strLangs = user.langs?.joinToString(", ")

            if (!TextUtils.isEmpty(strLangs)) {
                info.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.languages), strLangs!!))
            }

            // relation(context) is evaluated twice: once for the check and once for the row text.
            if (!TextUtils.isEmpty(user.relation(context))) {
                info.add(
                    GlideRecyclerAdapter.LinkInfo(
                        context.getString(R.string.profile_relation),
                        user.relation(context)
                    )
                )
            }

        }

        if (info.size > 0) {
            adapter?.items?.addAll(info)
        }

    }

    /**
     * Takes the user as a non-null parameter. It labels rows through the fragment's getString,
     * which needs an attached fragment, and bindUser calls it only after checking the context.
     */
    private fun addInterests(user: User) {
        val adapter = adapter as? GlideRecyclerAdapter

        val interests = arrayListOf<GlideRecyclerAdapter.LinkInfo>()

        if (!user.interests.isNullOrEmpty()) {
            interests.add(GlideRecyclerAdapter.LinkInfo(getString(R.string.profile_interests), user.interests))
        }

        if (!user.music.isNullOrEmpty()) {
            interests.add(GlideRecyclerAdapter.LinkInfo(getString(R.string.profile_music), user.music))
        }

        if (!user.movies.isNullOrEmpty()) {
            interests.add(GlideRecyclerAdapter.LinkInfo(getString(R.string.profile_movies), user.movies))
        }

        if (!user.tv.isNullOrEmpty()) {
            interests.add(GlideRecyclerAdapter.LinkInfo(getString(R.string.profile_tv), user.tv))
        }

        if (!user.books.isNullOrEmpty()) {
            interests.add(GlideRecyclerAdapter.LinkInfo(getString(R.string.profile_books), user.books))
        }

        if (!user.games.isNullOrEmpty()) {
            interests.add(GlideRecyclerAdapter.LinkInfo(getString(R.string.profile_games), user.games))
        }

        if (!user.about.isNullOrEmpty()) {
            interests.add(GlideRecyclerAdapter.LinkInfo(getString(R.string.profile_about), user.about))
        }

        if (!user.quotes.isNullOrEmpty()) {
            interests.add(GlideRecyclerAdapter.LinkInfo(getString(R.string.profile_quotes), user.quotes))
        }

        // The personal-info header is added only when at least one interest row exists.
        if (interests.isNotEmpty()) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(getString(R.string.profile_personal_info)))
            adapter?.items?.addAll(interests)
        }
    }

    /**
     * relativesID are entries with positive ids and relativesName are name-only entries, both
     * built in bindUser. relatives holds the fetched users for the ids, or null when that fetch
     * failed. The output is an optional partner section, then child, sibling, parent, grandparent
     * and grandchild groups, then other relatives.
     */
    private fun addRelatives(
        relativesID: ArrayList<VKApiUserFull.Relative>,
        relativesName: ArrayList<VKApiUserFull.Relative>,
        relatives: List<User>?
    ) {
        val context = context ?: return

        val adapter = adapter as? GlideRecyclerAdapter

        val relUsers = arrayListOf<User>()
        val relName = arrayListOf<String>()

        val childUsers = arrayListOf<User>()
        val siblingUsers = arrayListOf<User>()
        val parentUsers = arrayListOf<User>()
        val grandparentUsers = arrayListOf<User>()
        val grandchildUsers = arrayListOf<User>()

        val childName = arrayListOf<String>()
        val siblingName = arrayListOf<String>()
        val parentName = arrayListOf<String>()
        val grandparentName = arrayListOf<String>()
        val grandchildName = arrayListOf<String>()

        // Holds the partner's fetched User, if found. It is both shown first and excluded from the
        // relative groups below.
        var idPartner: User? = null

        val myUser: User?
        myUser = user
        if (myUser != null) {

            val partner = myUser.relationPartner

            // Elvis binds tighter than the comparison, so this reads partner id-or-0 greater than
            // 0. A partner is only looked up when a relation text exists, its id is positive and
            // the fetch succeeded.
            if (!TextUtils.isEmpty(myUser.relation(context)) && partner?.id ?: 0 > 0 && relatives != null) {
                idPartner = findUserById(relatives, partner?.id ?: 0)
            }

            // Name-only entries are grouped by type string. Any type other than the five known
            // ones, including a name-only partner's, falls into the general relatives list.
            relativesName.forEach {
                when (it.type) {
                    "child" -> childName.add(it.name)
                    "sibling" -> siblingName.add(it.name)
                    "parent" -> parentName.add(it.name)
                    "grandparent" -> grandparentName.add(it.name)
                    "grandchild" -> grandchildName.add(it.name)
                    else -> relName.add(it.name)
                }
            }

            if (relatives != null) {

                relativesID.forEach {

                    // Skips the partner so it does not appear again inside a relatives group.
                    if (idPartner != null && it.id == idPartner.id) return@forEach

                    // Ids that findUserById does not find in the fetched list produce no row.
                    val user = findUserById(relatives, it.id)

                    if (user != null) {
                        when (it.type) {
                            "child" -> childUsers.add(user)
                            "sibling" -> siblingUsers.add(user)
                            "parent" -> parentUsers.add(user)
                            "grandparent" -> grandparentUsers.add(user)
                            "grandchild" -> grandchildUsers.add(user)
                            else -> relUsers.add(user)
                        }
                    }
                }

            } else {

                // When the fetch failed, relatives with ids are shown only by name, all under the
                // general relatives row, whatever their type.
                relativesID.forEach {
                    if (!TextUtils.isEmpty(it.name)) {
                        relName.add(it.name)
                    }
                }

            }

        }

        // The partner section comes first, and its header text is the relation phrased for the
        // partner rather than a fixed label.
        if (idPartner != null && myUser != null && !TextUtils.isEmpty(myUser.getRelationForPartner(context))) {
            val relationStr: String? = myUser.getRelationForPartner(context)
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(relationStr.toString()))
            adapter?.items?.add(idPartner)
        }

        // items
        if (childUsers.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.childs)))
            adapter?.items?.addAll(childUsers)
        }
        if (childName.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.childs), childName.joinToString(", ")))
        }

        if (siblingUsers.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.siblings)))
            adapter?.items?.addAll(siblingUsers)
        }
        if (siblingName.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.siblings), siblingName.joinToString(", ")))
        }

        if (parentUsers.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.parents)))
            adapter?.items?.addAll(parentUsers)
        }
        if (parentName.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.parents), parentName.joinToString(", ")))
        }

        if (grandparentUsers.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.grandparents)))
            adapter?.items?.addAll(grandparentUsers)
        }
        if (grandparentName.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.grandparents), grandparentName.joinToString(", ")))
        }

        if (grandchildUsers.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.grandchilds)))
            adapter?.items?.addAll(grandchildUsers)
        }
        if (grandchildName.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.grandchilds), grandchildName.joinToString(", ")))
        }

        if (relUsers.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(context.getString(R.string.relatives)))
            adapter?.items?.addAll(relUsers)
        }
        if (relName.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.LinkInfo(context.getString(R.string.relatives), relName.joinToString(", ")))
        }

    }

    /**
     * Builds the education section with one row per school. The label is the school type, and the
     * text combines the city, name, short graduation year and years of study.
     */
    private fun addSchools() {
        val context = context

        val adapter = adapter as? GlideRecyclerAdapter

        val schools = arrayListOf<GlideRecyclerAdapter.LinkInfo>()

        val user: User? = user
        if (user != null) {

            // Education
            for (o in user.schools) {

                // Type
                val schoolType: String
                // An explicit typeStr wins. Otherwise a type in 1..13 indexes the schools array,
                // falling back to the generic school label if the context or array is unavailable.
                // Any other type also uses the generic label.
                schoolType = when {
                    !o.typeStr.isNullOrEmpty() -> {
                        o.typeStr
                    }
                    o.type in 1..13 -> {
                        context?.resources?.getStringArray(R.array.schools)?.get(o.type)
                            ?: getString(R.string.profile_school)
                    }
                    else -> getString(R.string.profile_school)
                }

                // Text
                // School name
                var text = "${o.name}"
                // Year graduated
                if (o.year_graduated > 0) {
                    val year = o.year_graduated.toString()
                    // Only four-digit years are shortened. For example, 1987 appends a space and
                    // '87, while a year of another length adds nothing.
                    if (year.length == 4) {
                        text += " '${year.substring(2)}"

                    }
                }

                // City, put before the school name
                var cityText = ""

                // The user's city becomes a prefix only when the school's city_id equals the
                // user's city id. The comma is added with no space, so city X and school Y give
                // X,Y.
                if (user.city != null && !TextUtils.isEmpty(user.city?.title)) {
                    if (o.city_id == user.city?.id) {
                        cityText = user.city?.title + ","
                    }
                }

                text = cityText + text
                // Years of study
                var studying = ""

                // Both years give 1990 - 2000. Only one of them gives that year alone. Neither
                // gives no study text and no trailing comma.
                if (o.year_from > 0) studying += "${o.year_from}"

                if (o.year_from > 0) {
                    if (o.year_to > 0) studying += " - "
                }
                if (o.year_to > 0) studying += "${o.year_to}"

                if (studying.isNotEmpty()) {
                    text += ", $studying"
                }
                schools.add(GlideRecyclerAdapter.LinkInfo(schoolType, text))
            }

        }

        if (schools.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(getString(R.string.profile_education)))
            adapter?.items?.addAll(schools)
        }
    }

    /**
     * For each university, adds one LinkInfo with the name and short graduation year. It then adds
     * FieldValueInfo rows for faculty, chair, education form and status when each is non-empty.
     * The list is typed Any because it mixes these two row types.
     */
    private fun addUniversities() {
        val adapter = adapter as? GlideRecyclerAdapter

        val universities = arrayListOf<Any>()

        val user = user

        if (user != null) {

            // Universities
            for (o in user.universities) {

                var text = "${o.name}"

                if (o.graduation > 0) {
                    val year = o.graduation.toString()
                    // Same shortening as for schools. For example, 2004 appends a space and '04,
                    // and years not of four digits are left off.
                    if (year.length == 4) {
                        text += " '${year.substring(2)}"
                    }
                }

                universities.add(GlideRecyclerAdapter.LinkInfo(getString(R.string.profile_university_short), text))

                if (!TextUtils.isEmpty(o.faculty_name)) {
                    universities.add(GlideRecyclerAdapter.FieldValueInfo(getString(R.string.profile_faculty), o.faculty_name))
                }

                if (!TextUtils.isEmpty(o.chair_name)) {
                    universities.add(GlideRecyclerAdapter.FieldValueInfo(getString(R.string.profile_chair), o.chair_name))
                }

                if (!TextUtils.isEmpty(o.education_form)) {
                    universities.add(GlideRecyclerAdapter.FieldValueInfo(getString(R.string.profile_edu_form), o.education_form))
                }

                if (!TextUtils.isEmpty(o.education_status)) {
                    universities.add(GlideRecyclerAdapter.FieldValueInfo(getString(R.string.status), o.education_status))
                }

            }

        }

        if (universities.size > 0) {
            adapter?.items?.add(GlideRecyclerAdapter.HeaderInfo(getString(R.string.profile_higher_edu)))
            adapter?.items?.addAll(universities)
        }

    }

    override fun onResume() {
        super.onResume()
        // Reapplies the app bar colours each time the fragment resumes, not only when the view is
        // created.
        context?.applyAppBarColor(appBarLayout, toolbar)
    }

    /**
     * Resolves the user before loadUser runs, because loadUser sends no request without one. The
     * layout manager and adapter are created before being attached to the recycler view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The user comes from the arguments under this key when it is present. Otherwise the
        // current user from APIManager is used.
        if (arguments != null
            && arguments?.containsKey("com.alsarex.kontakt.activity.UserActivity.user") == true)
            user = arguments?.getParcelable("com.alsarex.kontakt.activity.UserActivity.user")

        if (user == null)
            user = APIManager.getCurrentUser()

        // A sticky-headers layout manager, so section headers stay pinned while their rows scroll.
        layoutManager = StickyHeadersLinearLayoutManager<StickyHeaderAdapter>(activity)

        adapter = StickyHeaderAdapter(Glide.with(this))

        recyclerView.adapter = adapter
        recyclerView.layoutManager = layoutManager as StickyHeadersLinearLayoutManager<*>

        // Pull-to-refresh reloads the whole profile rather than paging.
        refreshLayout.setOnRefreshListener { loadUser() }

        loadUser()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? StickyHeaderAdapter)?.setGlide(Glide.with(this))
    }

    override fun getLayoutResId() = R.layout.fragment_detailed_info

    /**
     * Shows the loading state and requests the user with the field list below. When user is null,
     * no request is made.
     */
    fun loadUser() {
        showLoading()

        // A comma-separated list of profile fields. The add* methods read fields such as
        // relatives, schools, universities, contacts, connections and personal, so dropping one
        // empties its section.
        val fields = "sex,bdate,home_town,city,country,photo_100,photo_200," +
                "photo_200_orig,photo_max,photo_max_orig,photo_id,online,relation," +
                "last_seen,is_favorite,can_write_private_message,common_count," +
                "universities,status,counters,screen_name,friend_status," +
                "connections,interests,music,movies,tv,books,games,about,quotes," +
                "activities,personal,relatives,schools,contacts," +
                "education,occupation,site,blacklisted_by_me,is_hidden_from_feed"

        val thisUser = user

        if (thisUser != null) {
            VKUsers.getByIdAsync(thisUser.id, fields, (object : VKApiCallback<User> {
                override fun success(result: User) {

                    // Stores the loaded user before binding, so every add* method sees the full
                    // record.
                    if (result != null) user = result

                    // Binding only happens while the fragment is attached. A late response after
                    // detachment is ignored.
                    if (context != null) {
                        bindUser()
                    }
                }

                // Failure is logged and loading is ended. The list is not rebuilt.
                override fun fail(error: VKApiExecutionException) {
                    Log.e("DetailedFragment", error.message ?: error.toString())
                    onLoadComplete()
                }
            }))
        }

    }

    /**
     * Works only when hosted by an AppCompatActivity. It sets up the toolbar, clears the list and
     * collects relative ids, fetches those users, then fills the sections.
     */
    fun bindUser() {
        val activity = activity

        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)

            val user = user

            toolbar.bindUser(activity, user, Glide.with(activity))

            val adapter = adapter as? StickyHeaderAdapter

            // Clearing before the rebuild keeps a refresh from duplicating rows.
            adapter?.items?.clear()

            val allRelatives = arrayListOf<VKApiUserFull.Relative>()
            val relativesID = arrayListOf<VKApiUserFull.Relative>()
            val relativesName = arrayListOf<VKApiUserFull.Relative>()

            // Runs parallel to relativesID: every positive id added here also adds its entry
            // there, for the batch user request.
            val idList = arrayListOf<Int>()

            if (user != null) {

                // Partner
                val partner = user.relationPartner

                if (partner != null) {

                    allRelatives.add(partner)

                    // A positive-id partner is fetched as a user. A partner without an id but with
                    // a name is kept by name, and one with neither adds no row.
                    if (partner.id > 0) {
                        idList.add(partner.id)
                        relativesID.add(partner)
                    } else if (!TextUtils.isEmpty(partner.name)) {

                        relativesName.add(partner)
                    }

                }

                // Relatives
                for (o in user.relatives ?: arrayListOf()) {

                    allRelatives.add(o)

                    if (o.id > 0) {
                        idList.add(o.id)
                        relativesID.add(o)
                    } else if (!TextUtils.isEmpty(o.name)) {

                        relativesName.add(o)
                    }
                }

            }

            // Both outcomes build the same sections in the same order. The only difference is that
            // failure passes null, so addRelatives falls back to names.
            VKUsers.getByIdsAsync(idList, callback = (object : VKApiCallback<List<User>> {
                override fun success(result: List<User>) {
                    if (context != null) {

                        // The fixed section order is basic info, relatives, contacts,
                        // universities, schools, worldview, then interests.
                        addBasicInfo()
                        addRelatives(relativesID, relativesName, result)
                        addContacts()
                        addUniversities()
                        addSchools()
                        addWorldview()
                        this@DetailedInfoFragment.user?.let { addInterests(it) }
                    }

                    // The loading state ends even when the fragment is no longer attached.
                    onLoadComplete()
                }

                override fun fail(error: VKApiExecutionException) {

                    if (context != null) {
                        addBasicInfo()
                        addRelatives(relativesID, relativesName, null)
                        addContacts()
                        addUniversities()
                        addSchools()
                        addWorldview()
                        this@DetailedInfoFragment.user?.let { addInterests(it) }
                    }

                    onLoadComplete()
                }
            }))

        }
    }

    /**
     * Ignores the offset and callback and reloads the full profile, since this list has no pages.
     */
    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        loadUser()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu is called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // The edit menu appears only when viewing the user's own profile.
        if (user?.isMe() == true)
            inflater.inflate(R.menu.detailed_info_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The base class view is asserted non-null. The app bar and toolbar are then looked up
        // inside it.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        appBarLayout = view.findViewById(R.id.appbar)
        toolbar = view.findViewById(R.id.toolbar)

        val activity = activity
        if (activity is AppCompatActivity) {
            activity.setSupportActionBar(toolbar)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        // Colours the app bar as soon as the view exists. onResume repeats this later.
        context?.applyAppBarColor(appBarLayout, toolbar)
        return view
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Opens ProfileEditActivity with the current user passed as a parcelable under this
            // key.
            R.id.action_edit -> startFragmentActivityWithParcelables(
                ProfileEditActivity::class.java, mapOf("com.alsarex.kontakt.adapter.user" to this.user)
            )
            android.R.id.home -> activity?.goBackOrFinish()
            else -> super.onOptionsItemSelected(item)
        }

        // Returns true for every item, including those handed to super, whose own result is
        // discarded.
        return true
    }

}
