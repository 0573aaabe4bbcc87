package com.alsarex.kontakt.settings

import android.app.Activity
import api.APIManager
import com.alsarex.kontakt.LoginActivity
import com.alsarex.kontakt.MainActivity
import com.alsarex.kontakt.activity.MultiAccountSettingsActivity
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.open
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.openSettings
import com.alsarex.kontakt.settings.SettingsScreenTest.Companion.row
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

/** Several accounts: one added through the sign-in page, then the first switched back to. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AccountsTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    @Test
    fun aSecondAccountIsAddedAndTheFirstSwitchedBackTo() {
        // as in a new process, no account user is kept from an earlier test's app: the main screen
        // then asks for it with the start info and stores it for the accounts list
        APIManager.clearSession()
        val accounts = open(openSettings(AppStart.launchAndSignIn(servers)), "Accounts")
        assertEquals(MultiAccountSettingsActivity::class.java, accounts.javaClass)
        assertTrue(AppDriver.waitUntil { "Ivan Petrov" in AppDriver.visibleTexts(accounts) })

        // adding one signs out to the sign-in screen, which lists the account kept
        val login = open(accounts, "Add account")
        assertEquals(LoginActivity::class.java, login.javaClass)
        assertTrue(AppDriver.waitUntil { "Ivan" in AppDriver.visibleTexts(login) })
        assertTrue(AppStart.signIn(login, servers, "dmitry@example.com", "secret-104"))
        val second = main(AppStart.follow(login))
        assertEquals(104, APIManager.getUserId())

        val both = open(openSettings(second), "Accounts")
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(both).containsAll(listOf("Dmitry Orlov", "Ivan Petrov")) })
        // only what the tap starts is followed
        shadowOf(both).clearNextStartedActivities()
        row(both, "Ivan Petrov").performClick()
        main(AppStart.follow(both))
        assertEquals(100, APIManager.getUserId())
    }

    /** Follows the app from [screen] to its main screen. */
    private fun main(screen: Activity): Activity {
        var s = screen
        while (s !is MainActivity) s = AppStart.follow(s)
        return s
    }
}
