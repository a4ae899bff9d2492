package app.email.invitation

/**
 * Defaults describe a blank card with no icon, both layouts hidden and no loading indicator.
 */
data class EmailInvitationViewState(
    val icon: Int? = null,
    val title: String = "",
    val mainText:String = "",
    val emailAddress:String = "",
    val saveLayoutVisible:Boolean = false,
    val verifyLayoutVisible:Boolean = false,
    val verifyButtonText:String = "",
    val loading:Boolean = false
)
