package com.admob.adspace

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartupTest {

    @Test
    fun hostAppInitializesAndReadsSpaces() {
        RuntimeEnvironment.getApplication()
        val config = AdSpaceSDK.getConfigManager()
        assertEquals("interstitial", config.getSpaceConfig("inter_home")?.adsType)
        assertEquals(listOf("bad-id", "ca-app-pub-1000/2001"), config.getAdUnitIds("inter_home"))
        assertTrue(config.hasSpace("native_home"))
    }
}
