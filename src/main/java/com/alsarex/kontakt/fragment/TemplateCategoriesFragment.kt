/*
 * Shows a refreshable list of template categories under its own toolbar, and opens
 * TemplateCategoryActivity when a category is tapped. onCreateView finds the toolbar.
 * onViewCreated then makes it the action bar, creates the StickersPackAdapter once and starts the
 * first refresh. requestPage loads categories through APIManager.getCategories, replaces or
 * appends the adapter's items and gives the handler the next offset as a string token.
 * onViewCreated and onResume use the toolbar field that onCreateView fills, so that call must run
 * first.
 */
package com.alsarex.kontakt.fragment

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.adapter.StickersPackAdapter
import com.alsarex.kontakt.adapter.FeedAdapter
import app.kontakt.extensions.getToolbarColor
import app.settings.RefreshListFragment
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.TemplateCategoryActivity
import com.alsarex.kontakt.model.KTemplate
import com.alsarex.kontakt.model.TemplateCategory
import com.bumptech.glide.Glide
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import java.lang.ref.WeakReference
import api.APIManager

class TemplateCategoriesFragment : RefreshListFragment<TemplateCategory>() {

    /**
     * Kept in a field because the adapter receives it only through a WeakReference, and without
     * this strong reference the listener could be collected. Template clicks do nothing, while
     * category clicks pass the category under the "category" extra.
     */
    private val templateListener = object : StickersPackAdapter.TemplateClickListener {
        override fun onTemplateClicked(view: View, template: KTemplate) {

        }

        override fun onTemplateCategoryClicked(view: View, templateCategory: TemplateCategory) {
            val intent = Intent(context, TemplateCategoryActivity::class.java)
            intent.putExtra("category", templateCategory)
            context?.startActivity(intent)
        }
    }

    /**
     * Reapplies the toolbar color on every resume, not only when the view is created.
     */
    override fun onResume() {
        super.onResume()
        context?.let {
            mToolbar.setBackgroundColor(it.getToolbarColor())
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as? AppCompatActivity)?.apply {
            setSupportActionBar(mToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setTitle(R.string.templates)
        }
        context?.let {
            mToolbar.setBackgroundColor(it.getToolbarColor())
        }
        // The first page is loaded only when the adapter was just created
        var isNewAdapter = false
        // The adapter outlives view recreation, so a recreated view reuses its items instead of
        // building and reloading a new one.
        if (adapter == null) {
            adapter = StickersPackAdapter(Glide.with(this))
            isNewAdapter = true
        }
        (adapter as? StickersPackAdapter)?.setTemplateListener(WeakReference(templateListener))
        if (recyclerView2.adapter == null) recyclerView2.adapter = this.adapter
        if (isNewAdapter) refresh()

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (adapter as? StickersPackAdapter)?.glide = Glide.with(this)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_refreshable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        mToolbar = view.findViewById(R.id.toolbar)
        return view
    }

    /**
     * Assigned in onCreateView, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mToolbar: Toolbar

    override fun requestPage(pageToken: String?, requestHandler: VKApiCallback<in String>?) {
        // A non-null token asks for a further page, so once the end is reached it fails with code
        // -7. A null token is a full refresh and still proceeds.
        if (isEndReached && pageToken != null) {
            requestHandler?.fail(VKApiExecutionException(-7, "TemplateCategoriesFragment", false, "Данные уже загружаются или больше нет данных.", Bundle.EMPTY))
            return
        }
        var offset = 0
        // The offset is taken from the token only for a FeedAdapter. With the StickersPackAdapter
        // set here, it stays 0.
        if (pageToken != null && adapter is FeedAdapter) {
            offset = Integer.parseInt(pageToken)
        }


        APIManager.getCategories(context, object: VKApiCallback<VKList<TemplateCategory>> {
            override fun success(response: VKList<TemplateCategory>) {
                val currentAdapter = adapter
                if (currentAdapter is StickersPackAdapter) {
                    // An empty response sets isEndReached, which makes later requests with a
                    // non-null token fail early.
                    if (response.size == 0) isEndReached = true
                    // A refresh clears the old items first, so the list is replaced rather than
                    // duplicated.
                    if (pageToken == null) {
                        currentAdapter.items.clear()
                    }
                    currentAdapter.items.addAll(response)
                    // The next token is the offset plus the received count: offset 0 and 12
                    // categories give "12".
                    requestHandler?.success((offset + response.size).toString())
                } else requestHandler?.fail(VKApiExecutionException(-5, "TemplateCategoriesFragment", false, "Произошла ошибка", Bundle.EMPTY))
            }

            // Logs the error and forwards it unchanged to the handler.
            override fun fail(error: VKApiExecutionException) {
                Log.e("TemplateCategories", error.message ?: error.toString())
                requestHandler?.fail(error)
            }
        })
    }

    companion object

}
