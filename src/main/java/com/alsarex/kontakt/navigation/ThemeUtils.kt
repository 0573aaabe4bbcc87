/*
 * Gathers one-line forwarders to the app's Context, Fragment and value extensions for colors,
 * drawables, app bars, formatting, documents, stored preferences and navigation. The object keeps
 * no state: each call passes its arguments to one extension and returns that result. Many names
 * share a target; for example, five color getters all return getSelectedColor, so callers get the
 * same value whichever alias they use.
 */
package com.alsarex.kontakt.navigation

import android.app.Activity
import android.content.Context
import android.graphics.drawable.Drawable
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.kontakt.extensions.applyAppBarColor
import app.kontakt.extensions.applyCommentPadding
import app.kontakt.extensions.applyFragmentSystemBars
import app.kontakt.extensions.copyDocument
import app.kontakt.extensions.copyToClipboard
import app.kontakt.extensions.findUserById
import app.kontakt.extensions.formatCount
import app.kontakt.extensions.getFileName
import app.kontakt.extensions.getFriendsSortType
import app.kontakt.extensions.getPaidTemplateCategories
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.getTextSize
import app.kontakt.extensions.getToolbarColor
import app.kontakt.extensions.isNightTheme
import app.kontakt.extensions.layoutPostTreeInContext
import app.kontakt.extensions.openGroup
import app.kontakt.extensions.openLink
import app.kontakt.extensions.openMessage
import app.kontakt.extensions.openSearchFriendsGroups
import app.kontakt.extensions.openUrl
import app.kontakt.extensions.openUserProfile
import app.kontakt.extensions.pluralize
import app.kontakt.extensions.resolveDrawableAttr
import app.kontakt.extensions.saveDocument
import app.kontakt.extensions.savePaidTemplatesCategory
import app.kontakt.extensions.tintSwitch
import app.util2.themeColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.Doc
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.User
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.vk.sdk.api.model.VKApiPhotoSize
import com.vk.sdk.api.model.VKPhotoSizes
import java.io.File

object ThemeUtils {

    /**
     * accentColor through getInputColor all return the selected color. Pointing one alias at
     * another target would make it differ from the rest.
     */
    fun accentColor(context: Context): Int = context.getSelectedColor()

    fun getAccentColor(context: Context): Int = context.getSelectedColor()

    fun getThemeColor(context: Context): Int = context.getSelectedColor()

    fun getRefreshColor(context: Context): Int = context.getSelectedColor()

    fun getInputColor(context: Context): Int = context.getSelectedColor()

    /**
     * getToolbarColor and getPrimaryColor both read the toolbar color. The explicit context
     * receiver makes the call resolve to the extension rather than to this member.
     */
    fun getToolbarColor(context: Context): Int = context.getToolbarColor()

    fun getPrimaryColor(context: Context): Int = context.getToolbarColor()

    /**
     * Background and surface resolve theme attributes; surface uses the app's R.attr.colorSurface,
     * not a platform attribute.
     */
    fun getBackgroundColor(context: Context): Int = context.themeColor(android.R.attr.colorBackground)

    fun getSurfaceColor(context: Context): Int = context.themeColor(R.attr.colorSurface)

    /**
     * Three names resolve the same textColorPrimary attribute, so they cannot differ from each
     * other.
     */
    fun getTextColor(context: Context): Int = context.themeColor(android.R.attr.textColorPrimary)

    fun getThemeTextColor(context: Context): Int = context.themeColor(android.R.attr.textColorPrimary)

    fun getDefaultColor(context: Context): Int = context.themeColor(android.R.attr.textColorPrimary)

    /**
     * isNightMode and isDarkTheme run the same check.
     */
    fun isNightMode(context: Context): Boolean = context.isNightTheme()

    fun isDarkTheme(context: Context): Boolean = context.isNightTheme()

    /**
     * The extension's text size is converted to Float; no unit scaling happens here.
     */
    fun getTextSize(context: Context): Float = context.getTextSize().toFloat()

    /**
     * Four names resolve a drawable from a theme attribute id, and each may return null.
     */
    fun resolveAttr(context: Context, attr: Int): Drawable? = context.resolveDrawableAttr(attr)

    fun getAttrDrawable(context: Context, attr: Int): Drawable? = context.resolveDrawableAttr(attr)

    fun getThemeDrawable(context: Context, attr: Int): Drawable? = context.resolveDrawableAttr(attr)

    fun getDrawableFromAttr(context: Context, attr: Int): Drawable? = context.resolveDrawableAttr(attr)

    /**
     * Four aliases pass the app bar, toolbar and tab layout, any of which may be null, to
     * applyAppBarColor.
     */
    fun applyTheme(context: Context, appBarLayout: AppBarLayout?, toolbar: Toolbar?, tabLayout: TabLayout?) =
        context.applyAppBarColor(appBarLayout, toolbar, tabLayout)

