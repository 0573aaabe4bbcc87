/*
 * Shows documents in nine tabbed pages under a toolbar and lets the user pick any file to upload.
 * onCreateView reads the owner id and start tab from the arguments, builds the pager adapter once,
 * and links TabLayout to ViewPager. The fragment binds UploadDocService between onStart and
 * onStop. The add menu action opens a system picker, and its result, matched by request code 100,
 * goes to that service. A successful upload refreshes the tab on screen.
 */
package app.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.docs.DocsTabFragment
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.goBackOrFinish
import app.kontakt.extensions.startFragmentActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.DocsActivity
import com.alsarex.kontakt.activity.SearchDocsActivity
import com.alsarex.kontakt.services.UploadDocService
import com.alsarex.kontakt.vk.api.model.docs.DocsSaveResponse
import com.google.android.material.tabs.TabLayout
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKApiOwner
import ui.callback.ApiCallbackListener

class DocsFragment : Fragment() {
    private lateinit var mTabLayout:TabLayout
    private lateinit var mViewPager: ViewPager
    private lateinit var mToolbar: Toolbar
    /**
     * Kept when the view is recreated: onCreateView builds it only while it is null, so a second
     * view reuses the same nine tabs instead of adding nine more.
     */
    private var pagerAdapter:DocsPagerAdapter? = null
    private var owner: VKApiOwner? = null
    /**
     * Filled from the arguments in onCreateView; both stay 0 when their keys are absent.
     */
    private var ownerId = 0
    private var tabIndex = 0
    /**
     * Set only by serviceConnection, and every use goes through a safe call, so actions taken
     * before the binding connects are skipped silently.
     */
    private var uploadService: UploadDocService? = null

