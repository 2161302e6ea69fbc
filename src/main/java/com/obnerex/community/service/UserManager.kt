/*
 * Contract for reading the current user and their auth state.
 */
package com.obnerex.community.service

import com.obnerex.community.model.AuthState
import com.obnerex.community.model.User

interface UserManager {
    fun getUser(): User
    val authState: AuthState
}
