package com.alsarex.kontakt.people

import app.products.FirstFeatureProduct
import billing.FeatureFlags
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.FriendsUsesAppActivity
import com.alsarex.kontakt.activity.UserAppsActivity
import com.android.billingclient.api.TestPurchases
import com.google.android.material.bottomnavigation.BottomNavigationView
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * A friend's apps from their profile's menu, and the friends who use one. The screen is a paid
 * feature (the ads-free purchase): the billing stand-in, set by test code, reports it bought when
 * the app starts; afterwards the stand-in and the app's flag go back to unpaid.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class FriendsAppsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @After
    fun unpaid() {
        TestPurchases.clear()
        FeatureFlags.setFirstFeaturePurchased(false)
    }

    @Test
    fun listsTheAppsAFriendUsesAndTheFriendsWhoUseOne() {
        TestPurchases.own(FirstFeatureProduct.id)
        val screen = AppStart.launchAndSignIn(servers)
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_friends
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(screen) })
        PeopleScreens.tap(screen, "Anna Smirnova")
        val profile = AppStart.follow(screen)
        assertTrue(AppDriver.waitUntil { "On holiday" in AppDriver.visibleTexts(profile) })

        shadowOf(profile).clickMenuItem(R.id.more_menu_apps)
        val apps = AppStart.follow(profile)
        assertEquals(UserAppsActivity::class.java, apps.javaClass)
        // Anna uses Pocket Chess (listed among the official apps, its name prefixed); only Boris uses Like Counter
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(apps).any { it.endsWith("Pocket Chess") } })
        assertFalse(AppDriver.visibleTexts(apps).any { it.endsWith("Like Counter") })

        PeopleScreens.tap(apps, AppDriver.visibleTexts(apps).first { it.endsWith("Pocket Chess") })
        val users = AppStart.follow(apps)
        assertEquals(FriendsUsesAppActivity::class.java, users.javaClass)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(users).containsAll(listOf("Anna Smirnova", "Chloe Martin")) })
        assertFalse("Boris Ivanov" in AppDriver.visibleTexts(users))
    }
}
