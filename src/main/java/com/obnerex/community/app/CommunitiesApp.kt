package com.obnerex.community.app

import android.app.Application

/**
 * The core application that extends [Application]. Its startup work is delegated to [CommunitiesAppPresenter].
 */
class CommunitiesApp : Application() {

    internal val communitiesAppPresenter = CommunitiesAppPresenter(this)

    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate so the application context is fully set up.
        communitiesAppPresenter.onCreate()
    }
}
