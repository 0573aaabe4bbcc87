/*
 * Caches stories as a list of per-owner lists, newest group first. Changes are announced both as a
 * StoriesUpdatedEvent on the default EventBus and to listeners that callers add to the list
 * returned by getListeners. A group is identified by the owner_id of its first story, so lookups
 * rely on every inner list being non-empty. Only updateUserStories and addStory lock the object
 * while they change it.
 */
package app.data

import org.greenrobot.eventbus.EventBus
import com.alsarex.kontakt.events.StoriesUpdatedEvent
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.utils.KList

object StoryCache {
    private var stories = KList<KList<Story>>()
    private val listeners = ArrayList<StoryCacheListener>()

    interface StoryCacheListener {
        fun onStoriesUpdated()
    }

    fun setStories(value: KList<KList<Story>>) {
        stories = value
        notifyChanged()
    }

    fun getStories(): KList<KList<Story>> = stories

    fun getAllStories(): KList<KList<Story>> = stories

    /**
     * Returns the stored inner list itself, or null when no group belongs to ownerId.
     */
    fun findUserStories(ownerId: Int): KList<Story>? {
        for (list in stories) {
            if (list[0].owner_id == ownerId) {
                return list
            }
        }
        return null
    }

    /**
     * A group for the same owner is replaced where it stands; otherwise the new group goes to the
     * front. Either way listeners are notified exactly once.
     */
    fun updateUserStories(updatedUserStories: KList<Story>) {
        synchronized(this) {
            val ownerId = updatedUserStories[0].owner_id
            var updated = false
            var i = 0
            for (list in stories) {
                if (list[0].owner_id == ownerId) {
                    stories.set(i, updatedUserStories)
                    notifyChanged()
                    updated = true
                    break
                }
                i++
            }
            if (!updated) {
                stories.add(0, updatedUserStories)
                notifyChanged()
            }
        }
    }

    /**
     * Removes at most one group; the break right after removeAt stops the loop before the changed
     * list is iterated further.
     */
    fun removeUserStories(ownerId: Int) {
        var index = 0
        for (list in stories) {
            if (list[0].owner_id == ownerId) {
                stories.removeAt(index)
                notifyChanged()
                break
            }
            index++
        }
    }

    // Prepends the story to the newest owner's group if the owner matches, otherwise starts a new group.
    fun addStory(story: Story) {
        synchronized(this) {
            val hasStories = !stories.isEmpty()
            var merged = false
            if (hasStories) {
                val possibleUserStories = stories[0]
                if (!possibleUserStories.isEmpty() && possibleUserStories[0].owner_id == story.owner_id) {
                    stories[0].add(0, story)
                    merged = true
                }
            }
            if (!merged) {
                val newList = KList<Story>()
                newList.add(story)
                stories.add(0, newList)
            }
            // Runs inside the lock, so listeners are called while the cache is still held.
            notifyChanged()
        }
    }

    /**
     * Searches only the first group of the story's owner; a story_id missing there leaves the
     * cache unchanged and sends no notification.
     */
    fun removeStory(storyToRemove: Story) {
        val ownerId = storyToRemove.owner_id
        for (list in stories) {
            if (list[0].owner_id == ownerId) {
                var foundIndex = -1
                var i = 0
                for (s in list) {
                    if (s.story_id == storyToRemove.story_id) {
                        foundIndex = i
                        break
                    }
                    i++
                }
                if (foundIndex == -1) return
                list.removeAt(foundIndex)
                // Dropping a group once its last story is gone keeps inner lists non-empty for the
                // owner lookups above.
                if (list.isEmpty()) {
                    stories.remove(list)
                }
                notifyChanged()
                return
            }
        }
    }

    /**
     * Unlike the other changes, clearing sends no notification.
     */
    fun clear() {
        stories.clear()
    }

    /**
     * The event is posted through EventBus first, then each listener is called in the order it was
     * registered.
     */
    private fun notifyChanged() {
        EventBus.getDefault().post(StoriesUpdatedEvent())
        for (listener in listeners) {
            listener.onStoriesUpdated()
        }
    }

    fun getListeners(): ArrayList<StoryCacheListener> = listeners
}
