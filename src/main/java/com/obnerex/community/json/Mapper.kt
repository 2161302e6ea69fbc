package com.obnerex.community.json

import kotlinx.serialization.json.Json

/** Reads the JSON of the servers and pages, which may carry keys this app does not know. */
val mapper = Json { ignoreUnknownKeys = true }
