/*
 * Checks the facade readers, compat conversion, start-up caching and build type rules, using one
 * hand-built MobilePublisherAppMetadata proto. Binary and text forms of that proto are read from
 * temporary files and from streams, and all four results must equal the first. Malformed input
 * must raise FacadeReadException. The cache test drives FacadeRepository against the app's facade
 * data store, whose asset-backed contents name the app Community.
 */
package com.obnerex.community.facade

import com.google.protobuf.TextFormat
import com.mobilecommunities.facade.extensions.BuildTypeX
import com.mobilecommunities.facade.extensions.buildTypeX
import com.mobilecommunities.facade.extensions.isLWR
import com.obnerex.community.app.CommunitiesAppPresenter
import com.obnerex.community.app.GlobalServices
import com.obnerex.community.app.facadeDataStore
import com.salesforce.mobile.publisher.facade.v3.FacadeV3
import com.salesforce.mobile.publisher.facade.v3.FacadeV3.MediaAssetType
import com.salesforce.mysalesforce.facade.api.FacadeCompat
import com.salesforce.mysalesforce.facade.api.MediaAssetTypeCompat
import com.salesforce.mysalesforce.facade.api.protobuf.compat.asCompat
import com.salesforce.mysalesforce.facade.api.protobuf.compat.asProto
import com.salesforce.mysalesforce.facade.api.protobuf.reader.BinaryProtobufFacadeReaderCompat
import com.salesforce.mysalesforce.facade.api.protobuf.reader.BinaryProtobufRuntimeFacadeReaderCompat
import com.salesforce.mysalesforce.facade.api.protobuf.reader.TextProtobufFacadeReaderCompat
import com.salesforce.mysalesforce.facade.api.protobuf.reader.TextProtobufRuntimeFacadeReaderCompat
import com.salesforce.mysalesforce.facade.api.reader.FacadeReadException
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FacadeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The type number also sets width, height (twice the type) and identifier, so type 9 gives
     * height 18.
     */
    private fun asset(type: Int) = FacadeV3.MediaAsset.newBuilder()
        .setType(MediaAssetType.forNumber(type)).setWidth(type).setHeight(2 * type).setIdentifier("icon$type")

    private fun server(url: String, lwr: Boolean) =
        FacadeV3.Server.newBuilder().setUrl(url).setIsLwr(lwr).setHasSlashS(true).setLabel("Site")

    private val proto = FacadeV3.MobilePublisherAppMetadata.newBuilder()
        .setAppName("Community").setAppType(FacadeV3.AppType.PUBLISHER)
        .addServers(server("https://c.example.com/s", true))
        .setSecuritySdk(FacadeV3.SecuritySdk.newBuilder().setEnabled(true).setUiCustomization(
            FacadeV3.UiCustomization.newBuilder()
                .setFonts(FacadeV3.Fonts.newBuilder().setBold("B").setRegular("R"))
                .setColors(FacadeV3.Colors.newBuilder().setCtaButton(
                    FacadeV3.CtaButton.newBuilder().setTextColor("#FFFFFF").setBackgroundColor("#0B5CAB")))))
        .addMultiAppSsoServiceProviders(FacadeV3.MultiAppSsoServiceProvider.newBuilder()
            .setName("Other").setConsumerKey("key").setRedirectUri("other://done").setScheme("other")
            .setServiceIcon(FacadeV3.MultiAppSsoServiceProviderIcon.newBuilder().setLow(asset(1)).setXHigh(asset(4)).setXxxHigh(asset(9))))
        .setMultiAppSsoIdentityProvider(FacadeV3.MultiAppSsoIdentityProvider.newBuilder().setScheme("community"))
        .setSnapshotDetection(FacadeV3.SnapshotDetection.newBuilder().setEnabled(true))
        .build()

    /**
     * Writes the bytes to a new temporary file for the file-based readers.
     */
    private fun file(bytes: ByteArray) = File.createTempFile("facade", ".pb").apply { writeBytes(bytes) }

    @Test
    fun readersCarryTheFileValuesAndRejectDamagedFiles() {
        val text = TextFormat.printer().printToString(proto).toByteArray()
        val facades = listOf(
            BinaryProtobufFacadeReaderCompat().read(file(proto.toByteArray())),
            TextProtobufFacadeReaderCompat().read(file(text)),
            BinaryProtobufRuntimeFacadeReaderCompat().read(proto.toByteArray().inputStream()),
            TextProtobufRuntimeFacadeReaderCompat().read(text.inputStream()),
        )
        facades.forEach { assertEquals(facades[0], it) }
        with(facades[0]) {
            assertEquals("https://c.example.com/s", servers.single().url)
            assertTrue(servers.single().isLwr && servers.single().hasSlashS)
            assertEquals("#0B5CAB", securitySDK.uiCustomization?.colors?.ctaButton?.backgroundColor)
            assertEquals("B", securitySDK.uiCustomization?.fonts?.bold)
            val icon = multiAppSsoServiceProviders.single().serviceIcon!!
            // Low, xHigh and xxxHigh were built from types 1, 4 and 9; the densities that were
            // never set read as null.
            assertEquals(listOf(MediaAssetTypeCompat.SCREENSHOT, null, null, MediaAssetTypeCompat.APP_ICON, null, MediaAssetTypeCompat.VIDEO),
                listOf(icon.low, icon.medium, icon.high, icon.xHigh, icon.xxHigh, icon.xxxHigh).map { it?.type })
            assertEquals(18, icon.xxxHigh?.height)
            assertEquals("community", multiAppSsoIdentityProvider?.scheme)
            assertTrue(snapshotDetection.enabled)
        }
        // Three malformed inputs, one per reader kind, must each throw FacadeReadException.
        assertThrows(FacadeReadException::class.java) { BinaryProtobufFacadeReaderCompat().read(file(byteArrayOf(10, 99, 1))) }
        assertThrows(FacadeReadException::class.java) { TextProtobufFacadeReaderCompat().read(file("servers {".toByteArray())) }
        assertThrows(FacadeReadException::class.java) { TextProtobufRuntimeFacadeReaderCompat().read("app_type: 7".byteInputStream()) }
    }

    @Test
    fun compatToProtoKeepsTheValues() {
        val compat = proto.asCompat()
        // Converting to proto and back must give an equal compat value.
        assertEquals(compat, compat.asProto().asCompat())
        // An absent identity provider stays absent both ways: null in compat, and unset in the
        // proto.
        val withoutIdentityProvider = proto.toBuilder().clearMultiAppSsoIdentityProvider().build().asCompat()
        assertNull(withoutIdentityProvider.multiAppSsoIdentityProvider)
        assertFalse(withoutIdentityProvider.asProto().hasMultiAppSsoIdentityProvider())
        // An enum number with no matching value becomes UNRECOGNIZED, which cannot be turned back
        // into a proto.
        val unknown = FacadeV3.MediaAsset.newBuilder().setTypeValue(42).build().asCompat()
        assertEquals(MediaAssetTypeCompat.UNRECOGNIZED, unknown.type)
        assertThrows(IllegalArgumentException::class.java) { unknown.asProto() }
    }

    @Test
    fun startReadsTheAssetOnceAndThenTheCache() = runBlocking {
        val store = app.facadeDataStore
        // The store already holds the facade at start.
        assertEquals("https://community.example.com/s", store.data.first().serversList.single().url)
        assertEquals("Community", GlobalServices.facade.appName)

        // The next start takes the cached store value over the asset.
        store.updateData { it.toBuilder().setAppName("Cached").build() }
        CommunitiesAppPresenter(app).onCreate()
        assertEquals("Cached", GlobalServices.facade.appName)

        val repository = FacadeRepository(store)
        // After cleaning, reading again falls back to the asset and writes it back to the store;
        // the error lambda must not run.
        repository.cleanFacade()
        assertEquals("Community", repository.getRuntimeFacade(true) { error("asset unread") }.appName)
        assertEquals("Community", store.data.first().appName)

        var failed = false
        // A missing asset name calls the failure callback and gives a facade with no servers.
        val empty = FacadeRepository(store, "missing.textproto").getRuntimeFacade(false) { failed = true }
        assertTrue(failed)
        assertTrue(empty.servers.isEmpty())
    }

    @Test
    fun buildTypeFollowsTheAppTypeAndItsServer() {
        fun facade(type: FacadeV3.AppType, vararg servers: FacadeV3.Server.Builder): FacadeCompat =
            FacadeV3.MobilePublisherAppMetadata.newBuilder().setAppType(type)
                .apply { servers.forEach { addServers(it) } }.build().asCompat()
        // For a publisher app, the community server is a.example.com, the first listed server and
        // the only LWR one.
        val lwr = facade(FacadeV3.AppType.PUBLISHER, server("https://a.example.com", true), server("https://b.example.com", false))
        assertEquals("https://a.example.com", (lwr.buildTypeX as BuildTypeX.Publisher).communityServer.url)
        assertTrue(lwr.isLWR)
        assertFalse(facade(FacadeV3.AppType.PUBLISHER, server("https://b.example.com", false)).isLWR)
        // A publisher with no servers, or a playground app with any server, builds as Playground;
        // a playground app is not LWR.
        assertEquals(BuildTypeX.Playground, facade(FacadeV3.AppType.PUBLISHER).buildTypeX)
        assertEquals(BuildTypeX.Playground, facade(FacadeV3.AppType.PLAYGROUND, server("https://a.example.com", true)).buildTypeX)
        assertFalse(facade(FacadeV3.AppType.PLAYGROUND, server("https://a.example.com", true)).isLWR)
    }
}
