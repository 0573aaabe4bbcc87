/*
 * Keeps the friend and birthday lists for the whole process in one shared object and turns them
 * into display lists where SectionItem headers sit between users. buildFriendSections and
 * buildBirthdaySections each clear their target first and then refill it. buildBirthdaySections
 * runs fillBirthdays itself, so its two target lists hold fresh data afterwards. Friend sections
 * depend on the input already being in letter order, which sortFriends produces. removeFriend
 * deletes a user by id from every list at once, and sectionsLoaded is only a flag that callers set
 * through setLoaded and that clear resets.
 */
package app.data

import android.content.Context
import app.util.DateCalculator
import app.util.SectionItem
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.BirthdayUser
import com.alsarex.kontakt.model.User
import java.util.Locale
import kotlin.math.min

internal object FriendSectioner {
    val friends: ArrayList<User> = arrayListOf()
    val importantFriends: ArrayList<User> = arrayListOf()
    private val otherFriends: ArrayList<User> = arrayListOf()
    val sectionedFriends: ArrayList<Any> = arrayListOf()
    val upcomingBirthdays: ArrayList<BirthdayUser> = arrayListOf()
    val todayBirthdays: ArrayList<BirthdayUser> = arrayListOf()
    val sectionedBirthdays: ArrayList<Any> = arrayListOf()

    /**
     * Nothing here computes this flag; it only reports what the last setLoaded or clear call left.
     */
    private var sectionsLoaded = false

    fun clear() {
        friends.clear()
        importantFriends.clear()
        otherFriends.clear()
        sectionedFriends.clear()
        upcomingBirthdays.clear()
        todayBirthdays.clear()
        sectionedBirthdays.clear()
        sectionsLoaded = false
    }

    fun isLoaded(): Boolean = sectionsLoaded

    fun setLoaded(loaded: Boolean) {
        sectionsLoaded = loaded
    }

    /**
     * A user counts once when either online flag is true, so a user online on both counts as one.
     */
    fun countOnline(users: List<User>): Int = users.count { it.online || it.online_mobile }

    /**
     * Appends to items without clearing it; a null filter adds nothing, while an empty or blank
     * filter matches every friend because every name contains the empty string.
     */
    fun filterFriends(filter: String?, sexFilter: Int, items: MutableList<Any>) {
        if (filter == null) return
        // A sexFilter of 0 means no sex filter; any other value must equal user.sex exactly.
        if (sexFilter != 0) {
            for (user in friends) {
                if (user.fullName().trim().lowercase(Locale.getDefault()).contains(
                            filter.trim().lowercase(Locale.getDefault())
                        ) && user.sex == sexFilter
                ) {
                    items.add(user)
                }
            }
        } else {
            for (user in friends) {
                if (user.fullName().trim().lowercase(Locale.getDefault()).contains(
                            filter.trim().lowercase(Locale.getDefault())
                        )
                ) {
                    items.add(user)
                }
            }
        }
    }

    /**
     * Same case-insensitive substring match as filterFriends, but over the given list instead of
     * friends and with no sex check.
     */
    fun filterByName(filter: String?, items: MutableList<Any>, users: List<User>) {
        if (filter == null) return
        for (user in users) {
            if (user.fullName().trim().lowercase(Locale.getDefault()).contains(
                        filter.trim().lowercase(Locale.getDefault())
                    )
            ) {
                items.add(user)
            }
        }
    }

    /**
     * Sorts each user with a parseable "day.month" bdate into today or upcoming, after clearing
     * both targets.
     */
    fun fillBirthdays(
        context: Context,
        users: List<User>,
        todayTarget: ArrayList<BirthdayUser>,
        upcomingTarget: ArrayList<BirthdayUser>
    ) {
        todayTarget.clear()
        upcomingTarget.clear()
        val months = context.resources.getStringArray(R.array.months)
        val currentDay = DateCalculator.currentDay
        val currentMonth = DateCalculator.currentMonth
        val currentYear = DateCalculator.currentYear
        // Only the loop holds the object lock, so the clears above and the date reads can
        // interleave with other callers.
        synchronized(this@FriendSectioner) {
            for (user in users) {
                val split = user.bdate.split(".")
                // A bdate with no dot is skipped; a non-numeric day or month makes toInt throw.
                if (split.size < 2) {
                    continue
                }
                val birthdayUser = BirthdayUser(user)
                birthdayUser.day = split[0].toInt()
                birthdayUser.month = split[1].toInt()
                birthdayUser.year = 1000
                // A birthday already passed this year moves to next year, e.g. with currentDay 15
                // and currentMonth 3, 10.3 gets currentYear + 1 while 20.3 keeps currentYear.
                if (birthdayUser.month < currentMonth || birthdayUser.month == currentMonth && birthdayUser.day < currentDay) {
                    birthdayUser.year = currentYear + 1
                } else {
                    birthdayUser.year = currentYear
                }
                birthdayUser.date = "${birthdayUser.day} ${months[birthdayUser.month - 1].lowercase(Locale.getDefault())}"
                // Today's check comes first, so a birthday on the current day never lands in
                // upcoming.
                if (currentDay == birthdayUser.day && currentMonth == birthdayUser.month) {
                    todayTarget.add(birthdayUser)
                } else if (birthdayUser.month in 1..12) {
                    upcomingTarget.add(birthdayUser)
                }
            }
        }
    }

