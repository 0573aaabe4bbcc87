/*
 * Shows a sticker shop screen: a tabbed pager holding two child fragments, plus a banner pager
 * with one page per featured pack. onStickersLoaded builds the banner pages from a pack list and
 * records each featured pack in StickersCache. onResume and onActivityCreated rebuild the banner
 * from that cache, and onSaveInstanceState empties it. The toolbar becomes the activity's support
 * action bar and is recolored from ThemeUtils. Both pagers use the inner StickersPagerAdapter,
 * which keeps fragments and titles in parallel lists.
 */
package com.alsarex.kontakt.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.dialogs.SettingsDialog
import com.alsarex.kontakt.fragment.shop.AdditionalStickersFragment
import com.alsarex.kontakt.fragment.shop.BannerFragment
import com.alsarex.kontakt.fragment.shop.GeneralStickersFragment
import com.alsarex.kontakt.listeners.Refreshable
import com.alsarex.kontakt.listeners.StickersListener
import com.alsarex.kontakt.model.KStickersPack
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.storage.stickers.StickersCache
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.vk.sdk.api.model.VKList

class ShopStickersFragment : Fragment(), Refreshable, StickersListener {
	private var pagerAdapter: StickersPagerAdapter? = null
	private var bannerAdapter: StickersPagerAdapter? = null
	@BindView(R.id.viewpager) lateinit var mViewPager: ViewPager
	@BindView(R.id.viewpager_banner) lateinit var mBannerViewPager: ViewPager
	@BindView(R.id.tabs) lateinit var mTabLayout: TabLayout
	@BindView(R.id.toolbar) lateinit var mToolbar: Toolbar
	private var appBarLayout: AppBarLayout? = null

	/**
	 * Does nothing when the fragment is not attached. Each call creates a new banner adapter, so
	 * earlier banner pages are replaced rather than appended to.
	 */
	override fun onStickersLoaded(stickersPacks: VKList<KStickersPack>) {
		if (!isAdded)
			return
		bannerAdapter = StickersPagerAdapter(childFragmentManager)
		var i = 0
		for (sticker in stickersPacks) {
			// The check reads i before incrementing it, so the 82nd pack sees i = 81 and breaks.
			// At most 81 packs are examined, whether featured or not.
			if (i++ > 80)
				break
			if (sticker.isFeatured) {
				// The packs map is keyed by id and overwritten on repeats. packIds keeps
				// first-seen order with no duplicates, and the cache rebuilds read it in that
				// order.
				StickersCache.packs[sticker.packId] = sticker
				if (!StickersCache.packIds.contains(sticker.packId))
					StickersCache.packIds.add(sticker.packId)
				val arguments = Bundle()
				// Each banner page gets the id of its pack in its arguments under this key.
				arguments.putInt("BannerFragment.pack_id", sticker.packId)
				val fragment = BannerFragment()
				fragment.arguments = arguments
				bannerAdapter?.addFragment(fragment, sticker.title ?: "")
			}
		}
		// Falls back to a width of 100 when the fragment has no context.
		val widthPixels = context?.resources?.displayMetrics?.widthPixels ?: 100
		val params = mBannerViewPager.layoutParams
		// The banner height keeps a 608:1080 ratio to the screen width. For example, a width of
		// 720 gives 720 * 608 / 1080 = 405.33, which is truncated to 405.
		params.height = (widthPixels.toDouble() * 608.toDouble() / 1080.toDouble()).toInt()
		mBannerViewPager.adapter = bannerAdapter
		bannerAdapter?.notifyDataSetChanged()
		// Setting the limit to the page count keeps every banner page alive off screen.
		mBannerViewPager.offscreenPageLimit = bannerAdapter?.count ?: 0
	}

	/**
	 * onPackRemove is the only member without a body, so implementers must supply it. The other
	 * three do nothing by default.
	 */
	interface StickerPackListener {
		fun onPackClick(view: View, pack: KStickersPack) {

		}
		fun onPackLongClick(view: View, pack: KStickersPack) {

		}
		fun onPackInstall(view: View, pack: KStickersPack) {

		}
		fun onPackRemove(view: View, pack: KStickersPack)
	}

	/**
	 * Expands the app bar first. It then asks the adapter for the fragment at the current tab and
	 * refreshes it only if that fragment is Refreshable.
	 */
	override fun refresh() {
		appBarLayout?.setExpanded(true)
		val fragment = pagerAdapter?.instantiateItem(mViewPager, mViewPager.currentItem)
		if (fragment is Refreshable)
			fragment.refresh()
	}