    fun applyAppBarTheme(context: Context, appBarLayout: AppBarLayout?, toolbar: Toolbar?, tabLayout: TabLayout?) =
        context.applyAppBarColor(appBarLayout, toolbar, tabLayout)

    fun applyToolbarColors(context: Context, appBarLayout: AppBarLayout?, toolbar: Toolbar?, tabLayout: TabLayout?) =
        context.applyAppBarColor(appBarLayout, toolbar, tabLayout)

    fun applyToolbarTheme(context: Context, appBarLayout: AppBarLayout?, toolbar: Toolbar?, tabLayout: TabLayout?) =
        context.applyAppBarColor(appBarLayout, toolbar, tabLayout)

    /**
     * These two leave out the tab layout and call the two-argument form of applyAppBarColor.
     */
    fun applyAppBarStyle(context: Context, appBarLayout: AppBarLayout?, toolbar: Toolbar?) =
        context.applyAppBarColor(appBarLayout, toolbar)

    fun setupAppBar(context: Context, appBarLayout: AppBarLayout?, toolbar: Toolbar?) =
        context.applyAppBarColor(appBarLayout, toolbar)

    /**
     * updateTheme and refreshTheme both apply the fragment's system bar styling.
     */
    fun updateTheme(fragment: Fragment) = fragment.applyFragmentSystemBars()

    fun refreshTheme(fragment: Fragment) = fragment.applyFragmentSystemBars()

    fun applySwitchTint(switch: SwitchCompat) = switch.tintSwitch()

    /**
     * Both format names forward to the same Int extension.
     */
    fun formatCount(count: Int): String = count.formatCount()

    fun getFormattedCount(count: Int): String = count.formatCount()

    /**
     * endings is passed on as given; the extension decides which entry a count picks.
     */
    fun pluralize(count: Int, endings: Array<String>): String = count.pluralize(endings)

    fun pluralForm(count: Int, endings: Array<String>): String = count.pluralize(endings)

    fun getPlural(count: Int, endings: Array<String>): String = count.pluralize(endings)

    /**
     * The call is fully qualified because, inside this object, an unqualified
     * pickPhotoSize(viewWidth, photos) would resolve to this member and call itself forever.
     */
    fun pickPhotoSize(viewWidth: Int, photos: VKPhotoSizes?): VKApiPhotoSize? =
        app.kontakt.extensions.pickPhotoSize(viewWidth, photos)

    /**
     * fileName and getFileName are aliases; the explicit File receiver selects the extension over
     * this member.
     */
    fun fileName(file: File): String = file.getFileName()

    fun getFileName(file: File): String = file.getFileName()

    /**
     * The argument order changes: text becomes the receiver, followed by context and the nullable
     * label.
     */
    fun copyToClipboard(text: String, context: Context, label: String?) = text.copyToClipboard(context, label)

    /**
     * copyDoc takes a Fragment while downloadDoc takes an Activity, matching the receivers of the
     * two extensions.
     */
    fun copyDoc(fragment: Fragment, doc: Doc) = fragment.copyDocument(doc)

    fun downloadDoc(activity: Activity, doc: Doc) = activity.saveDocument(doc)

    /**
     * The result is nullable, so callers must handle the case where no user matches.
     */
    fun findUserById(users: List<User>, id: Int): User? = users.findUserById(id)

    fun getFriendsSortType(context: Context): Int = context.getFriendsSortType()

    /**
     * Returns the stored paid template category ids as an ArrayList.
     */
    fun getPurchasedCategoryIds(context: Context): ArrayList<Int> = context.getPaidTemplateCategories()

    fun addPurchasedCategory(context: Context, categoryId: Int) = context.savePaidTemplatesCategory(categoryId)

    /**
     * measurePost and measureComment pass width and height unchanged to their extensions.
     */
    fun measurePost(post: Post, context: Context, width: Int, height: Int) = post.layoutPostTreeInContext(context, width, height)

    fun measureComment(comment: Comment, context: Context, width: Int, height: Int) = comment.applyCommentPadding(context, width, height)

    /**
     * The two openUrl overloads differ only in argument order, and both accept a null context
     * here.
     */
    fun openUrl(context: Context?, url: String) = url.openUrl(context)

    fun openUrl(url: String, context: Context?) = url.openUrl(context)

    fun openLink(link: Link, context: Context) = link.openLink(context)

    fun openMessage(context: Context, message: Message) = context.openMessage(message)

    fun openProfile(context: Context, user: User) = context.openUserProfile(user)

    fun openUserProfile(context: Context, user: User) = context.openUserProfile(user)

    fun openGroupProfile(context: Context, group: Group) = context.openGroup(group)

    /**
     * openSearch and openFriendsSearch are aliases that pass the tab and user id on.
     */
    fun openSearch(context: Context, tab: Int, userId: Int) = context.openSearchFriendsGroups(tab, userId)

    fun openFriendsSearch(context: Context, tab: Int, userId: Int) = context.openSearchFriendsGroups(tab, userId)
}
