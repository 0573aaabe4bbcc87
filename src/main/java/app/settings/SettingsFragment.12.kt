package app.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.App
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.MixedItemAdapter
import com.alsarex.kontakt.events.PurchasesUpdateEvent
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import billing.FeatureFlags
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import permission.PermissionRequester
import app.kontakt.extensions.NavigationUtils

/**
 *  Страницы "Настройки"
 */
class SettingsFragment : Fragment() {

    companion object {
        /**
         * Request code passed with the image pick; onActivityResult only handles results carrying
         * this value.
         */
        const val REQUEST_GET_BACKGROUND_IMAGE = 101
    }

    private lateinit var appBarLayout: AppBarLayout
    private lateinit var toolbar: Toolbar
    private lateinit var recyclerView: RecyclerView

    private var adapter: MixedItemAdapter? = null

    private var currentSection = "main"

    private val permissionHelper = PermissionRequester(this, storagePermission)

    private lateinit var changePhoneClickListener: View.OnClickListener
    private lateinit var dialogsClickListener: View.OnClickListener
    private lateinit var changePasswordClickListener: View.OnClickListener

    override fun onResume() {
        super.onResume()

        @Suppress("MoveVariableDeclarationIntoWhen")
        context?.let {
            // appBarLayout and toolbar are lateinit and assigned in onCreateView, which runs
            // before onResume.
            NavigationUtils.applyAppBarStyle(it, appBarLayout, toolbar)
        }

        showSection()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The key must match the "page_name" reads in onCreate, onCreateView and onViewCreated, or
        // the section is lost on recreation.
        outState.putString("page_name", currentSection)
    }

    override fun onStart() {
        super.onStart()

        // Paired with the unregister in onStop, so purchase events arrive only while the fragment
        // is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()

        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with(activity) {
            if (this is AppCompatActivity) {
                setSupportActionBar(toolbar)
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            }
        }

        arguments?.let {
            if (it.containsKey("page_name")) {
                currentSection = it.getString("page_name") ?: currentSection
            }
        }

        // Saved state is read after the arguments, so a section the user reached before recreation
        // wins over the one the fragment was opened with.
        savedInstanceState?.let {
            if (it.containsKey("page_name")) {
                currentSection = it.getString("page_name") ?: currentSection
            }
        }

        adapter = MixedItemAdapter(Glide.with(this))

        showSection()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        adapter?.let {
            // Glide.with(this) ties image loading to this fragment's lifecycle.
            it.glide = Glide.with(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("MoveVariableDeclarationIntoWhen")
        when (requestCode) {
            REQUEST_GET_BACKGROUND_IMAGE -> {
                if (resultCode == Activity.RESULT_OK) {
                    App.appContext()?.let { context ->
                        val uri = data?.data

                        // A successful result with no data URI is reported as an error rather than
                        // saved.
                        if (uri == null) {
                            Toast.makeText(context, R.string.an_error_occurred, Toast.LENGTH_SHORT).show()
                        } else {
                            saveWallpaper(uri)
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this the fragment gets no options-menu callbacks.
        setHasOptionsMenu(true)

        savedInstanceState?.let {
            if (it.containsKey("page_name")) {
                currentSection = it.getString("page_name") ?: currentSection
            }
        }
    }

    @Subscribe
    fun onUpdatePurchases(event: PurchasesUpdateEvent) {
        if (event.type == 1) {
            if (FeatureFlags.isPhotoHostProvidersSupported()) {
                // The adapter is null until onViewCreated, so an event that arrives earlier does
                // nothing.
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Views are bound here first; every later callback that touches them depends on this.
        return inflater.inflate(R.layout.fragment_settings, container, false).apply {
            appBarLayout = findViewById(R.id.appbar)
            toolbar = findViewById(R.id.toolbar)
            recyclerView = findViewById(R.id.recyclerView)

            arguments?.let {
                if (it.containsKey("page_name")) {
                    currentSection = it.getString("page_name") ?: currentSection
                }
            }

            savedInstanceState?.let {
                if (it.containsKey("page_name")) {
                    currentSection = it.getString("page_name") ?: currentSection
                }
            }

            with(activity) {
                if (this is AppCompatActivity) {
                    setSupportActionBar(toolbar)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    supportActionBar?.setDisplayShowHomeEnabled(true)
                }
            }

            this@SettingsFragment.context?.let {
                NavigationUtils.applyAppBarStyle(it, appBarLayout, toolbar)
            }

            this@SettingsFragment.context?.let {
                // Asked again on every view creation until storage permission is granted.
                if (!permissionHelper.isGranted(it)) {
                    permissionHelper.launch()
                }
            }
        }
    }
}
