package com.obnerex.community.update

/** The texts of a dialog; without [passcodeButtonLabel] it has no passcode button. */
data class DialogData(
    val title: String,
    val body: String,
    val tryAgain: String,
    val cancel: String,
    val passcodeButtonLabel: String?,
)
