package app.email.invitation

/**
 * Defaults describe a blank card with no icon, both layouts hidden and no loading indicator.
 * [visible] tells the adapter whether the invitation is shown at all.
 */
data class EmailInvitationViewState(
    val icon: Int? = null,
    val title: String = "",
    val mainText:String = "",
    val emailAddress:String = "",
    val saveLayoutVisible:Boolean = false,
    val verifyLayoutVisible:Boolean = false,
    val verifyButtonText:String = "",
    val loading:Boolean = false,
    val visible: Boolean = false
) {
    constructor(visible: Boolean) : this(icon = null, visible = visible)

    /**
     * The text says "Adapter" although the class name does not; keep it in mind when searching
     * logs.
     */
    override fun toString(): String = "EmailInvitationAdapterViewState(visible=$visible)"
}
