package com.obnerex.community.security

import android.app.Application
import android.content.Context
import com.obnerex.community.model.User
import com.obnerex.community.service.CallWithNetworkRequest
import com.obnerex.community.service.UserManager
import okhttp3.OkHttpClient

class CommunitySecurity private constructor(
    val ctx: Context,
    val users: UserManager
) {

    companion object {
        /**
         * Set only by init; cleanSession's default argument and appContext read it, so calling
         * either before init throws UninitializedPropertyAccessException.
         */
        private lateinit var instance: CommunitySecurity

        /**
         * Stores the application context and the [UserManager]. Call this as a first thing
         * in the `onCreate(...)` method of your Application class.
         *
         * @param uiCustomization Color and typeface mapping for the auth screens; unused here.
         *
         * @param activities Activities of the authentication flow; unused here.
         */
        @JvmStatic fun init(ctx: Application, users: UserManager, restCall: CallWithNetworkRequest, uiCustomization: CommunitySSdkUiCustomization? = null, vararg activities: Class<*>) {
            // A later init call replaces the instance, dropping the earlier context and
            // UserManager.
            instance = CommunitySecurity(ctx, users)
        }

        /**
         * Does nothing in this implementation.
         */
        @JvmStatic fun setSession(user: User?) {
        }

        /**
         * Resets the session of [user]. If you don't supply the param, then the current [User] in the
         * [UserManager] is used. Does nothing else in this implementation.
         */
        @JvmStatic fun cleanSession(user: User = instance.users.getUser()) {
        }

        /**
         * Reports the validation result to [post]. This implementation performs no request
         * and always passes `null`, i.e. no message to show.
         */
        @JvmStatic fun validateSecurity(restClient: OkHttpClient.Builder? = null, url: String? = null, post: (message: String?) -> Unit = {}) {
            // Runs on the caller's thread before returning; restClient and url are ignored.
            post(null)
        }

        /**
         * Holds the Application passed to init, so it outlives any single Activity.
         */
        @JvmStatic internal fun appContext(): Context = instance.ctx
    }
}
