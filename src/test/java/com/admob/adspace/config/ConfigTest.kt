/*
 * Tests how ConfigManager merges the host's local ad_config.json spaces with Firebase Remote
 * Config values, and how Moshi parses that config. withRemoteTemplate writes a template map to a
 * temp JSON file and points the adspace.remoteconfig.file property at it. It then initializes a
 * FirebaseApp, restarts the SDK and waits for FULLY_READY before running the test body. Its
 * finally block deletes the app, the property and the file, so a later plain restart finds no
 * Remote Config. Other tests build ConfigManagerImpl directly with a fresh EventBus to inspect
 * init states and ConfigError events.
 */
package com.admob.adspace.config

import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources
import com.admob.adspace.AdSpaceSDK
import com.admob.adspace.TestSdk
import com.admob.adspace.core.event.AdEvent
import com.admob.adspace.core.event.EventBus
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException

/**
 * Runs [block] on an SDK restarted with Firebase set up and [template] as the Remote Config
 * server's values (null: no server file, so the fetch fails), once the merge is done.
 */
internal fun <T> withRemoteTemplate(template: Map<String, String>?, block: () -> T): T {
    val app = RuntimeEnvironment.getApplication()
    val file = File.createTempFile("remote", ".json")
    // With null the temp file is deleted right after creation, so the path set below names no file
    // and the fetch fails. With a map, all values are written as one flat JSON object of strings.
    if (template != null) file.writeText(JSONObject(template).toString()) else file.delete()
    // Firebase is initialized before the restart; a plain restart without it reports Remote Config
    // as unavailable instead.
    FirebaseApp.initializeApp(
        app,
        FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("p").setApiKey("k").build()
    )
    // Set before the restart, because the fetch during initialization is what the wait below
    // depends on.
    System.setProperty("adspace.remoteconfig.file", file.path)
    try {
        TestSdk.restart()
        // FULLY_READY means the fetch has ended and its values, or its failure, are merged before
        // block runs.
        TestSdk.idleUntil { AdSpaceSDK.getConfigManager().getInitState() == ConfigManager.InitState.FULLY_READY }
        return block()
    } finally {
        // Cleanup runs even when an assertion in block throws, so a failing test does not leave
        // Firebase or the property set for later tests.
        FirebaseApp.getInstance().delete()
        System.clearProperty("adspace.remoteconfig.file")
        file.delete()
    }
}

@RunWith(RobolectricTestRunner::class)
class ConfigTest {

    /**
     * AdsTypeAdapter is registered first so it handles AdsType. The reflective Kotlin factory is
     * added last and handles the data classes, including their default values.
     */
    private val moshi = Moshi.Builder()
        .add(AdsType::class.java, AdsTypeAdapter())
        .addLast(KotlinJsonAdapterFactory())
        .build()

    /**
     * Reads from the SDK bus's history, so errors emitted during the restart count even though
     * they came before the test looked.
     */
    private fun configErrors() = AdSpaceSDK.getEventBus().getHistory().filterIsInstance<AdEvent.ConfigError>()

    /**
     * Global keys follow ads_global_<field> and space keys follow ads_<space>_<field>; ids come
     * pipe-separated, as a JSON array, or as a single id.
     */
    @Test
    fun remoteTemplateOverridesLocalConfig() = withRemoteTemplate(
        mapOf(
            "ads_global_enable" to "false",
            "ads_global_cmp_auto" to "false",
            "ads_global_min_interval" to "45000",
            "ads_inter_interval_enable" to "false",
            "ads_banner_home_admob_id" to "ca-app-pub-1/1|ca-app-pub-1/2",
            "ads_my_space_admob_id" to """["ca-app-pub-9/9"]""",
            "ads_open_single_admob_id" to "ca-app-pub-9/8", // one id: neither piped nor an array
            "ads_inter_home_min_interval" to "soon", // a typo the code checks: the space stays local
            "ads_banner_hom_enable" to "false", // no such local space: ignored
        )
    ) {
        val config = AdSpaceSDK.getConfigManager()
        assertFalse(config.isGlobalEnabled())
        // The per-type check follows the remote global switch.
        assertFalse(AdSpaceSDK.isAdTypeEnabled(AdsType.BANNER))
        assertFalse(config.shouldAutoCMP())
        assertEquals(45_000L, config.getGlobalMinInterval())
        // one remote field changes only that field
        assertFalse(config.isSpaceEnabled("inter_interval"))
        // Only enable was sent for inter_interval, so its ids and its one-hour interval (3_600_000
        // ms) still come from the local file.
        assertEquals(listOf("ca-app-pub-1000/2002"), config.getAdUnitIds("inter_interval"))
        assertEquals(3_600_000L, config.getMinInterval("inter_interval"))
        assertEquals(listOf("ca-app-pub-1/1", "ca-app-pub-1/2"), config.getAdUnitIds("banner_home"))
        assertEquals(listOf("ca-app-pub-9/8"), config.getAdUnitIds("open_single"))
        // "banner" has no remote keys of its own, only "banner_home" has
        assertEquals(AdSpaceConfig("banner", "banner", listOf("ca-app-pub-1000/7004"), minInterval = 5), config.getSpaceConfig("banner"))
        assertTrue(config.isSpaceEnabled("banner_home"))
        // "my-space" is read under the sanitized key, ids as a JSON array
        assertEquals(listOf("ca-app-pub-9/9"), config.getAdUnitIds("my-space"))
        // 15 is the local interval: only ids were sent for my-space.
        assertEquals(15L, config.getMinInterval("my-space"))
        // The unparsable min_interval leaves every field of inter_home local, the ids included,
        // not only the interval.
        assertEquals(AdSpaceConfig("inter_home", "interstitial", listOf("bad-id", "ca-app-pub-1000/2001"), minInterval = 0),
            config.getSpaceConfig("inter_home"))
        assertFalse(config.hasSpace("banner_hom"))
        // None of the odd values in the template is reported as a ConfigError.
        assertTrue(configErrors().isEmpty())
    }

