/*
 * Holds the login screen's state: whether the title bar shows, and a suspend check of biometrics
 * v2 enrollment in the global data store.
 */
package com.obnerex.community.activity.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obnerex.community.biometricsv2.BiometricsV2Repository
import com.obnerex.community.datastore.getGlobalData
import com.obnerex.community.featureflags.FeatureFlagName
import com.obnerex.community.service.AppServices

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val biometricsV2Repository = BiometricsV2Repository(getGlobalData(application))

    /**
     * Read once when the model is made, so a later change of the flag does not reach this
     * LiveData.
     */
    val shouldShowLoginBar: LiveData<Boolean> =
        MutableLiveData(AppServices.featureFlags.getValue(FeatureFlagName.SHOW_LOGIN_TITLE_BAR))

    suspend fun isEnrolledInBiometricsV2() = biometricsV2Repository.isEnrolled()
}
