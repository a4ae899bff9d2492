/*
 * Every status a transfer can report, grouped into lifecycle, connectivity, storage and
 * account-requirement states.
 */
package com.gallavio.transfer

enum class TransferStatus {
    Idle,

    Invite,
    Pending,
    Running,
    Validating,
    Paused,
    Failed,

    NoConnection,
    Roaming,
    NeedWifi,

    NeedStorage,
    NeedStorageNoUpgrade,
    AutoPaused,

    TermsAndConditionsNotAccepted,
    MandatoryEmailNotSet,
}
