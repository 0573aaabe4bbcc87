/*
 * Shows the account's privacy settings as titled cards and lets the user edit one setting at a
 * time. onCreateView starts a VK privacy request, the response is stored in PrivacyRepository, and
 * the list is built from the repository once both the response and the bound views exist;
 * dataLoaded, viewCreated and listBuilt coordinate this. Tapping a row opens
 * PrivacyLocalSettingsFragment with that row's index. When that screen reports a change, the
 * change is sent to VK and the page is reloaded. Request failures show the server's error message
 * as a toast.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.SettingsAdapter
import com.alsarex.kontakt.model.PrivacySetting
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.storage.PrivacyRepository
import app.ui.SettingsDividerView
import com.alsarex.kontakt.ui.view.SettingsTextUnderTextItemView
import com.alsarex.kontakt.vk.api.requests.account.VKAccountGetPrivacy
import com.alsarex.kontakt.vk.api.requests.account.VKAccountSetPrivacy
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import java.lang.ref.WeakReference
import progress.LoadingDialog
import org.json.JSONObject

class PrivacySettingsFragment : CommonScrollableFragment<Any>() {
    @BindView(R.id.appBarLayout)
    lateinit var mAppBarLayout: AppBarLayout
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar
    @BindView(R.id.recyclerView)
    lateinit var mRecyclerView: RecyclerView

    private var settingsAdapter: SettingsAdapter? = null
    private var loadingDialog: LoadingDialog? = null
    /**
     * Set just before each build so the response callback and onViewCreated cannot both build. It
     * is cleared by reload, onStart, loadPageData and a successful change, so a later response
     * builds the list again.
     */
    private var listBuilt: Boolean = false
    private var dataLoaded = false
    private var viewCreated = false

    /**
     * Assigned only in a successful privacy response, so it must not be read before one has
     * arrived.
     */
    private lateinit var jsonAnswer: JSONObject

    /**
     * Kept in a field because the detail screen receives only a WeakReference to it; this
     * fragment's strong reference keeps the listener alive while the fragment exists.
     */
    private val settingChangeListener = object : PrivacyLocalSettingsFragment.OnSettingChangedListener {
        override fun onSettingChanged(privacySetting: PrivacySetting) {
            VK.execute(VKAccountSetPrivacy(privacySetting), object : VKApiCallback<Any> {
                override fun success(result: Any) {
                    // Cleared before reloading so that the next privacy response rebuilds the rows
                    // with the new values.
                    listBuilt = false
                    loadPosts(false)
                }

                // On failure the list and flags stay as they were, and the toast appears only
                // while the fragment is attached.
                override fun fail(error: VKApiExecutionException) {
                    context?.let { Toast.makeText(it, error.errorMsg, Toast.LENGTH_SHORT).show() }
                }
            })
        }
    }

    /**
     * The tag is the setting's position in PrivacyRepository.getSettings(), set in
     * buildSettingsList; a view whose tag is not an Int throws here.
     */
    private val itemClickListener = View.OnClickListener { view ->
        val index = view.tag as Int

        openLocalSettings(index)
    }

    private fun openLocalSettings(index: Int) {
        // Does nothing when the fragment has no activity. The detail screen replaces this one in
        // fragmentContainer, and the back-stack entry lets Back return here.
        activity?.let { context ->
            val fragment = PrivacyLocalSettingsFragment()
            fragment.setListener(WeakReference(settingChangeListener))

            val arguments = Bundle()
            arguments.putInt("index", index)
            fragment.arguments = arguments

            val transaction = context.supportFragmentManager.beginTransaction()
            transaction.replace(R.id.fragmentContainer, fragment, "not root")
            transaction.addToBackStack("root")
            transaction.commit()
        }
    }

    /**
     * Ignores nextFrom and reports success to the caller at once, without waiting for the privacy
     * request; the list is built later in that request's callback.
     */
    override fun loadPageData(nextFrom: String?, callback: VKApiCallback<in String>) {
        listBuilt = false
        loadPrivacy()
        callback?.success("Success")
    }

    override fun getLayoutRes(): Int = R.layout.fragment_privacy_settings

    override fun reload() {
        super.reload()
        listBuilt = false
    }

    /**
     * Only refreshes the existing rows; clearing the flag allows a later response to rebuild them.
     */
    override fun onStart() {
        super.onStart()
        listBuilt = false
        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settingsAdapter?.glide = Glide.with(this)
    }

    /**
     * The privacy request starts here, before onViewCreated binds the views, so the response may
     * arrive before or after binding. The loading dialog stays open until the request succeeds or
     * fails.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(
            getLayoutRes(),
            container,
            false)

        loadingDialog = LoadingDialog(context)
        loadingDialog?.show(getString(R.string.loading), LoadingDialog.ProgressTextColor.Black)

        loadPrivacy()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        ButterKnife.bind(this, view)

        // A new adapter is created each time the view is created, so items from an earlier view
        // are not carried over.
        settingsAdapter = SettingsAdapter(Glide.with(this))
        mRecyclerView.adapter = settingsAdapter

        mRecyclerView.layoutManager = LinearLayoutManager(context)

        (activity as AppCompatActivity).apply {
            // The host activity must be an AppCompatActivity, or this cast throws.
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.title = getString(R.string.settings_privacy)
        }

        context?.let { context ->
            val toolbarColor = ThemeUtils.getToolbarColor(context)
            mToolbar.setBackgroundColor(toolbarColor)
        }

        context?.let {
            ThemeUtils.applyAppBarStyle(it, mAppBarLayout, mToolbar)
        }

        viewCreated = true
        // Whichever of view setup or the privacy request finishes second builds the list. The
        // listBuilt flag stops both paths from building it twice.
        if (dataLoaded && !listBuilt) {
            listBuilt = true
            buildSettingsList()
        }
    }

    private fun loadPrivacy() {
        VK.execute(VKAccountGetPrivacy(), object : VKApiCallback<JSONObject> {
            override fun success(result: JSONObject) {
                // The cast throws if the "response" value is not a JSON object. The repository is
                // filled before the build below, because buildSettingsList reads only from the
                // repository.
                jsonAnswer = result["response"] as JSONObject
                PrivacyRepository.saveAnswer(jsonAnswer)
                dataLoaded = true
                if (viewCreated && !listBuilt) {
                    listBuilt = true
                    buildSettingsList()
                }
                loadingDialog?.dismiss()
            }

            // dataLoaded stays false, so a view created later will not build the list.
            override fun fail(error: VKApiExecutionException) {
                loadingDialog?.dismiss()
                context?.let { Toast.makeText(it, error.errorMsg, Toast.LENGTH_SHORT).show() }
            }
        })
    }

    /**
     * Groups consecutive settings that share a section into one card with one header. A section
     * that reappears after another section starts a new card, so the sections a, a, b, a give
     * headers a, b, a. Rows with an empty title are skipped. Rows that come before the first
     * non-empty section are dropped, because settingsContent is still null.
     */
    private fun buildSettingsList() {
        val settingsItems: ArrayList<ArrayList<View>> = ArrayList()
        val settingsSections: ArrayList<String> = ArrayList()

        if (mRecyclerView.adapter == null) {
            mRecyclerView.adapter = settingsAdapter
        }
        // The items are cleared first, so a rebuild replaces the rows instead of adding to them.
        settingsAdapter?.items?.clear()

        context?.let { with ->
            var lastSection: String? = null
            var settingsContent: ArrayList<View>? = null

            // The index counts every setting, including skipped ones, so a row's tag still points
            // at its position in the repository list.
            for ((index, setting) in PrivacyRepository.getSettings().withIndex()) {
                // This changes the title stored on the setting object itself.
                if (setting.key == "closed_profile") {
                    setting.title = getString(R.string.profile_type_title)
                }

                val settingTitle = setting.title

                if (settingTitle.isNotEmpty()) {
                    val section = setting.section

                    // A setting with an empty section adds its row to the current card, if there
                    // is one.
                    if (section.isNotEmpty() && section != lastSection) {
                        settingsSections.add(section)

                        val contentToPush = ArrayList<View>()
                        settingsItems.add(contentToPush)
                        settingsContent = contentToPush
                    }

                    val desc = describeSetting(setting)

                    val settingItem = SettingsTextUnderTextItemView(with)
                    settingItem.tag = index
                    settingItem.bind(settingTitle, desc, WeakReference(itemClickListener))

                    // A divider goes before every row but the first in its card, so no card ends
                    // with one.
                    if (settingsContent?.isNotEmpty() == true) {
                        settingsContent?.add(SettingsDividerView(with))
                    }

                    settingsContent?.add(settingItem)

                    lastSection = section
                }
            }
        }

        // Sections and their cards were added to the two lists in step, so a shared index pairs
        // each header with its card.
        for ((index, settingsCards) in settingsItems.withIndex()) {
            val section = settingsSections[index]

            settingsAdapter?.items?.add(
                SettingsAdapter.SettingsHeader(PrivacyRepository.getSectionTitle(section))
            )
            settingsAdapter?.items?.add(SettingsAdapter.SettingsCard(settingsCards))
        }

        mRecyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * For "binary" settings, value[0] equal to "true" in any letter case means private, and any
     * other value means public. Other settings show their category title, with the "except" text
     * added when values are listed.
     */
    private fun describeSetting(setting: PrivacySetting): String {
        if (setting.type == "binary") {
            return if (java.lang.Boolean.parseBoolean(setting.value[0])) {
                getString(R.string.private_profile)
            }
            else {
                getString(R.string.public_profile)
            }
        }

        var settingDescription: String
        // Empty while the fragment is detached, so the description then ends with a trailing
        // space.
        val exceptText = context?.getString(R.string.except_text) ?: ""

        if (setting.category != null) {
            var category = setting.category!!
            val supportedCategories = setting.supportedCategories!!

            // Fall back to the first supported category when the current one is not allowed
            if (!supportedCategories.contains(category)) {
                category = supportedCategories[0]
                setting.category = category
            }
            settingDescription = "${PrivacyRepository.getCategoryTitle(category)}"

            // Compared after any fallback. For example, category "friends" with value ["5"] gives
            // the friends title followed by the "except" text, while "some" never gets it.
            if (setting.value.isNotEmpty() && setting.category != "some") {
                settingDescription += " $exceptText"
            }
        } else {
            settingDescription = "${PrivacyRepository.getCategoryTitle("some")}"
        }

        return settingDescription
    }
}
