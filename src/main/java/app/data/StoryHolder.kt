/*
 * Holds one story and a nested list of stories for the whole process. Callers set and read them,
 * and each value stays until it is replaced, possibly with null.
 */
package app.data

import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.utils.KList

object StoryHolder {
    private var story: Story? = null
    private var stories: KList<KList<Story>>? = null

    fun setStory(value: Story?) {
        story = value
    }

    fun getStory(): Story? = story

    fun setStories(value: KList<KList<Story>>?) {
        stories = value
    }

    fun getStories(): KList<KList<Story>>? = stories
}