    private fun openFilePicker() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "*/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
        startActivityForResult(Intent.createChooser(intent, context?.getString(R.string.choose_an_app)
                ?: ""), 100)
    }

    /**
     * Reapplies the toolbar color from the context on every resume, so the toolbar and tabs take
     * the current value each time the fragment comes back to the foreground.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            val toolbarColor = it.getToolbarColor()
            mToolbar.setBackgroundColor(toolbarColor)
            mTabLayout.setBackgroundColor(toolbarColor)
        }
    }

    /**
     * The cast expects UploadDocService's own binder and throws on any other; once connected, the
     * service is handed DocsActivity as its classForPending.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            uploadService = (service as UploadDocService.UploadDocServiceBinder).service
            uploadService?.classForPending = DocsActivity::class.java
        }

        override fun onServiceDisconnected(className: ComponentName) {
            uploadService = null
        }
    }

    /**
     * Pairs with unbindService in onStop; BIND_AUTO_CREATE creates the service if needed, and the
     * connection arrives asynchronously, so uploadService is not set right after this call.
     */
    override fun onStart() {
        super.onStart()
        activity?.bindService(Intent(context, UploadDocService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        activity?.unbindService(serviceConnection)
    }

    /**
     * Handles only the picker started by openFilePicker; a cancelled pick or a result without a
     * URI does nothing. A listener is registered before the upload starts so that its outcome
     * reaches this fragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 100) {
            if (resultCode != Activity.RESULT_OK)
                return
            data?.let {
                it.data?.let { fileUri ->
                    context?.let {
                        val context = it
                        uploadService?.addListener(object: ApiCallbackListener<DocsSaveResponse> {
                            override fun success(result: DocsSaveResponse) {
                                // Because offscreenPageLimit equals the page count, every tab
                                // stays attached, and instantiateItem returns the existing
                                // fragment for the visible page rather than building a new one.
                                pagerAdapter?.let {
                                    val frag = it.instantiateItem(mViewPager, mViewPager.currentItem)
                                    if (frag is DocsTabFragment) {
                                        frag.refresh()
                                    }
                                }
                            }

                            override fun fail(error: VKApiExecutionException) {
                                Log.d("DocsFragment", "Upload document error: $error")
                                this@DocsFragment.context?.let{
                                    Toast.makeText(context, R.string.error_cant_select_file, Toast.LENGTH_SHORT).show()
                                }
                            }

                            override fun onProgress(current: Int, total: Int) {

                            }

                        })
                        uploadService?.startUploadingUriToMyDocs(fileUri)
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.docs_menu, menu)
        return super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_docs, container, false)
        mTabLayout = view.findViewById(R.id.tabs)
        mViewPager = view.findViewById(R.id.viewpager)
        mToolbar = view.findViewById(R.id.toolbar)
        val actionBarActivity = activity
        if (actionBarActivity is AppCompatActivity) {
            actionBarActivity.setSupportActionBar(mToolbar)
            actionBarActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            actionBarActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        }
        // Each key is read only when present, so missing arguments leave owner null, ownerId 0 and
        // the first tab selected.
        arguments?.let {b ->
            if (b.containsKey("com.alsarex.kontakt.activity.DocsActivity.owner")) {
                owner = b.getParcelable("com.alsarex.kontakt.activity.DocsActivity.owner")
            }
            if (b.containsKey("com.alsarex.kontakt.activity.DocsActivity.owner_id")) {
                ownerId = b.getInt("com.alsarex.kontakt.activity.DocsActivity.owner_id")
            }
            if (b.containsKey("com.alsarex.kontakt.activity.DocsActivity.tab")) {
                tabIndex = b.getInt("com.alsarex.kontakt.activity.DocsActivity.tab", 0)
            }
        }
        val ab = activity
        if (ab is AppCompatActivity) {
            ab.also {
                it.setSupportActionBar(mToolbar)
                it.supportActionBar?.setDisplayHomeAsUpEnabled(true)
                it.supportActionBar?.setDisplayShowHomeEnabled(true)
                it.supportActionBar?.setTitle(R.string.docs)
            }
        }
        context?.let {
            val toolbarColor = it.getToolbarColor()
            mToolbar.setBackgroundColor(toolbarColor)
            mTabLayout.setBackgroundColor(toolbarColor)
        }
        // Creates tabs for types 0 through 8, and each DocsTabFragment gets the owner id and its
        // type index; the docs_tabs array needs at least nine titles or the lookup throws.
        if (pagerAdapter == null) {
            pagerAdapter = DocsPagerAdapter(childFragmentManager)
            val docsTypes = resources.getStringArray(R.array.docs_tabs)
            for (i in 0..8) {
                val fragment = DocsTabFragment()
                val bundle = Bundle().also{
                    it.putInt("com.alsarex.kontakt.activity.DocsActivity.owner_id", ownerId)
                    it.putInt("com.alsarex.kontakt.activity.DocsActivity.type", i)
                }
                fragment.arguments = bundle
                pagerAdapter?.addTab(fragment, docsTypes[i])
            }
        }
        mViewPager.adapter = pagerAdapter
        mViewPager.also {
            // Keeps all pages alive (nine here), which the upload success handler relies on to
            // find the current tab fragment.
            it.offscreenPageLimit = pagerAdapter?.count ?: 0
            it.currentItem = tabIndex
        }
        // clearOnTabSelectedListeners drops the listener added by setupWithViewPager, and
        // DocsTabPageListener, which only delegates to its parent, takes its place so that
        // selecting a tab still switches the page.
        mTabLayout.also {
            it.setupWithViewPager(mViewPager)
            it.clearOnTabSelectedListeners()
            it.addOnTabSelectedListener(DocsTabPageListener(mViewPager))
        }
        return view
    }

    companion object {}

    /**
     * Returns true for every item. Home goes back or finishes the activity, add opens the picker,
     * and search opens SearchDocsActivity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> activity?.goBackOrFinish()
            R.id.action_add -> openFilePicker()
            R.id.action_search -> startFragmentActivity(SearchDocsActivity::class.java)
        }
        return true
    }

    /**
     * Keeps fragments and titles in two parallel lists that addTab grows together, so index i in
     * each refers to the same tab; getItem returns these prebuilt instances.
     */
    open class DocsPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        private val mFragmentList = ArrayList<Fragment>()
        private val mFragmentTitleList = ArrayList<String>()

        override fun getCount(): Int = mFragmentList.size

        override fun getPageTitle(position: Int): CharSequence = mFragmentTitleList[position]

        override fun getItem(position: Int): Fragment = mFragmentList[position]

        fun addTab(fragment: Fragment, title: String) {
            mFragmentList.add(fragment)
            mFragmentTitleList.add(title)
        }
    }

    class DocsTabPageListener internal constructor (viewPager: ViewPager) : TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

        override fun onTabSelected(tab: TabLayout.Tab) {
            super.onTabSelected(tab)
        }
    }
}
