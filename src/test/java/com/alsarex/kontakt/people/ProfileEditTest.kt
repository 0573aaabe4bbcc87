/*
 * Tests the profile editor end to end: each test opens it from the profile tab, changes fields,
 * picks values in dialogs or another screen, and saves. Saving shows a confirmation dialog that
 * save accepts. The tests then check the account's JSON in the stub server's data and, where the
 * editor loads the saved profile again, its shown texts. Dialogs are reached through
 * ShadowDialog's latest dialog, so each step works on the dialog opened just before it.
 */
package com.alsarex.kontakt.people

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.ProfileEditActivity
import com.alsarex.kontakt.activity.SelectUserActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog

/** The profile editor, opened from the profile tab's button. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class ProfileEditTest {

    /**
     * Started before each test; the account's saved fields are read back from its data.
     */
    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    /** The editor, opened from the profile tab's button, once it shows the loaded profile. */
    private fun openEditor(): Activity {
        // Signs in and lands on the main screen, whose bottom navigation is used next.
        val screen = AppStart.launchAndSignIn(servers)
        // check throws with the landing activity's class and its texts, so a sign-in that stops
        // elsewhere fails with that context instead of a null view on the next line.
        check(screen.findViewById<View>(R.id.bottom_navigation) != null) { "the sign-in landed on ${screen.javaClass.simpleName}: ${AppDriver.visibleTexts(screen)}" }
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_profile
        // The status text shows only once the profile has loaded, and only then is its Edit
        // profile button tapped.
        assertTrue(AppDriver.waitUntil { "Writing stubs" in AppDriver.visibleTexts(screen) })
        PeopleScreens.tap(screen, "Edit profile")
        val edit = AppStart.follow(screen)
        assertEquals(ProfileEditActivity::class.java, edit.javaClass)
        // The editor loads the profile by itself; country, city and status must all show before
        // any field is changed.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(edit).containsAll(listOf("Russia", "Moscow", "Writing stubs")) })
        return edit
    }

    /** Saves and confirms the list of changed fields. */
    private fun save(edit: Activity) {
        // The save button opens a dialog listing the changed fields; the cast assumes the latest
        // dialog is an AlertDialog, and its positive button sends the changes.
        edit.findViewById<View>(R.id.profile_edit_save_changes).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun savesStatusSexAndTheCityPickedAndShowsThemAgain() {
        val edit = openEditor()

        edit.findViewById<EditText>(R.id.status_edit_text).setText("Testing profiles")
        edit.findViewById<View>(R.id.buttonFemale).performClick()
        edit.findViewById<View>(R.id.edittext_city).performClick()
        // The city field opens a bottom sheet picker; the test first waits for the sheet and then
        // for its list to hold Kazan.
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog })
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(AppDriver.waitUntil { "Kazan" in PeopleScreens.texts(picker) })
        PeopleScreens.tap(picker, "Kazan")
        save(edit)

        // The account's JSON in the stub data; !! fails if the stub has no such user.
        val me = servers.apiData().users[100L]!!
        assertTrue(AppDriver.waitUntil { me["status"].asString == "Testing profiles" })
        // Picking Female is expected to be saved as sex 1.
        assertEquals(1, me["sex"].asInt)
        assertEquals("Kazan", me["city"].asJsonObject["title"].asString)
        // the editor loads the saved profile again
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(edit).containsAll(listOf("Kazan", "Testing profiles")) })
    }

    @Test
    fun theCityClearedWithItsIconIsClearedOnTheServer() {
        val edit = openEditor()
        edit.findViewById<View>(R.id.clear_city).performClick()
        save(edit)

        val me = servers.apiData().users[100L]!!
        // Clearing the city removes the key entirely, while the country is kept.
        assertTrue(AppDriver.waitUntil { !me.has("city") })
        assertEquals("Russia", me["country"].asJsonObject["title"].asString)
    }

    @Test
    fun savesTheNameTheBirthdayPickedAndTheCountryPicked() {
        val edit = openEditor()
        // The loaded birthday is shown as day, month and year, separated by dots.
        assertEquals("12.04.1990", edit.findViewById<EditText>(R.id.bdate_edit_text).text.toString())

        edit.findViewById<EditText>(R.id.name_edit_text).setText("Ivan")
        edit.findViewById<EditText>(R.id.last_name_edit_text).setText("Sidorov")
        edit.findViewById<View>(R.id.bdate_edit_text).performClick()
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from 0, so 5 is June: the date is saved and shown as
        // "20.06.1991".
        date.updateDate(1991, 5, 20)
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        edit.findViewById<View>(R.id.edittext_country).performClick()
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog() is BottomSheetDialog })
        val picker = ShadowDialog.getLatestDialog().window!!.decorView
        assertTrue(AppDriver.waitUntil { "France" in PeopleScreens.texts(picker) })
        PeopleScreens.tap(picker, "France")
        save(edit)

        val me = servers.apiData().users[100L]!!
        // Saving runs in the background, so the wait is on one field; the other fields are then
        // read directly.
        assertTrue(AppDriver.waitUntil { me["last_name"].asString == "Sidorov" })
        assertEquals("Ivan", me["first_name"].asString)
        assertEquals("20.06.1991", me["bdate"].asString)
        assertEquals("France", me["country"].asJsonObject["title"].asString)
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(edit).containsAll(listOf("Sidorov", "20.06.1991", "France")) })
    }

    @Test
    fun savesTheRelationWithThePartnerChosenAmongTheFriends() {
        val edit = openEditor()
        // Index 3 is expected to be saved as relation 3, shown as "Engaged"; the partner button
        // shows only after the selection has been handled.
        edit.findViewById<Spinner>(R.id.spinner_marital_status).setSelection(3)
        assertTrue(AppDriver.waitUntil { edit.findViewById<View>(R.id.choose_partner).isShown })
        edit.findViewById<View>(R.id.choose_partner).performClick()
        val select = AppStart.follow(edit)
        assertEquals(SelectUserActivity::class.java, select.javaClass)
        // the account is a man: women are offered, his friends among them first
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(select).containsAll(listOf("Anna Smirnova", "Chloe Martin")) })
        assertFalse("Boris Ivanov" in AppDriver.visibleTexts(select))

        PeopleScreens.tap(select, "Anna Smirnova")
        // Tapping a user ends the picker with its result set.
        assertTrue(select.isFinishing)
        // Robolectric does not hand the finished screen's result back by itself; receiveResult
        // passes the picker's request intent, result code and data to the editor.
        shadowOf(edit).receiveResult(select.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(edit) })
        save(edit)

        val me = servers.apiData().users[100L]!!
        // has guards the read while the save is still pending; 101 is the id of the friend picked.
        assertTrue(AppDriver.waitUntil { me.has("relation") && me["relation"].asInt == 3 })
        assertEquals(101, me["relation_partner"].asJsonObject["id"].asInt)
        // the editor loads the saved partner again
        assertTrue(AppDriver.waitUntil { "Anna Smirnova" in AppDriver.visibleTexts(edit) && "Engaged" in AppDriver.visibleTexts(edit) })
    }

    @Test
    fun aBirthdayTypedInAnotherPatternStillOpensThePicker() {
        val edit = openEditor()
        // A date in another pattern must not keep the picker from opening.
        edit.findViewById<EditText>(R.id.bdate_edit_text).setText("1990-04-12")
        edit.findViewById<View>(R.id.bdate_edit_text).performClick()
        // No wait is needed: the dialog is checked straight after the click.
        assertTrue(ShadowDialog.getLatestDialog() is DatePickerDialog)
    }

    @Test
    fun keepsTheRelationChosenWhenTheSexIsChanged() {
        val edit = openEditor()
        edit.findViewById<Spinner>(R.id.spinner_marital_status).setSelection(1)
        // Gives the relation picked time to take effect before the sex button is pressed, the
        // order this test checks.
        AppDriver.waitUntil { true }
        edit.findViewById<View>(R.id.buttonFemale).performClick()
        // the spinner reports its selection once it is laid out again
        AppDriver.waitUntil { true }
        save(edit)

        val me = servers.apiData().users[100L]!!
        assertTrue(AppDriver.waitUntil { me["sex"].asInt == 1 })
        // ?. gives null when the relation is missing, so the check fails as a mismatch rather than
        // with an exception.
        assertEquals(1, me["relation"]?.asInt)
    }

    @Test
    fun clearDropsTheTextTypedIntoAnEmptyField() {
        val edit = openEditor()
        // the account has no home town
        edit.findViewById<EditText>(R.id.home_town_edit_text).setText("Tula")
        edit.findViewById<View>(R.id.buttonFemale).performClick()
        // After clear, saving must report no changes; save is not used here, because it would
        // press the dialog's positive button.
        edit.findViewById<View>(R.id.button_clear).performClick()
        edit.findViewById<View>(R.id.profile_edit_save_changes).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue("Nothing has been changed" in PeopleScreens.texts(dialog.window!!.decorView))
    }
}