    @Test
    fun withoutFirebaseOrAfterAFailedFetchLocalValuesStay() {
        TestSdk.restart()
        TestSdk.idleUntil { AdSpaceSDK.getConfigManager().getInitState() == ConfigManager.InitState.FULLY_READY }
        // A plain restart has no FirebaseApp, so exactly one ConfigError with this message is
        // recorded and the local values are used.
        assertEquals("Firebase Remote Config unavailable - using local configuration only", configErrors().single().errorMessage)

        withRemoteTemplate(null) {
            val config = AdSpaceSDK.getConfigManager()
            // After the restart the history holds only the fetch failure, not the earlier
            // unavailable error.
            assertTrue(configErrors().single().errorMessage.startsWith("Remote config fetch failed"))
            assertEquals(listOf("ca-app-pub-1000/2002"), config.getAdUnitIds("inter_interval"))
            assertEquals(3_600_000L, config.getMinInterval("inter_interval"))
            // inter_off is disabled in the local file and stays so when the fetch fails.
            assertFalse(config.isSpaceEnabled("inter_off"))
            assertTrue(config.isGlobalEnabled() && config.shouldAutoCMP())
        }
    }

    @Test
    fun managerQueriesAndInitState() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val events = EventBus()
        // The manager is built directly with its own EventBus and a null last argument, so no SDK
        // restart is involved and events can be counted on this bus alone.
        val config = ConfigManagerImpl(app, moshi, events, null)
        // local spaces are served from construction on
        assertEquals(ConfigManager.InitState.LOCAL_READY, config.getInitState())
        // Every space the host declares is served before initialize runs.
        assertEquals(TestSdk.hostSpaceCount(), config.getAllSpaceConfigs().size)
        // awaitInit already returns true in LOCAL_READY.
        assertTrue(config.awaitInit(1))
        // With the null argument, initialize reaches FULLY_READY after reporting one ConfigError.
        config.initialize()
        assertEquals(ConfigManager.InitState.FULLY_READY, config.getInitState())
        config.initialize() // ignored: a single ConfigError
        assertEquals(1, events.getHistory().size)
        assertTrue(config.awaitInit(1))
        assertEquals(listOf("ca-app-pub-1000/7003"), config.getAdUnitIds("my-space"))
        assertEquals(15L, config.getMinInterval("my-space"))
        assertTrue(config.isSpaceEnabled("banner_home"))
        assertFalse(config.isSpaceEnabled("banner_off"))
        // a space the host never declared
        assertFalse(config.hasSpace("banner_missing"))
        // For an undeclared space, the queries return null, false, an empty list and 0 rather than
        // throwing.
        assertNull(config.getSpaceConfig("banner_missing"))
        assertFalse(config.isSpaceEnabled("banner_missing"))
        assertEquals(emptyList<String>(), config.getAdUnitIds("banner_missing"))
        assertEquals(0L, config.getMinInterval("banner_missing"))
    }

    @Test
    fun jsonAdaptersApplyDefaultsAndRejectMissingRequiredFields() {
        // This adapter parses the whole AdConfig: spaces is a list of AdSpaceConfig and global is
        // an optional GlobalConfig.
        val adapter = moshi.adapter(AdConfig::class.java)
        val parsed = adapter.fromJson(
            """{"spaces":[{"space":"s","adsType":"banner","ids":["a"],"extra":1}],"global":{"enable":false}}"""
        )!!
        // Fields missing from the JSON take the defaults shown here, and the unknown extra key is
        // ignored.
        assertEquals(AdSpaceConfig("s", "banner", listOf("a"), true, 30_000L, false, "top_right"), parsed.spaces.single())
        // Within global only enable was given, so cmpAuto and minInterval take their defaults.
        assertEquals(GlobalConfig(enable = false, cmpAuto = true, minInterval = 30_000L), parsed.global)
        assertNull(adapter.fromJson("""{"spaces":[]}""")!!.global)
        val full = AdSpaceConfig("s", "native", listOf("a", "b"), false, 5L, true, "bottom_left")
        // Serializing and then parsing a fully specified space gives back an equal value.
        assertEquals(full, moshi.adapter(AdSpaceConfig::class.java).run { fromJson(toJson(full)) })

        // A space without ids is rejected because ids has no default, and a config without spaces
        // is rejected the same way.
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"spaces":[{"space":"s","adsType":"banner"}]}""") }
        assertThrows(JsonDataException::class.java) { adapter.fromJson("""{"global":{}}""") }
        // An explicit null for a non-null field is rejected, not replaced by its default.
        assertThrows(JsonDataException::class.java) {
            adapter.fromJson("""{"spaces":[{"space":"s","adsType":"banner","ids":[],"enable":null}]}""")
        }
        // The adapter reads lowercase names such as reward_inter; a name in other case, like
        // "Banner", fails with an IOException.
        assertEquals(AdsType.REWARD_INTER, moshi.adapter(AdsType::class.java).fromJson("\"reward_inter\""))
        assertThrows(IOException::class.java) { moshi.adapter(AdsType::class.java).fromJson("\"Banner\"") }

        // a host without a readable ad_config.json: the manager starts with no spaces
        val noAssets = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets(): AssetManager = Resources.getSystem().assets
        }
        // A missing ad_config.json does not make the constructor throw; the manager simply starts
        // with no spaces.
        assertTrue(ConfigManagerImpl(noAssets, moshi, EventBus(), null).getAllSpaceConfigs().isEmpty())
    }
}
