package keyboard

/** A fragment shown in the input's add-content panel, told when the panel opens or closes. */
interface AttachmentPanelFragment {
    fun setActive(isActive: Boolean)
}
