package app.email.invitation

data class EmailInvitationViewState(val visible: Boolean) {
    /**
     * The text says "Adapter" although the class name does not; keep it in mind when searching
     * logs.
     */
    override fun toString(): String = "EmailInvitationAdapterViewState(visible=$visible)"
}
