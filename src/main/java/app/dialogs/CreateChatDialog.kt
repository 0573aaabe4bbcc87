/*
 * Shows a bottom sheet for creating a group chat from users handed in through the arguments under
 * the key "SelectUserActivity.users_group". Those users seed a RemovableUserAdapter. The create
 * button sends the ids of the User entries still in the adapter, together with the entered title,
 * to MessagesApi.createChat and reports the new chat id to the parent fragment when that fragment
 * implements ChatCreatedListener. selectedUsers is read from the arguments in onCreate,
 * setupDialog and onResume, and onSaveInstanceState writes the adapter's remaining users back into
 * both the arguments and the saved state, so a recreated dialog shows the reduced list. Callers
 * use newInstance with a manager and the arguments, then call showCreateChat.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.RemovableUserAdapter
import app.kontakt.extensions.getToolbarColor
import app.vk.api.MessagesApi
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.User
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import io.doist.recyclerviewext.sticky_headers.StickyHeadersLinearLayoutManager

class CreateChatDialog : BottomSheetDialogFragment() {

    /**
     * The manager used by showCreateChat; while it is null, showCreateChat does nothing.
     */
    private var fragmentManager: FragmentManager? = null
    private var recyclerView : RecyclerView? = null
    private var layoutManager : LinearLayoutManager? = null
    private var listener : ChatCreatedListener? = null

    private var toolbar: FrameLayout? = null

    private var titleView: TextView? = null
    private var chatTitleView: TextView? = null
    private var createButton: Button? = null

    private var adapter: RemovableUserAdapter? = null
    /**
     * The last known member list, used to fill the adapter when setupDialog runs and kept in step
     * with the adapter when state is saved.
     */
    private var selectedUsers: VKList<User> =
        VKList()

    companion object {
        fun newInstance(manager: FragmentManager, args : Bundle) : CreateChatDialog {
            val dialog = CreateChatDialog()
            dialog.setFragmentManager(manager)
            dialog.setArguments(args)

            return dialog
        }
    }

    /**
     * Creates a new adapter on every call, so any existing items are lost and setupDialog has to
     * add the users afterwards.
     */
    private fun initRecyclerView() {
        // listener stays null when parentFragment is not a ChatCreatedListener. Chat creation then goes
        // unreported.
        listener = (parentFragment as? ChatCreatedListener)
        layoutManager = StickyHeadersLinearLayoutManager<RemovableUserAdapter>(getContext())
        recyclerView?.layoutManager = layoutManager

        // Glide is tied to this fragment, so image loads follow the fragment's lifecycle.
        val glide = Glide.with(this)
        adapter = RemovableUserAdapter(glide)

        recyclerView?.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        listener = (parentFragment as? ChatCreatedListener)
        // Only refreshes selectedUsers from the arguments; the adapter's items are left as they
        // are.
        val bundle: Bundle? = arguments
        if (bundle != null && bundle.containsKey("SelectUserActivity.users_group")) {
            bundle.getParcelable<VKList<User>>("SelectUserActivity.users_group")?.let {
                selectedUsers = it
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The users still in the list are written back, into the arguments too, since those are
        // read again on recreation and would otherwise bring removed users back.
        adapter?.items?.let {
            // Keeps only the adapter's User entries and skips any other item types in its list.
            selectedUsers = VKList<User>().apply { addAll(it.filterIsInstance<User>()) }
            arguments?.putParcelable("SelectUserActivity.users_group", selectedUsers)
        }
        // Saved under the same key the arguments use, so onCreate restores it with that one key.
        outState.putParcelable("SelectUserActivity.users_group", selectedUsers)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        // Gives the adapter a Glide request manager bound to this fragment again after the state
        // is restored.
        adapter?.setGlide(Glide.with(this))
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        val bundle: Bundle? = arguments
        // The arguments are read here again, so they take precedence over the value restored in
        // onCreate whenever they contain the key.
        if (bundle != null && bundle.containsKey("SelectUserActivity.users_group")) {
            bundle.getParcelable<VKList<User>>("SelectUserActivity.users_group")?.let {
                selectedUsers = it
            }
        }

        val contentView = View.inflate(getContext(), R.layout.dialog_create_chat, null)

        toolbar = contentView.findViewById(R.id.dialog_toolbar)
        titleView = contentView.findViewById(R.id.title)
        chatTitleView = contentView.findViewById(R.id.chat_title)
        createButton = contentView.findViewById(R.id.create_button)

        titleView?.setText(R.string.messages_creating_chat)

        contentView.findViewById<ImageView>(R.id.close).setOnClickListener {
            dismiss()
        }

        recyclerView = contentView.findViewById(R.id.recycler)
        initRecyclerView()
        // Loads the users into the freshly created adapter and redraws the list.
        adapter?.items?.addAll(selectedUsers)
        adapter?.notifyDataSetChanged()

        dialog.setContentView(contentView)

        // The sheet container exists only after setContentView, which is why this lookup comes
        // after it.
        val params = ((contentView.parent as View).layoutParams as CoordinatorLayout.LayoutParams)
        val behavior = params.behavior

        if (behavior is BottomSheetBehavior<*>) {
            behavior.addBottomSheetCallback(sheetCallback)
            // The sheet is asked to open fully expanded, and the request is repeated in the show
            // listener once the dialog appears.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }

        dialog.setOnShowListener {
            if (behavior is BottomSheetBehavior<*>) {
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
            }
        }

        createButton?.setOnClickListener {
            // Only the users still left in the list become chat members
            val newSelectedUsers = VKList<User>()
            adapter?.items?.let {
                for (item in it) {
                    if (item is User) {
                        newSelectedUsers.add(item)
                    }
                }
            }

            // For example, if users with ids 5, 7 and 9 remain in the list, the request is sent
            // with [5, 7, 9].
            val selectedIds = mutableListOf<Int>()
            for (user in newSelectedUsers) {
                selectedIds.add(user.id)
            }
            // With no users left, no request is sent and a toast reports that the member list is
            // empty.
            if (selectedIds.size > 0) {
                MessagesApi.createChat(
                    selectedIds, chatTitleView?.text?.toString(),
                    object : VKApiCallback<Int> {
                        fun onChatCreated(chatId: Int) {
                            listener?.onChatCreated(chatId)

                            // The answer may come once the app is in the background
                            dismissAllowingStateLoss()
                        }

                        // On failure the dialog stays open with its list intact, so the user can
                        // try again; the toast appears only while a context exists.
                        override fun fail(error: VKApiExecutionException) {
                            getContext()?.let {
                                Toast.makeText(
                                    it, it.getString(R.string.an_error_occurred) + " " +
                                            error.toString(),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        override fun success(result: Int) {
                            // Passes the returned chat id on to onChatCreated.
                            onChatCreated((result as Number).toInt())
                        }
                    }
                )
            } else {
                Toast.makeText(getContext(), R.string.messages_empty_members, Toast.LENGTH_SHORT).show()
            }
        }

        getContext()?.let {
            toolbar?.setBackgroundColor(it.getToolbarColor())
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Looks up the listener as soon as the fragment is attached, so it is set before
        // setupDialog or the create callback need it.
        listener = parentFragment as? ChatCreatedListener
    }

    fun setFragmentManager(manager: FragmentManager?) {
        fragmentManager = manager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        listener = (parentFragment as? ChatCreatedListener)
        // The saved state is read first, and the arguments override it when they hold the key;
        // onSaveInstanceState writes the same list to both, so after a restore the two agree.
        if (savedInstanceState != null) {
            savedInstanceState.getParcelable<VKList<User>>("SelectUserActivity.users_group")?.let {
                selectedUsers = it
            }
        }

        val args = arguments
        if (args != null && args.containsKey("SelectUserActivity.users_group")) {
            args.getParcelable<VKList<User>>("SelectUserActivity.users_group")?.let {
                selectedUsers = it
            }
        }
    }

    private val sheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {

        override fun onSlide(bottomSheet: View, slideOffset: Float) {
        }

        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // Dragging the sheet out of view dismisses the dialog.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss()
            }
        }
    }

    fun showCreateChat() {
        fragmentManager?.let { show(it, tag) }
    }

    /**
     * Implemented by the parent fragment; it receives the id returned when a chat is created.
     */
    interface ChatCreatedListener {
        fun onChatCreated(chatId: Int)
    }
}
