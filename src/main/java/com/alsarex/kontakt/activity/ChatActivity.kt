/*
 * Hosts a ChatFragment for one conversation, forwarding the peer, the user or group, any item
 * being reposted or forwarded, and shared text or images. Text and image extras are taken out of
 * the intent once they are read. This matters because onResume can restart the activity with the
 * same intent when the stored theme differs from the current one. Both the Up button and the
 * system back key go through onBackPressed, which hands control to the fragment's handleBack.
 */
package com.alsarex.kontakt.activity

import android.net.Uri
import android.os.Bundle
import app.activity.RewardActivity
import app.chat.ChatFragment
import app.kontakt.extensions.NavigationUtils
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Photo
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.model.Product
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.Video

class ChatActivity : RewardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        NavigationUtils.applyTheme(this)
        NavigationUtils.applySystemBarColors(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_without_background)

        val args = Bundle()

        // The peer id is a Long here, so it must be written with putExtra of a Long; an Int value
        // would read back as 0.
        if (intent.hasExtra("ChatActivity.peer_id")) {
            args.putLong(
                "ChatActivity.peer_id",
                intent.getLongExtra("ChatActivity.peer_id", 0L)
            )
        }

        // A user or group key that holds null is dropped instead of being stored as a null
        // parcelable.
        if (intent.hasExtra("ChatActivity.user")) {
            val user = intent.getParcelableExtra<User>("ChatActivity.user")
            if (user != null) {
                args.putParcelable("ChatActivity.user", user)
            }
        }

        if (intent.hasExtra("ChatActivity.group")) {
            val group = intent.getParcelableExtra<Group>("ChatActivity.group")
            if (group != null) {
                args.putParcelable("ChatActivity.group", group)
            }
        }

        // Repost mode is detected by the key's presence alone, but the stored value is the boolean
        // actually sent; a key set to false still counts as present.
        val isRepost = intent.hasExtra("com.alsarex.kontakt.activity.SelectConversationActivity.is_repost")

        if (isRepost) {
            args.putBoolean(
                "com.alsarex.kontakt.activity.SelectConversationActivity.is_repost",
                intent.getBooleanExtra("com.alsarex.kontakt.activity.SelectConversationActivity.is_repost", false)
            )
        }

        // The repost post, photo, video and product are copied whenever their keys exist, even
        // when a value is null.
        if (intent.hasExtra("com.alsarex.kontakt.activity.SelectConversationActivity.repost")) {
            args.putParcelable(
                "com.alsarex.kontakt.activity.SelectConversationActivity.repost",
                intent.getParcelableExtra<Post>("com.alsarex.kontakt.activity.SelectConversationActivity.repost")
            )
        }

        if (intent.hasExtra("SelectConversationActivity.repost_photo")) {
            args.putParcelable(
                "SelectConversationActivity.repost_photo",
                intent.getParcelableExtra<Photo>("SelectConversationActivity.repost_photo")
            )
        }

        if (intent.hasExtra("SelectConversationActivity.repost_video")) {
            args.putParcelable(
                "SelectConversationActivity.repost_video",
                intent.getParcelableExtra<Video>("SelectConversationActivity.repost_video")
            )
        }

        if (intent.hasExtra("SelectConversationActivity.repost_product")) {
            args.putParcelable(
                "SelectConversationActivity.repost_product",
                intent.getParcelableExtra<Product>("SelectConversationActivity.repost_product")
            )
        }

        if (intent.hasExtra("is_forward_message")) {
            args.putBoolean(
                "is_forward_message",
                intent.getBooleanExtra("is_forward_message", false)
            )
        }

        if (intent.hasExtra("forward_message")) {
            val forwardMessage = intent.getParcelableExtra<Message>("forward_message")
            if (forwardMessage != null) {
                args.putParcelable("forward_message", forwardMessage)
            }
        }

        // The extra is removed after reading so that a theme restart through startActivity(intent)
        // in onResume, or a later reuse of this intent, does not insert the shared text into the
        // chat again.
        if (intent?.hasExtra("text") == true) {
            val text = intent.getStringExtra("text")
            intent.removeExtra("text")
            args.putString("text", text)
        }
        // This is the same single-use handling as the text, applied to one image and then to a
        // list of images.
        if (intent?.hasExtra("imageUri") == true) {
            val uri = intent.getParcelableExtra<Uri>("imageUri")
            intent.removeExtra("imageUri")
            args.putParcelable("imageUri", uri)
        }
        if (intent?.hasExtra("imageUris") == true) {
            val uris = intent.getParcelableArrayListExtra<Uri>("imageUris")
            intent.removeExtra("imageUris")
            args.putParcelableArrayList("imageUris", uris)
        }

        // The check prevents a second ChatFragment after recreation; the restored fragment already
        // holds the shared content, which is now gone from the intent.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val fragment = ChatFragment().apply { arguments = args }
            supportFragmentManager.beginTransaction()
                .replace(
                    R.id.fragmentContainer, fragment
                )
                .commit()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * A stored theme id of 0 is treated as unknown and never forces a restart. Any other id that
     * differs from the current style makes the activity finish and relaunch with the same intent,
     * so onCreate rebuilds the screen under the new theme. Otherwise the theme and bar colours are
     * simply applied again.
     */
    override fun onResume() {
        super.onResume()
        val activeThemeId = NavigationUtils.getActivityThemeId(this)
        if (activeThemeId != 0 && activeThemeId != NavigationUtils.getThemeStyleRes(this)) {
            finish()
            startActivity(intent)
        } else {
            NavigationUtils.applyTheme(this)
            NavigationUtils.applySystemBarColors(this)
        }
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Up is routed through onBackPressed so that the toolbar arrow and the system back key share
     * the fragment's handleBack logic.
     */
    override fun onSupportNavigateUp(): Boolean {
        this.onBackPressed()
        return true
    }

    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as? ChatFragment
        if (fragment != null) {
            fragment.handleBack()
        } else {
            super.onBackPressed()
        }
    }

    companion object
}
