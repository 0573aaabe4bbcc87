/*
 * Shows user search results in a paged list. Each request is built from the search string plus a
 * map of optional filters, and each page adds up to 50 users to a CommonUserAdapter. As in the
 * photo tab, the list is set up only once the fragment is both visible and has a view. Filters
 * arrive through applyParameters and are read back by getParameters and getAttempts. Filters and
 * query are written to the saved state and restored when the view or activity is recreated. Paging
 * stops on an empty page, a failure, or 1000 loaded users.
 */
package app.search

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.vk.api.VKUsers
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.vk.api.model.VKApiGetListUsersResponse
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import java.util.HashMap
import app.settings.BaseLifecycleFragment
import ui.callback.EndlessScrollListener

class UsersSearchTabFragment : BaseLifecycleFragment<VKApiOwner>() {

    /**
     * Holds the last value passed to setUserVisibleHint, so onViewCreated can tell whether to set
     * up the list.
     */
    private var visibleToUser: Boolean = false

    /**
     * Never null, because updateStatus maps a null query to an empty string.
     */
    private var searchQuery: String = ""
    /**
     * Filter values are stored as strings under the names requestPage reads. applyParameters
     * replaces the whole map.
     */
    private var filterParameters = HashMap<String, String>()

    /**
     * Stores the new query. If the view exists, qr true hands the query to
     * lifecycleHelper.setQuery and qr false reloads through refresh. Without a view, the next
     * request simply uses the new text.
     */
    override fun updateStatus(query: String?, qr: Boolean) {
        this.searchQuery = query ?: ""

        if (view != null) {
            if (qr) {
                lifecycleHelper.setQuery(searchQuery)
            } else {
                refresh()
            }
        }
    }

    override fun getLayoutResId(): Int = R.layout.fragment_extended_scrollable_tab_main

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (adapter as? CommonUserAdapter)?.apply {
            glide = Glide.with(this@UsersSearchTabFragment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restores the filters and query that onSaveInstanceState wrote under "parameters" and
        // "query".
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("parameters")) {
                val parameters = savedInstanceState.getSerializable("parameters")

                // Only String values are copied; entries with other value types are dropped. Keys
                // are cast to String, so a non-String key throws.
                if (parameters is Map<*, *>) {
                    filterParameters.clear()

                    for((key, value) in parameters) {
                        val name = key as String
                        if (value is String) {
                            filterParameters[name] = value
                        }
                    }
                }
            }

            if (savedInstanceState.containsKey("query")) {
                // A missing or null query leaves the current searchQuery unchanged.
                savedInstanceState.getString("query")?.apply {
                    searchQuery = this
                }
            }
        }

