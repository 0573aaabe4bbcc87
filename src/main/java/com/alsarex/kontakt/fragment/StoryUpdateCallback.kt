/*
 * Drops a story from the profile feed once the update succeeds, and the Int result is not used.
 */
package com.alsarex.kontakt.fragment

import app.adapter.ProfileFeedAdapter
import com.alsarex.kontakt.model.Story
import ui.callback.ErrorSuccessCallback

class StoryUpdateCallback(private val userFragment: UserFragment, private val story: Story) : ErrorSuccessCallback<Int>() {
    override fun onSuccess(value: Int) {
        updateStoryItem(value)
    }

    /**
     * Does nothing when the adapter is not a ProfileFeedAdapter or is null.
     */
    fun updateStoryItem(result: Int) {
        (userFragment.adapter as? ProfileFeedAdapter)?.removeStory(story.story_id)
    }
}
