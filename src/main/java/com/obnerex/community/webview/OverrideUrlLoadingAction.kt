package com.obnerex.community.webview

import com.obnerex.community.uri.Location2

/** What the app does with a URL a page is about to load. */
sealed class OverrideUrlLoadingAction {
    object ShowErrorToast : OverrideUrlLoadingAction()
    data class ShowLocation(val location: Location2) : OverrideUrlLoadingAction()
}
