package com.obnerex.community.feedbackui.model

/** The kinds of problem a user can report with the feedback. */
enum class Issue { Login, Navigation, Performance, Display, Crash, Other }
