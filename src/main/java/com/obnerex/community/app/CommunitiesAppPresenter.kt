package com.obnerex.community.app

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.dataStore

import com.obnerex.community.facade.FacadeSerializer
import com.salesforce.mobile.publisher.facade.v3.FacadeV3

/**
 * Data store that persists the facade app metadata in "facade.pb".
 */
internal val Context.facadeDataStore: DataStore<FacadeV3.MobilePublisherAppMetadata> by dataStore(
    fileName = "facade.pb",
    serializer = FacadeSerializer
)
