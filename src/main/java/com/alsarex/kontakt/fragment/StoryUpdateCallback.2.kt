package com.alsarex.kontakt.fragment

import app.adapter.GroupHeadingAdapter
import ui.callback.ErrorSuccessCallback
import com.alsarex.kontakt.model.Story

class StoryUpdateCallback(
    private val fragment: GroupFragment,
    private val story: Story
): ErrorSuccessCallback<Int>() {

    override fun onSuccess(result: Int) {
        // Only result 0 removes the story; other results, or another adapter type, change nothing.
        when(result) {
            0 -> {
                val adapter = fragment.adapter2 as? GroupHeadingAdapter
                adapter?.removeStoryById(story.story_id)
            }
        }
    }
}