    /**
     * Emits an "important" header and the first importantCount users, then letter headers for the
     * rest, placing a header wherever the letter changes between neighbours.
     */
    fun buildFriendSections(context: Context, importantCount: Int, sexMode: Int, users: List<User>, target: ArrayList<Any>) {
        target.clear()
        if (users.isNotEmpty() && importantCount > 0) {
            target.add(SectionItem(context.getString(R.string.important)))
        }
        val firstSectionSize = min(importantCount, users.size)
        for (i in 0 until firstSectionSize) {
            target.add(users[i])
        }
        // With importantCount equal to or above the list size, every user is already in the
        // important section.
        if (importantCount >= users.size) {
            return
        }
        // sexMode 0 groups by last-name initial and 1 by first-name initial; any other mode emits
        // no users after the important section.
        val letterSelector: ((User) -> Char)? = when (sexMode) {
            0 -> { user -> user.firstLetterLastName.uppercaseChar() }
            1 -> { user -> user.firstLetterFirstName.uppercaseChar() }
            else -> null
        }
        if (letterSelector != null) {
            // The first remaining user always gets a header, since there is no earlier neighbour
            // to compare with.
            target.add(SectionItem(letterSelector(users[firstSectionSize]).toString()))
            target.add(users[firstSectionSize])
            // Example: letters I, I, P after the important users give header I, user, user, header
            // P, user; unsorted input would repeat headers such as I, P, I.
            for (i in firstSectionSize until users.lastIndex) {
                val current = users[i]
                val next = users[i + 1]
                if (letterSelector(current) != letterSelector(next)) {
                    target.add(SectionItem(letterSelector(next).toString()))
                }
                target.add(next)
            }
        }
    }

    fun buildBirthdaySections(
        context: Context,
        users: List<User>,
        todayTarget: ArrayList<BirthdayUser>,
        upcomingTarget: ArrayList<BirthdayUser>,
        target: ArrayList<Any>
    ) {
        target.clear()
        // Sorting by year first puts birthdays left this year before those wrapped into next year,
        // e.g. in month 3 April comes before next February.
        fillBirthdays(context, users, todayTarget, upcomingTarget)
        val sortedUpcoming = upcomingTarget
            .sortedWith(compareBy(BirthdayUser::year, BirthdayUser::month, BirthdayUser::day))
        // upcomingTarget is left empty after this call; only the sorted copy feeds the sections.
        upcomingTarget.clear()
        if (todayTarget.isNotEmpty()) {
            target.add(SectionItem(context.getString(R.string.today)))
            for (user in todayTarget) {
                target.add(user)
            }
        }
        if (sortedUpcoming.isEmpty()) {
            return
        }
        val monthNames = context.resources.getStringArray(R.array.months_title)
        // Headers use the title-form month names, unlike the lowercase names in the date text.
        target.add(SectionItem(monthNames[sortedUpcoming[0].month - 1]))
        target.add(sortedUpcoming[0])
        for (i in 0 until sortedUpcoming.lastIndex) {
            val current = sortedUpcoming[i]
            val next = sortedUpcoming[i + 1]
            // The current month can appear twice, once for days after today and once at the end
            // for days before it, each with its own header.
            if (current.month != next.month) {
                target.add(SectionItem(monthNames[next.month - 1]))
            }
            target.add(next)
        }
    }