        // Sets up the list now if the fragment was made visible before its view existed.
        if (visibleToUser && this.view != null) {
            setupRecyclerView()
        }
    }

    /**
     * Runs the same filter and query restore as onViewCreated, from the same bundle keys.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("parameters")) {
                val parameters = savedInstanceState.getSerializable("parameters")

                if (parameters is Map<*, *>) {
                    filterParameters.clear()

                    for((key, value) in parameters) {
                        val name = key as String
                        if (value is String) {
                            filterParameters[name] = value
                        }
                    }
                }
            }

            if (savedInstanceState.containsKey("query")) {
                savedInstanceState.getString("query")?.apply {
                    searchQuery = this
                }
            }
        }
    }

    override fun setUserVisibleHint(visible: Boolean) {
        super.setUserVisibleHint(visible)
        visibleToUser = visible

        // Handles the opposite order, where the view already exists when the fragment becomes
        // visible.
        if (visible && this.view != null) {
            setupRecyclerView()
        }
    }

    private fun setupRecyclerView() {
        bindViewLifecycle()
        // Read before an adapter is created, so a new adapter triggers exactly one initial refresh
        // while a reused adapter keeps its items.
        val isAdapterCreated = adapter != null

        if (!isAdapterCreated) {
            val glide = Glide.with(this)
            adapter = CommonUserAdapter(glide)
        }

        // Attaching only when the RecyclerView has no adapter keeps repeated calls from adding
        // extra scroll listeners.
        if (recyclerView?.adapter == null) {
            recyclerView?.adapter = adapter as CommonUserAdapter
            // UsersScrollListener casts layoutManager to LinearLayoutManager, so a null or
            // different manager throws here.
            recyclerView?.addOnScrollListener(UsersScrollListener(this, layoutManager))
        }

        if (!isAdapterCreated) {
            refresh()
        }
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes the caller makes show up in the
     * next request. Nothing is reloaded here.
     */
    override fun applyParameters(parameters: HashMap<String, String>) {
        filterParameters = parameters
    }

    /**
     * Reports how many filters are set; for example, sort and city give 2.
     */
    override fun getAttempts(): Int = filterParameters.size

    /**
     * Returns the live map, so changes made through it affect later requests.
     */
    override fun getParameters(): HashMap<String, String> = filterParameters

    /**
     * Builds one search request. A null offset starts at 0 and replaces the list; a non-null
     * offset appends. For example, offset "100" asks for users from 100 on and reports "150" as
     * the next offset.
     */
    override fun requestPage(offset: String?, callback: VKApiCallback<in String>?) {
        // Paging past the end fails at once without a request. A null offset always goes through,
        // so a refresh can start over.
        if (isEndReached && offset != null) {
            callback?.fail(
                    VKApiExecutionException(
                            -7,
                            "UsersSearchTabFragment.willRefresh", false,
                            "Данные уже загружаются или больше нет данных.",
                            Bundle.EMPTY
                    ))
            return
        }
        var pageOffset = 0

        // The offset is parsed only when a CommonUserAdapter is present; otherwise the request
        // starts at 0. A non-numeric offset makes toInt throw.
        if (offset != null) {
            if (adapter != null && adapter is CommonUserAdapter) {
                pageOffset = offset.toInt()
            }
        }

        // Only sort has a default, 0; every filter missing from the map stays null and is sent as
        // null. Numeric filters go through toInt, so a non-numeric stored value throws before any
        // request is made.
        val sort = filterParameters["sort"]?.toInt() ?: 0
        val city = filterParameters["city"]?.toInt()
        val country = filterParameters["country"]?.toInt()
        // hometown, religion, interests, company and position are passed as text; all other
        // filters as numbers.
        val hometown = filterParameters["hometown"]
        val university_country = filterParameters["university_country"]?.toInt()
        val university = filterParameters["university"]?.toInt()
        val university_year = filterParameters["university_year"]?.toInt()
        val university_faculty = filterParameters["university_faculty"]?.toInt()
        val university_chair = filterParameters["university_chair"]?.toInt()
        val sex = filterParameters["sex"]?.toInt()

        val status = filterParameters["status"]?.toInt()
        val age_from = filterParameters["age_from"]?.toInt()
        val age_to = filterParameters["age_to"]?.toInt()
        val birth_day = filterParameters["birth_day"]?.toInt()
        val birth_month = filterParameters["birth_month"]?.toInt()
        val birth_year = filterParameters["birth_year"]?.toInt()
        val online = filterParameters["online"]?.toInt()
        val has_photo = filterParameters["has_photo"]?.toInt()
        val school_country = filterParameters["school_country"]?.toInt()
        val school_city = filterParameters["school_city"]?.toInt()
        val school_class = filterParameters["school_class"]?.toInt()
        val school = filterParameters["school"]?.toInt()
        val school_year = filterParameters["school_year"]?.toInt()
        val religion = filterParameters["religion"]
        val interests = filterParameters["interests"]
        val company = filterParameters["company"]
        val position = filterParameters["position"]

        VKUsers.searchUsers(query = searchQuery,
                sort = sort,
                offset = pageOffset,
                count = 50,
                city = city,
                country = country,
                hometown = hometown,
                university_country = university_country,
                university = university,
                universityYear = university_year,
                universityFaculty = university_faculty,
                universityChair = university_chair,
                sex = sex,
                status = status,
                ageFrom = age_from,
                ageTo = age_to,
                birthDay = birth_day,
                birthMonth = birth_month,
                birthYear = birth_year,
                online = online,
                hasPhoto = has_photo,
                schoolCountry = school_country,
                schoolCity = school_city,
                schoolClass = school_class,
                school = school,
                schoolYear = school_year,
                religion = religion,
                interests = interests,
                company = company,
                position = position,
                callback = object : VKApiCallback<VKApiGetListUsersResponse> {
                    override fun success(obj: VKApiGetListUsersResponse) {
                        // Reset first, so a successful request after a failure or empty page opens
                        // paging again.
                        isEndReached = false
                        val items = obj.items

                        (adapter as? CommonUserAdapter)?.apply {
                            // An empty page marks the end, but the next offset is still reported.
                            if (items.count() == 0) {
                                isEndReached = true
                            }
                            if (offset == null) {
                                this.items.clear()
                            }
                            this.items.addAll(items)
                            // Caps the list at 1000 users: the twentieth full page of 50 brings it
                            // to 1000 and ends paging, though its next offset is still reported.
                            if (this.items.size >= 1000) {
                                isEndReached = true
                            }
                            callback?.success((pageOffset + 50).toString())
                            // Leaves success here, so the failure report below runs only when the
                            // adapter is not a CommonUserAdapter.
                            return
                        }

                        callback?.fail(
                                VKApiExecutionException(-5,
                                        "UsersSearchTabFragment.willRefresh", false,
                                        "Произошла ошибка",
                                        Bundle.EMPTY))
                    }

                    override fun fail(error: VKApiExecutionException) {
                        // Any failure stops paging until a request with a null offset succeeds.
                        isEndReached = true
                        callback?.fail(error)
                    }
                })
    }

    class UsersScrollListener(private val fragment: UsersSearchTabFragment, layoutManager: RecyclerView.LayoutManager?): EndlessScrollListener(layoutManager as LinearLayoutManager) {
        /**
         * Page number and item count are ignored; more items come only through load(true).
         */
        override fun onLoadMore(page: Int, totalItemsCount: Int, view: RecyclerView) {
            fragment.load(true)
        }
    }

    /**
     * Copies the filters into a fresh HashMap, so the bundle holds a snapshot taken at save time.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val parameters = HashMap<String, String>()
        for ((key, value) in filterParameters) {
            parameters[key] = value
        }

        outState.putSerializable("parameters", parameters)
        outState.putString("query", searchQuery)
    }

    /**
     * Does nothing for the query already in use; any other query replaces it and reloads the list
     * through updateStatus with qr false.
     */
    override fun showError(query: String) {
        if (query == this.searchQuery) {
            return
        }

        updateStatus(query, false)
    }
}
