package com.obnerex.community.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.obnerex.community.activity.model.MainViewModel
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.bridge.JavaScriptAPI
import com.obnerex.community.featureflags.GaterFlagsHandlerImpl
import com.obnerex.community.sdk.CurrentCommunityUrlManager
import com.obnerex.community.service.AppServices
import com.obnerex.community.service.ReducedUserAccount
import com.obnerex.community.service.setSidCookies
import com.obnerex.community.webview.CommunityWebView
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

/**
 * The main screen: the community in a web view, for a signed-in user; others go to the login screen.
 */
class CommunitiesWebviewActivity : AppCompatActivity() {
    class NavigationTab(val engine: CommunityWebView)

    internal val viewModel by viewModels<MainViewModel> { MainViewModel.factory }
    val navigationPosition = mutableListOf<NavigationTab>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val account = GlobalServices.userManager.sessionUpdates.value
        if (account == null) {
            startActivity(Intent(this, CommunitiesLoginActivity::class.java))
            finish()
            return
        }
        val engine = CommunityWebView(this)
        navigationPosition.add(NavigationTab(engine))
        setContentView(engine)

        val gaterFlagsHandler = GaterFlagsHandlerImpl(
            JavaScriptAPI.GaterFlagsAPI.Params(GaterFlagsHandlerImpl.PLATFORM),
            GlobalServices.logger,
            WeakReference(this),
            GlobalServices.markerScope,
        )
        engine.addJavascriptInterface(JavaScriptAPI.GaterFlagsAPI.Answer(gaterFlagsHandler), JavaScriptAPI.GaterFlagsAPI.INTERFACE_NAME)

        val communityUrl = CurrentCommunityUrlManager.getCurrentCommunityUrl().toString()
        lifecycleScope.launch {
            setSidCookies(ReducedUserAccount(account.authToken, communityUrl, account.instanceServer, account.additionalOauthValues))
            engine.loadUrl(intent.getStringExtra(EXTRA_URL) ?: communityUrl)
        }
        viewModel.isPreloadCheckSuccessful.observe(this) { success ->
            if (success) {
                lifecycleScope.launch {
                    viewModel.fetchPublisherConfig(AppServices.sites.active.value, shouldBlock = false)
                    gaterFlagsHandler.fetchGaterFlagsIfNeeded(null)
                }
            }
        }
    }

    companion object {
        const val EXTRA_URL = "com.obnerex.community.url"
    }
}