    /**
     * Keeps the first importantCount users in their given order and sorts the rest by initial,
     * filling and returning target.
     */
    fun sortFriends(importantCount: Int, sexMode: Int, users: List<User>, target: ArrayList<User>): List<User> {
        target.clear()
        val firstSectionSize = min(importantCount, users.size)
        for (i in 0 until firstSectionSize) {
            target.add(users[i])
        }
        val letterSelector: ((User) -> Char)? = when (sexMode) {
            0 -> { user -> user.firstLetterLastName.uppercaseChar() }
            1 -> { user -> user.firstLetterFirstName.uppercaseChar() }
            else -> null
        }
        if (letterSelector != null) {
            // sortedWith is stable, so users with the same initial keep their input order.
            target.addAll(users.subList(firstSectionSize, users.size).sortedWith { first, second ->
                compareByKey(letterSelector, first, second)
            })
        } else {
            target.addAll(users.subList(firstSectionSize, users.size))
        }
        return target
    }

    // Orders by the letter's position in the Cyrillic, Latin and digit alphabet, then by the letter itself
    private fun compareByKey(key: (User) -> Char, f: User, s: User): Int {
        // Letters are compared by their alphabet position first, so Cyrillic letters sort before
        // Latin letters, which sort before digits.
        val res1 = key(f)
        val res2 = key(s)
        val firstIndex = indexOfChar(res1, "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789")
        val secondIndex = indexOfChar(res2, "АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789")
        return when {
            firstIndex < secondIndex -> -1
            // Two letters missing from the alphabet both get the last index, tie with the final
            // digit, and fall back to comparing character codes.
            firstIndex > secondIndex -> 1
            else -> res1.compareTo(res2)
        }
    }

    // Returns the last index of the alphabet when the letter is not in it
    private fun indexOfChar(letter: Char, alphabet: String): Int {
        // pos ends at the last index after a full pass without a match, and stays 0 for an empty
        // alphabet.
        var pos = 0
        for (i in alphabet.indices) {
            if (alphabet[i] == letter) {
                return i
            }
            pos = i
        }
        return pos
    }

    /**
     * Each helper removes only the first entry with a matching id, so a duplicated user leaves its
     * later copies.
     */
    fun removeFriend(user: User) {
        var index = -1
        for (i in friends.indices) {
            if (friends[i].id == user.id) {
                index = i
                break
            }
        }
        if (index >= 0) {
            friends.removeAt(index)
        }

        removeImportantFriend(user)
        removeOtherFriend(user)
        removeSectionedFriend(user)

        removeBirthday(user)
        removeTodayBirthday(user)
        removeSectionedBirthday(user)
    }

    fun removeImportantFriend(user: User) {
        var index = -1
        for (i in importantFriends.indices) {
            if (importantFriends[i].id == user.id) {
                index = i
                break
            }
        }
        if (index >= 0) {
            importantFriends.removeAt(index)
        }
    }

    fun removeOtherFriend(user: User) {
        var index = -1
        for (i in otherFriends.indices) {
            if (otherFriends[i].id == user.id) {
                index = i
                break
            }
        }
        if (index >= 0) {
            otherFriends.removeAt(index)
        }
    }

    fun removeSectionedFriend(user: User) {
        var index = -1
        for (i in sectionedFriends.indices) {
            // Headers are SectionItem entries, so only User entries are compared; a header whose
            // last user is removed stays in the list.
            if (sectionedFriends[i] is User) {
                if ((sectionedFriends[i] as User).id == user.id) {
                    index = i
                    break
                }
            }
        }
        if (index >= 0) {
            sectionedFriends.removeAt(index)
        }
    }

    fun removeBirthday(user: User) {
        var index = -1
        for (i in upcomingBirthdays.indices) {
            if (upcomingBirthdays[i].user.id == user.id) {
                index = i
                break
            }
        }
        if (index >= 0) {
            upcomingBirthdays.removeAt(index)
        }
    }

    fun removeTodayBirthday(user: User) {
        var index = -1
        for (i in todayBirthdays.indices) {
            if (todayBirthdays[i].user.id == user.id) {
                index = i
                break
            }
        }
        if (index >= 0) {
            todayBirthdays.removeAt(index)
        }
    }

    fun removeSectionedBirthday(user: User) {
        var index = -1
        for (i in sectionedBirthdays.indices) {
            // Birthday entries wrap the user, so matching goes through BirthdayUser.user.id, and
            // headers are skipped in the same way as for friends.
            if (sectionedBirthdays[i] is BirthdayUser) {
                if ((sectionedBirthdays[i] as BirthdayUser).user.id == user.id) {
                    index = i
                    break
                }
            }
        }
        if (index >= 0) {
            sectionedBirthdays.removeAt(index)
        }
    }
}
