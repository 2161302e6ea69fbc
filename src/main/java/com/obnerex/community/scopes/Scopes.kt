package com.obnerex.community.scopes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Work of the app that outlives any screen. */
object BackgroundScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Default)

/** Reading and writing files. */
object FileScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)

/** State of the sites: it runs where its change happens, so a state follows its table at once. */
object PlayPubScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
