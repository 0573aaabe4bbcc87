package app.ui

import android.content.Context
import androidx.appcompat.widget.AppCompatImageView
import app.adapter.AnswerAdapter
import app.util.GlideHelper
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class AvatarView(context: Context) : AppCompatImageView(context) {

    fun bindUser(user: User, glide: RequestManager, listener: WeakReference<AnswerAdapter.OnAnswerClickListener>?) {
        setOnClickListener { listener?.get()?.onUserClick(it, user) }
        load(glide, user.smallPhoto)
    }

    fun bindGroup(group: Group, glide: RequestManager, listener: WeakReference<AnswerAdapter.OnAnswerClickListener>?) {
        setOnClickListener { listener?.get()?.onGroupClick(it, group) }
        load(glide, group.smallPhoto)
    }

    private fun load(glide: RequestManager, url: String?) {
        glide.load(url)
                .placeholder(GlideHelper.getPlaceholderColor(context))
                .circleCrop()
                .into(this)
    }
}
