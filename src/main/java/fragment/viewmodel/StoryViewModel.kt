/*
 * Holds the stories, grouped as a list of lists, and the selected story. selectFirstStory selects
 * the first story of the first group. postStory replaces the selection directly.
 */
package fragment.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alsarex.kontakt.model.Story
import com.alsarex.kontakt.utils.KList

class StoryViewModel : ViewModel() {

    private val _stories = MutableLiveData<KList<KList<Story>>>()
    private val _story = MutableLiveData<Story>()

    val stories: LiveData<KList<KList<Story>>> get() = _stories
    val story: LiveData<Story> get() = _story

    fun selectFirstStory() {
        // An unset value, no groups or an empty first group all give null, which clears the
        // selection.
        val firstStory = _stories.value?.firstOrNull()?.firstOrNull()
        _story.value = firstStory
    }

    fun postStories(stories: KList<KList<Story>>) {
        _stories.value = stories
    }

    fun postStory(story: Story?) {
        _story.value = story
    }

}
