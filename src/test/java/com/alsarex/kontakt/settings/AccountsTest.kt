package com.alsarex.kontakt.settings

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import api.APIManager
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.R
import com.alsarex.kontakt.database.AccountStorage
import com.alsarex.kontakt.database.ConversationStorage
import com.alsarex.kontakt.activity.MultiAccountSettingsActivity
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.open
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.openSettings
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.row
import com.google.android.material.bottomnavigation.BottomNavigationView
import io.realm.Realm
import io.realm.RealmObject
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** Several accounts: one added through the sign-in page, the first switched back to, then the second removed. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AccountsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun aSecondAccountIsAddedTheFirstSwitchedBackToAndTheSecondRemoved() {
        // as in a new process, no account user is kept from an earlier test's app: the main screen
        // then asks for it with the start info and stores it in the background for the accounts
        // list, which reads it as it opens
        APIManager.clearSession()
        val start = AppStart.launchAndSignIn(servers)
        assertTrue(AppDriver.waitUntil { stored(AccountStorage::class.java, "id", 100) > 0 })
        val accounts = open(openSettings(start), "Accounts")
        assertEquals(MultiAccountSettingsActivity::class.java, accounts.javaClass)
        assertTrue(AppDriver.waitUntil { "Ivan Petrov" in AppDriver.visibleTexts(accounts) })

        // adding one signs out to the sign-in screen, which lists the account kept
        val login = open(accounts, "Add account")
        assertEquals(LoginActivity::class.java, login.javaClass)
        assertTrue(AppDriver.waitUntil { "Ivan" in AppDriver.visibleTexts(login) })
        assertTrue(AppStart.signIn(login, servers, "dmitry@example.com", "secret-104"))
        val second = main(AppStart.follow(login))
        assertEquals(104, APIManager.getUserId())
        second.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_messages
        assertTrue(AppDriver.waitUntil { stored(ConversationStorage::class.java, "myId", 104) > 0 })

        val both = open(openSettings(second), "Accounts")
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(both).containsAll(listOf("Dmitry Orlov", "Ivan Petrov")) })
        // only what the tap starts is followed
        shadowOf(both).clearNextStartedActivities()
        row(both, "Ivan Petrov").performClick()
        val first = main(AppStart.follow(both))
        assertEquals(100, APIManager.getUserId())

        // removing the second account (its row's close button, then Yes) drops what was stored for it
        val again = open(openSettings(first), "Accounts")
        assertTrue(AppDriver.waitUntil { "Dmitry Orlov" in AppDriver.visibleTexts(again) })
        row(again, "Dmitry Orlov").findViewById<View>(R.id.close).performClick()
        assertTrue(AppDriver.waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(AppDriver.waitUntil { stored(AccountStorage::class.java, "id", 104) == 0 })
        assertEquals(0, stored(ConversationStorage::class.java, "myId", 104))
        assertTrue(stored(AccountStorage::class.java, "id", 100) > 0)
    }

    private fun stored(table: Class<out RealmObject>, field: String, id: Int) =
        Realm.getDefaultInstance().use { it.where(table).equalTo(field, id).findAll().size }

    /** Follows the app from [screen] to its main screen. */
    private fun main(screen: Activity): Activity {
        var s = screen
        while (s !is MainActivity) s = AppStart.follow(s)
        return s
    }
}
