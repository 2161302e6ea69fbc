package com.obnerex.community.activity

import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Hides the button while the developer menu shows; the menu's dismissal shows it again. */
suspend fun onFabTapped(activity: CommunitiesLoginActivity, fab: FloatingActionButton) = withContext(Dispatchers.Main) {
    fab.hide()
    if (!activity.showMenOptions(fab)) fab.show()
}
