/*
 * Checks the purchase rows of the settings screen against the prices the test billing library
 * gives. The first test finds the ads-free row and three donation rows, then taps a donation and
 * the ads-free row. Neither flow may leave a thank-you toast or set the ads-free flag. The second
 * test grants the product before launch and expects no ads-free row. listTexts scrolls the
 * RecyclerView through every position so rows off screen are read too. @After clears owned
 * purchases and the flag between tests.
 */
package com.alsarex.kontakt.shop

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import app.products.FirstFeatureProduct
import billing.FeatureFlags
import com.alsarex.kontakt.R
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.open
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.openSettings
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.row
import com.android.billingclient.api.TestPurchases
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

/** The purchases of the settings: removing ads and the donations, at the prices that billing gives. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PurchasesTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @After
    fun unpaid() {
        // Both resets are needed: clearing the owned list leaves FeatureFlags unchanged.
        TestPurchases.clear()
        FeatureFlags.setFirstFeaturePurchased(false)
    }

    @Test
    fun theSettingsOfferTheAdsFreeFeatureAndDonationsAtBillingsPrices() {
        // openSettings, from SettingsScreenTest's companion, gets from the signed-in screen to the
        // settings activity.
        val settings = openSettings(AppStart.launchAndSignIn(servers))
        // listTexts finds the row wherever it sits in the list, not only on the first screen.
        assertTrue(AppDriver.waitUntil { "Remove ads $0.99" in listTexts(settings) })

        val donate = open(settings, "Donate to the developer")
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(donate).containsAll(listOf("Small donation $0.99", "Medium donation $0.99", "Large donation $0.99")) })
        // row matches the full title, so the price suffix must match exactly.
        row(donate, "Small donation $0.99").performClick()
        // A predicate that never holds makes waitUntil run out its whole timeout of 500. This
        // gives the purchase flow time to end before the toast is read.
        AppDriver.waitUntil(500) { false } // the stand-in's purchase flow ends cancelled
        // Compares text rather than testing for null: no toast at all, or a toast with other text,
        // both pass.
        assertFalse(ShadowToast.getTextOfLatestToast() == "Thank you for your support!")

        // buying the ads-free feature ends cancelled too: still offered, still showing ads
        row(settings, "Remove ads $0.99").performClick()
        AppDriver.waitUntil(500) { false }
        assertFalse(FeatureFlags.isAdFree())
        // Not polled, since the flow already had its time above.
        assertTrue("Remove ads $0.99" in listTexts(settings))
    }

    @Test
    fun anAccountThatBoughtTheAdsFreeFeatureIsNotOfferedItAgain() {
        // Owned before launch, so the app's first purchase query already reports it.
        TestPurchases.own(FirstFeatureProduct.id)
        val settings = openSettings(AppStart.launchAndSignIn(servers))
        // Waiting for the donation row proves the list has loaded; otherwise the absence check
        // below could pass on an empty list.
        assertTrue(AppDriver.waitUntil { "Donate to the developer" in listTexts(settings) })
        // startsWith makes the row count as absent whatever price it would carry.
        assertFalse(listTexts(settings).any { it.startsWith("Remove ads") })
    }

    /** The texts of the whole settings list, scrolled through. */
    private fun listTexts(activity: Activity): Set<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Starts from the screen's texts, so a list with no adapter (item count 0) still yields
        // them.
        val texts = AppDriver.visibleTexts(activity).toMutableSet()
        for (position in 0 until (list.adapter?.itemCount ?: 0)) {
            // Brings each position onto the screen in turn; texts gather in a set, so a row seen
            // at several positions counts once.
            list.scrollToPosition(position)
            // The condition holds at once; the call only stands between the scroll and reading the
            // texts.
            AppDriver.waitUntil { true }
            texts += AppDriver.visibleTexts(activity)
        }
        // Returns to the top, so later row lookups in the test start from the first row.
        list.scrollToPosition(0)
        return texts
    }
}