	override fun onResume() {
		super.onResume()
		// Rebuilds the banner from the cache when the adapter exists but has no pages, as after
		// onSaveInstanceState. A null adapter does not compare equal to 0.
		if (bannerAdapter?.count == 0) {
			val list = VKList<KStickersPack>()
			for (i in StickersCache.packIds) {
				list.add(StickersCache.packs[i])
			}
			onStickersLoaded(list)
		}
		if (context != null) {
			// Uses the toolbar color here, while onCreateView applies the theme color.
			val color = ThemeUtils.getToolbarColor(context!!)
			mToolbar.setBackgroundColor(color)
			mTabLayout.setBackgroundColor(color)
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.fragment_shop_stickers, container, false)
		ButterKnife.bind(this, view)
		appBarLayout = view.findViewById(R.id.appBarLayout)
		setHasOptionsMenu(true)
		val activity = activity
		if (activity is AppCompatActivity) {
			activity.setSupportActionBar(mToolbar)
			val actionBar = activity.supportActionBar
			actionBar?.setDisplayHomeAsUpEnabled(true)
			actionBar?.setDisplayShowHomeEnabled(true)
			actionBar?.title = activity.getString(R.string.stickers_store)
		}
		if (context != null) {
			val color = ThemeUtils.getThemeColor(context!!)
			mToolbar.setBackgroundColor(color)
			mTabLayout.setBackgroundColor(color)
		}
		// The adapter is kept in a field across view recreation, so the two tabs are added only
		// once.
		if (pagerAdapter == null) {
			pagerAdapter = StickersPagerAdapter(childFragmentManager)
			val generalFragment = GeneralStickersFragment()
			val additionalFragment = AdditionalStickersFragment()
			pagerAdapter?.addFragment(generalFragment, getString(R.string.shop_general))
			pagerAdapter?.addFragment(additionalFragment, getString(R.string.shop_additional))
		}
		mViewPager.adapter = pagerAdapter
		// A count of 2 keeps both tab fragments alive.
		mViewPager.offscreenPageLimit = pagerAdapter?.count ?: 0
		mTabLayout.setupWithViewPager(mViewPager)
		return view
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			// Navigates up through AppCompat when possible, and otherwise finishes the activity.
			android.R.id.home -> {
				val activity = activity
				if (activity is AppCompatActivity) {
					activity.onSupportNavigateUp()
				} else {
					activity?.finish()
				}
				return true
			}
			R.id.action_settings -> {
				SettingsDialog.build(childFragmentManager).show()
				return true
			}
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setHasOptionsMenu(true)
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		// Banner pages are dropped on save and rebuilt from StickersCache when the state is
		// restored or the fragment resumes.
		bannerAdapter?.clearFragments()
		bannerAdapter?.notifyDataSetChanged()
	}

	override fun onActivityCreated(savedInstanceState: Bundle?) {
		super.onActivityCreated(savedInstanceState)
		// Only a restore from saved state triggers the rebuild, since the saved banner pages were
		// cleared.
		if (savedInstanceState != null) {
			val list = VKList<KStickersPack>()
			for (i in StickersCache.packIds) {
				list.add(StickersCache.packs[i])
			}
			onStickersLoaded(list)
		}
	}

	/**
	 * When the fragment becomes visible again, it takes back the support action bar and reapplies
	 * the toolbar color.
	 */
	override fun onHiddenChanged(hidden: Boolean) {
		super.onHiddenChanged(hidden)
		if (!hidden) {
			val activity = activity
			if (activity is AppCompatActivity) {
				activity.setSupportActionBar(mToolbar)
			}
			if (context != null) {
				val color = ThemeUtils.getToolbarColor(context!!)
				mToolbar.setBackgroundColor(color)
				mTabLayout.setBackgroundColor(color)
			}
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.shop_stickers_menu, menu)
		super.onCreateOptionsMenu(menu, inflater)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	/**
	 * Index i in both lists refers to the same page. addFragment is the only way to add pages, and
	 * it keeps the two lists aligned. getItem and getPageTitle throw for positions outside them.
	 */
	inner class StickersPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
		private val mFragmentList: ArrayList<Fragment> = arrayListOf()
		private val mFragmentTitleList: ArrayList<String> = arrayListOf()

		override fun getCount(): Int {
			return mFragmentList.size
		}

		override fun getItem(position: Int): Fragment {
			return mFragmentList[position]
		}

		override fun getPageTitle(position: Int): CharSequence? {
			return mFragmentTitleList[position]
		}

		/**
		 * This only empties the lists; it does not touch fragments already in the FragmentManager.
		 * Callers must then call notifyDataSetChanged.
		 */
		fun clearFragments() {
			mFragmentList.clear()
			mFragmentTitleList.clear()
		}

		fun addFragment(fragment: Fragment, title: String) {
			mFragmentList.add(fragment)
			mFragmentTitleList.add(title)
		}
	}

	companion object

}
