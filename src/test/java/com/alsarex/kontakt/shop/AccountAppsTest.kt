/*
 * Checks the apps item in the profile tab's menu against the ads-free purchase. While the product
 * is unpaid, the item shows a purchase dialog and starts no UserAppsActivity. Once the product is
 * owned, the same click opens that screen with the account's apps listed. Each test gets fresh
 * servers from startServers. The two @After methods stop the app and reset the owned purchases and
 * the ads-free flag, so a purchase made in one test does not carry into the next. Checks poll
 * through AppDriver.waitUntil because screens load asynchronously.
 */
package com.alsarex.kontakt.shop

import android.widget.Button
import app.products.FirstFeatureProduct
import billing.FeatureFlags
import com.alsarex.kontakt.R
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
import org.robolectric.shadows.ShadowDialog

/** The account's own apps, from the profile tab's menu: a paid feature (the ads-free purchase). */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AccountAppsTest {

    /**
     * Set anew before each test and handed to AppStart, so the signed-in app reads this test's
     * data.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @After
    fun unpaid() {
        // Empties the owned list, so later purchase queries report nothing bought.
        TestPurchases.clear()
        // The flag is lowered separately because clearing the owned list does not touch it.
        FeatureFlags.setFirstFeaturePurchased(false)
    }

    @Test
    fun theAppsAreOfferedForPurchaseWhileUnpaidAndListedOnceBought() {
        val screen = AppStart.launchAndSignIn(servers)
        // Selecting the item is what switches to the profile; the wait below polls for a profile
        // text before the menu is used.
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        assertTrue(AppDriver.waitUntil { "Writing stubs" in AppDriver.visibleTexts(screen) })

        // Robolectric's shadow fires the menu item directly, so no overflow menu has to be opened
        // on screen.
        shadowOf(screen).clickMenuItem(R.id.more_menu_apps)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Remove ads $0.99", dialog.findViewById<Button>(R.id.buy).text.toString())
        // Drains every intent the activity has started, stopping at the first null. None may
        // target UserAppsActivity, which shows the unpaid click only opened the dialog. Draining
        // also empties the queue before the later follow.
        assertTrue(generateSequence { shadowOf(screen).nextStartedActivity }.none { it.component?.className == UserAppsActivity::class.java.name })
        dialog.dismiss()

        // Adds the product to the owned list and reports it to the latest billing client's
        // listener, as a purchase made outside the app.
        TestPurchases.own(FirstFeatureProduct.id)
        // Waits for the app to turn that report into the ads-free flag; the click below then
        // checks the effect.
        AppDriver.waitUntil { FeatureFlags.isAdFree() }
        shadowOf(screen).clickMenuItem(R.id.more_menu_apps)
        // follow returns the activity that the click started.
        val apps = AppStart.follow(screen)
        assertEquals(UserAppsActivity::class.java, apps.javaClass)
        // the account uses Pocket Chess (listed among the official apps, its name prefixed), not Like Counter
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(apps).any { it.endsWith("Pocket Chess") } })
        // Checked once, not polled, because the positive wait above already let the list load.
        assertFalse(AppDriver.visibleTexts(apps).any { it.endsWith("Like Counter") })
    }
}
