package app.chat

import kotlinx.coroutines.Dispatchers
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import api.APIManager
import app.data.RealmDatabaseManager
import app.kontakt.extensions.deletePendingMessage
import app.kontakt.extensions.markInRead
import app.kontakt.extensions.markOutRead
import app.kontakt.extensions.saveConversation
import app.kontakt.extensions.saveGroup
import app.kontakt.extensions.saveMessage
import app.kontakt.extensions.saveUser
import app.kontakt.extensions.updateLastMessage
import com.alsarex.kontakt.R
import ui.callback.Result as SyncResponse
import com.alsarex.kontakt.model.Conversation
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.vk.api.model.VKApiMessagesHistoryResponse
import com.alsarex.kontakt.vk.api.requests.docs.VKDocsUpload
import com.alsarex.kontakt.vk.api.requests.photos.VKPhotosUpload
import com.vk.api.sdk.VKApiProgressListener
import io.realm.Realm
import upload.UploadListener
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class ChatFragment : Fragment() {

	class HistoryMessageCoroutine(
		private val withConversation: Boolean,
		private val conversation: Conversation?,
		private val message: Message,
		private val response: VKApiMessagesHistoryResponse
	) {
		fun run() {
			// Conversation (or last message), message, profiles and groups are written in one
			// transaction.
			RealmDatabaseManager.runTransaction(
					Realm.Transaction {
						// A full conversation save needs both the flag and a non-null
						// conversation. Otherwise only the last message is updated. A missing peer
						// falls back to peer id 0.
						if (withConversation && conversation != null) {
							saveConversation(
									it,
									false,
									conversation,
									message,
									conversation.peer?.peerId ?: 0,
									APIManager.getUserId()
							)
						} else {
							updateLastMessage(it, message, APIManager.getUserId())
						}
						saveMessage(it, message, APIManager.getUserId())
						for ((_, user) in response.profiles) {
							saveUser(it, user, APIManager.getUserId())
						}
						for ((_, group) in response.groups) {
							saveGroup(it, group, APIManager.getUserId())
						}
					},
					OnMessageSetFlagSuccessLogger,
					OnMessageSetFlagErrorLogger)
		}

		object OnMessageSetFlagSuccessLogger : () -> Unit {

			override fun invoke() {
				Log.i("ChatFragment", "Success onMessageSetFlagEvent")
			}
		}

		object OnMessageSetFlagErrorLogger : (Throwable) -> Unit {

			override fun invoke(it: Throwable) {
				Log.e("ChatFragment", "Error onMessageSetFlagEvent: ${it.message}")
			}
		}
	}

	class ChangesReadStateSaver(
			private val outgoing: Boolean,
			private val conversationId: Int,
			private val messageId: Long,
			private val startId: Int,
			private val composer: ChatFragment
	) {

		fun run() {
			RealmDatabaseManager.runTransaction(
					Realm.Transaction {
						// The direction picks which side's read marker moves up to messageId.
						if (outgoing) {
							markOutRead(it, conversationId, messageId, startId)
						} else {
							markInRead(it, conversationId, messageId, startId)
						}
					},
					SaveReadStateToRealm(composer, messageId),
					SaveReadStateErrorHandler(composer))
		}
	}

	class DeletePendingMessageCoroutine(
			private val conversationId: Int,
			private val messageId: Int
	) {

		fun run() {
			RealmDatabaseManager.runTransaction(
					Realm.Transaction { deletePendingMessage(it, conversationId, messageId) },
					DeletePendingSuccessLogger,
					DeletePendingErrorLogger)
		}

		object DeletePendingSuccessLogger : () -> Unit {

			override fun invoke() {
				Log.i("ChatFragment", "Success deletePendingMessageFromRealm()")
			}
		}

		object DeletePendingErrorLogger : (Throwable) -> Unit {

			override fun invoke(it: Throwable) {
				Log.i("ChatFragment", "Error deletePendingMessageFromRealm()" + it.message)
			}
		}
	}

	class SaveGroupCoroutine(
			private val group: Group,
			private val conversationId: Int,
			private val composer: ChatFragment
	) {

		fun run() {
			RealmDatabaseManager.runTransaction(
					Realm.Transaction { saveGroup(it, group, conversationId) },
					SaveGroupSuccessLogger,
					SaveGroupErrorNotifier(composer))
		}

		object SaveGroupSuccessLogger : () -> Unit {

			override fun invoke() {
				Log.i("ChatFragment", "Success saveGroupToRealm")
			}
		}

		class SaveGroupErrorNotifier(
				private val composer: ChatFragment
		) : (Throwable) -> Unit {

			override fun invoke(it: Throwable) {
				Log.e("ChatFragment", "Error saveGroupToRealm: ${it.message}")
				// context is null once the fragment is detached, so no toast is shown then. A null
				// error message is appended as "null".
				composer.context?.apply {
					Toast.makeText(this,
							composer.getString(R.string.an_error_occurred) + it.message,
							Toast.LENGTH_SHORT)
							.show()
				}
			}
		}
	}

	class DocUploadCoroutine(
			private val file: File,
			private val composer: ChatFragment,
			private val composerState: ComposerState,
			private val counter: AtomicInteger,
			private val listener: UploadListener?
	) {

		/**
		 * Uploads one document to the current peer in a single attempt. A failure is only logged,
		 * and the chain still moves on through handleAttachmentUpload.
		 */
		suspend fun run() {
			val k = VKDocsUpload(file,
					file.name,
					vkApiPeerId = composer.getPeerId2(),
					tag = Dispatchers.IO,
					progressListener = DocUploadProgressListener(composerState, counter, listener),
					attempts = 1)
			when (val r = k.execute()) {
				is SyncResponse.Failure -> {
					Log.e("ChatFragment", r.error)
				}
				is SyncResponse.Success -> {
					// Docs, audio messages and graffiti from one response all go into the same
					// results list, in that order.
					for (d in r.result.docs) {
						composerState.results.add(d)
					}
					for (a in r.result.audioMessages) {
						composerState.results.add(a)
					}
					for (g in r.result.graffities) {
						composerState.results.add(g)
					}
				}
			}

			handleAttachmentUpload(composerState, counter, listener, composer)
		}

		class DocUploadProgressListener(
				private val composerState: ComposerState,
				private val counter: AtomicInteger,
				private val listener: UploadListener?
		) : VKApiProgressListener {

			override fun onProgress(progressTotal: Int, sizeTotal: Int) {
				// Same bounds guard as for photos, indexed into docAttachments.
				if (composerState.docAttachments.size > counter.get() && counter.get() >= 0) {
					listener?.onAttachmentProgress(composerState.docAttachments[counter.get()],
							progressTotal.toFloat() / sizeTotal.toFloat())
				}
			}
		}
	}

	class PhotoUploadCoroutine(
			private val file: File,
			private val composer: ChatFragment,
			private val composerState: ComposerState,
			private val counter: AtomicInteger,
			private val listener: UploadListener?
	) {

		/**
		 * Uploads the photo at index counter. The counter is shared with the progress listener, so
		 * it must not change until the upload returns.
		 */
		suspend fun run() {
			val k = VKPhotosUpload(
					file,
					file.name,
					vkApiToId = composer.getPeerId2(),
					tag = Dispatchers.IO,
					progressListener = PhotoUploadProgressListener(composerState, counter, listener),
					isWall = false)
			val r = k.execute()

			// The current photo is reported as finished (1f) once execute returns, even when the
			// upload failed.
			if (composerState.photoAttachments.size > counter.get() && counter.get() >= 0) {
				listener?.onAttachmentProgress(composerState.photoAttachments[counter.get()], 1f)
			}
			listener?.onProgress(composerState.progressFor(counter.get(), "photo"))

			when (r) {
				is SyncResponse.Failure -> {
					Log.e("ChatFragment", r.error)
				}
				is SyncResponse.Success -> {
					composerState.results.add(r.result)
				}
			}

			// On the last photo (index photoFiles.size - 1), control passes to document handling.
			// Otherwise the counter moves on and the next photo is uploaded the same way.
			if (composerState.photoFiles.size - 1 == counter.get()) {
				handleDocAction(composer, composerState, listener)
			} else {
				counter.incrementAndGet()
				handleUpload(composer, composerState, counter, listener)
			}
		}

		class PhotoUploadProgressListener(
				private val composerState: ComposerState,
				private val counter: AtomicInteger,
				private val listener: UploadListener?
		) : VKApiProgressListener {

			override fun onProgress(progressTotal: Int, sizeTotal: Int) {
				// The counter can point past the attachment list, for example with more files than
				// attachments. This check keeps the lookup from throwing. With sizeTotal at 0, the
				// float division gives NaN or Infinity rather than throwing.
				if (composerState.photoAttachments.size > counter.get() && counter.get() >= 0) {
					listener?.onAttachmentProgress(composerState.photoAttachments[counter.get()],
							progressTotal.toFloat() / sizeTotal.toFloat())
				}
			}
		}
	}
}
