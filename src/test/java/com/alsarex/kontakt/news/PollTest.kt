/*
 * Checks voting in a feed post's poll: casting a vote, taking it back, and listing an answer's
 * voters once the user has voted. pollRow scrolls the feed to the poll's row. tapAnswer taps the
 * clickable view around an answer's text. pick chooses an entry in the pop-up window that tap
 * opens. Each test chains the three, then checks the stub's vote record through votes and the
 * shown percentages through NewsScreen.texts.
 */
package com.alsarex.kontakt.news

import android.view.View
import com.alsarex.kontakt.activity.VotersActivity
import androidx.fragment.app.Fragment
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import kontakt.stubs.server.StubServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A poll in a feed post: voting, taking the vote back, and the list of who voted. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class PollTest {

    private lateinit var servers: StubServers

    @Before
    fun startServers() { servers = AppDriver.startServers() }

    @After
    fun stopApp() = AppDriver.stopApp()

    private val poll = "Poll of the week."

    /**
     * Reads the user ids who voted for one answer of poll -1_1 from the stub's live data; !! fails
     * if the poll or answer key is missing. The tests tap Flows and check 12, and tap Sealed
     * classes and check 13.
     */
    private fun votes(answer: Long) = servers.apiData().pollVotes["-1_1"]!![answer]!!

    /** Scrolls the feed until the poll's row shows. */
    private fun pollRow(feed: Fragment): View {
        val list = NewsScreen.list(feed)
        // Waits for more than five rows, so the search does not run over a list that is still
        // filling.
        AppDriver.waitUntil { (list.adapter?.itemCount ?: 0) > 5 }
        // Each pass checks the shown rows before scrolling on. The call after the loop covers the
        // last position, and its !! fails if the poll never showed.
        for (i in 0 until list.adapter!!.itemCount) {
            NewsScreen.row(feed, poll)?.let { return it }
            list.scrollToPosition(i)
            AppDriver.waitUntil { true }
        }
        return NewsScreen.row(feed, poll)!!
    }

    /** Taps the answer row whose text starts with [answer]. */
    private fun tapAnswer(feed: Fragment, answer: String) {
        // A prefix match finds the answer whatever else shares its text.
        var v: View? = PeopleLikeTaps.find(pollRow(feed)) { it.startsWith(answer) }
        // Climbs to the nearest ancestor with a click listener, since the text itself may take no
        // clicks.
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
        AppDriver.waitUntil { true }
    }

    /** Picks [item] in the pop-up menu that is showing. */
    private fun pick(item: String) {
        // The latest pop-up window is the one the tap just opened; its ListView is found by
        // walking its content view.
        val list = PeopleLikeTaps.listIn(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView)
        // Matches entries by their toString; first throws if no entry has this text.
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        // Clicks the item with a view from the adapter, its position and its id, as a tap on that
        // row would.
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        AppDriver.waitUntil { true }
    }

    @Test
    fun aVoteIsCountedShownAndTakenBack() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        tapAnswer(feed, "Flows")
        pick("Vote")
        // The signed-in user must now be among the voters for answer 12.
        assertTrue(AppDriver.waitUntil { servers.userId().toLong() in votes(12) })
        // the answers now show their votes: Coroutines 2 of 4, Flows 2 of 4
        assertTrue(AppDriver.waitUntil { NewsScreen.texts(pollRow(feed)).count { it == "50.0 %" } == 2 })

        tapAnswer(feed, "Flows")
        pick("Cancel vote")
        assertTrue(AppDriver.waitUntil { servers.userId().toLong() !in votes(12) })
        // With the vote gone, no answer shows 50.0 % any longer.
        assertTrue(AppDriver.waitUntil { "50.0 %" !in NewsScreen.texts(pollRow(feed)) })
    }

    @Test
    fun theVotersOfAnAnswerAreListedOnceTheUserHasVoted() {
        val screen = AppStart.launchAndSignIn(servers)
        val feed = NewsScreen.openPage(screen, 0)
        tapAnswer(feed, "Sealed classes")
        pick("Vote")
        assertTrue(AppDriver.waitUntil { servers.userId().toLong() in votes(13) })
        // the row offers the voters once it shows the vote
        assertTrue(AppDriver.waitUntil { NewsScreen.texts(pollRow(feed)).any { it.endsWith(" %") } })

        // After voting, a different answer is tapped: its menu offers Voters.
        tapAnswer(feed, "Coroutines")
        pick("Voters")
        val voters = AppStart.follow(screen)
        assertEquals(VotersActivity::class.java, voters.javaClass)
        // Both voters' names must be listed together on the voters screen.
        assertTrue(AppDriver.waitUntil { AppDriver.visibleTexts(voters).containsAll(listOf("Anna Smirnova", "Boris Ivanov")) })
    }
}
