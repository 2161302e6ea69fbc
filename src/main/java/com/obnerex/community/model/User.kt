/*
 * A user is either a guest or signed in with a bundle; AuthState mirrors that.
 */
package com.obnerex.community.model

import android.os.Bundle

sealed class User {
    object Guest : User()
    data class LoggedIn(val bundle: Bundle) : User()
}

enum class AuthState { IsGuest, IsLoggedIn }
