/*
 * Shows a tabbed document browser for one owner and lets the user upload a picked file.
 * onCreateView reads the owner id and starting tab from the arguments. It then builds a pager with
 * nine child list fragments, each given that owner id and its own type index, and links the tabs
 * to the pager. While the fragment is started it stays bound to UploadDocService. The add menu
 * action opens a system content chooser, and onActivityResult turns the returned URI into a file
 * path and passes an existing file to the bound service.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import butterknife.BindView
import butterknife.ButterKnife

import com.alsarex.kontakt.R
import app.kontakt.extensions.startFragmentActivity
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.services.UploadDocService
import com.alsarex.kontakt.utils.FilePathResolver
import com.google.android.material.tabs.TabLayout
import com.vk.sdk.api.model.VKApiOwner

import java.io.File

class DocsFragment : androidx.fragment.app.Fragment() {

    /**
     * ButterKnife assigns these three views in onCreateView, so reading them before the view
     * exists throws an uninitialized lateinit error.
     */
    @BindView(R.id.toolbar)
    lateinit var mToolbar: Toolbar

    @BindView(R.id.tab_layout)
    lateinit var mTabLayout: TabLayout

    @BindView(R.id.viewpager)
    lateinit var mViewPager: ViewPager

    /**
     * Stays 0 unless the arguments carry an owner id, and is copied into every child page's
     * arguments when the adapter is built.
     */
    private var ownerId = 0
    /**
     * Survives view recreation, so the child pages are built once per fragment instance and only
     * reattached to the new ViewPager.
     */
    private var pagerAdapter: DocsPagerAdapter? = null

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; a file picked while it
     * is null is not uploaded.
     */
    protected var uploadService: UploadDocService? = null

    /**
     * Passed to bindService in onStart and unbindService in onStop, so the binding lasts only
     * while the fragment is started.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            uploadService = (service as UploadDocService.UploadDocServiceBinder).service
            uploadService?.setClassForPending(com.alsarex.kontakt.activity.DocsActivity::class.java)
        }

        override fun onServiceDisconnected(className: ComponentName) {
            uploadService = null
        }
    }

    /**
     * Index of the page shown first; it comes from the arguments and defaults to 0.
     */
    private var initialTab = 0
    // Cache
    private var cache: HashMap<*, *>? = null

    /**
     * Keeps fragments and titles in two parallel lists filled only by addFragment, so position i
     * in one always matches position i in the other.
     */
    class DocsPagerAdapter(manager: androidx.fragment.app.FragmentManager) : androidx.fragment.app.FragmentPagerAdapter(manager) {
        private val mFragments = ArrayList<androidx.fragment.app.Fragment>()
        private val mFragmentTitles = ArrayList<String>()

        override fun getCount(): Int = mFragments.size

        /**
         * Returns the stored instance instead of creating a new one; a position past the count
         * throws IndexOutOfBoundsException.
         */
        override fun getItem(position: Int): androidx.fragment.app.Fragment {
            return mFragments[position]
        }

        fun addFragment(fragment: androidx.fragment.app.Fragment, title: String) {
            mFragments.add(fragment)
            mFragmentTitles.add(title)
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return mFragmentTitles[position]
        }

    }

    /**
     * Reapplies the theme colour on every resume so a colour change made elsewhere shows on
     * return; this is skipped while the fragment has no context.
     */
    override fun onResume() {
        super.onResume()

        context?.let {
            val color = ThemeUtils.getToolbarColor(it)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }
    }

    override fun onStart() {
        super.onStart()
        // BIND_AUTO_CREATE starts the service if it is not already running.
        activity?.apply { bindService(Intent(context, UploadDocService::class.java),
                serviceConnection, Context.BIND_AUTO_CREATE) }
    }

    override fun onStop() {
        super.onStop()
        activity?.apply { unbindService(serviceConnection) }
    }

    // Action bar menu
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returns true for every item, including ids not listed here, so each menu event counts as
        // handled.
        when (item.itemId) {
            android.R.id.home -> {
                activity?.finish()
            }

            R.id.action_search -> {
                startFragmentActivity(com.alsarex.kontakt.activity.SearchDocsActivity::class.java)
            }

            R.id.action_add -> {
                showFilePicker()
            }
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_docs, container, false)
        ButterKnife.bind(this, rootView)

        (activity as? androidx.appcompat.app.AppCompatActivity)?.apply {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        arguments?.apply {
            if (containsKey("com.alsarex.kontakt.activity.DocsActivity.owner")) {
                // The owner is read but not used further
                val owner: VKApiOwner? = getParcelable("com.alsarex.kontakt.activity.DocsActivity.owner")
            }
            if (containsKey("com.alsarex.kontakt.activity.DocsActivity.owner_id"))
                ownerId = getInt("com.alsarex.kontakt.activity.DocsActivity.owner_id")
            if (containsKey("com.alsarex.kontakt.activity.DocsActivity.tab"))
                // Only the tab index falls back to 0; a missing owner id leaves ownerId unchanged.
                initialTab = getInt("com.alsarex.kontakt.activity.DocsActivity.tab", 0)
        }

        (activity as? androidx.appcompat.app.AppCompatActivity)?.apply {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setTitle(R.string.docs)
        }

        context?.let {
            val color = ThemeUtils.getToolbarColor(it)
            mToolbar.setBackgroundColor(color)
            mTabLayout.setBackgroundColor(color)
        }

        // On a later view recreation the adapter is reused, so a new owner id read above does not
        // reach children that already exist.
        if (pagerAdapter == null) {
            pagerAdapter = DocsPagerAdapter(childFragmentManager)
            val tabs = resources.getStringArray(R.array.docs_tabs)
            // 0..8 is inclusive, so nine pages are built and R.array.docs_tabs needs at least nine
            // entries or tabs[i] throws; the type equals the page position, so page 3 gets type 3.
            for (i in 0..8) {
                val fragment = com.alsarex.kontakt.fragment.docs.DocsFragment()
                val args = Bundle()
                args.putInt("com.alsarex.kontakt.activity.DocsActivity.owner_id", ownerId)
                args.putInt("com.alsarex.kontakt.activity.DocsActivity.type", i)
                fragment.arguments = args
                pagerAdapter?.addFragment(fragment, tabs[i])
            }
        }
        mViewPager.adapter = pagerAdapter
        // Equals the page count, for example 9, so every page stays alive off screen while the
        // user switches tabs.
        mViewPager.offscreenPageLimit = pagerAdapter?.count ?: 0
        // ViewPager clamps a value outside 0..count-1 to the nearest valid page.
        mViewPager.currentItem = initialTab
        mTabLayout.setupWithViewPager(mViewPager)
        mTabLayout.a()
        mTabLayout.a(object : TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            override fun b(tab: TabLayout.Tab) {
                super.b(tab)
            }
        })

        return rootView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.docs_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun showFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        startActivityForResult(Intent.createChooser(intent, context?.getString(R.string.choose_an_app) ?: ""), REQUEST_CODE_FILE_PICKER)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled picks and results for other request codes are ignored.
        if (requestCode == REQUEST_CODE_FILE_PICKER && resultCode == Activity.RESULT_OK) {
            val dialogUri = data?.data
            if (dialogUri != null) {
                context?.also {
                    val path = FilePathResolver.getPath(it, dialogUri)
                    val file = File(path)
                    // A file is uploaded only if the resolved path points to a file that exists on
                    // disk.
                    if (file.exists()) {
                        uploadService?.startUploadingFileToMyDocs(file)
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    fun clearCache() {
        // Does nothing when cache is null.
        cache?.clear()
    }

    companion object {

        /**
         * Matched in onActivityResult to recognise the result of the picker.
         */
        private val REQUEST_CODE_FILE_PICKER = 100
    }
}
