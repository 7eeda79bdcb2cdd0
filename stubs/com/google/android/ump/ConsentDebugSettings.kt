// Stand-in for UMP's ConsentDebugSettings: carries the debug geography a consent request may
// force. Test device ids and force-testing are accepted and otherwise ignored.
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings private constructor(internal val debugGeography: Int) {

    object DebugGeography {
        const val DEBUG_GEOGRAPHY_DISABLED = 0
        const val DEBUG_GEOGRAPHY_EEA = 1
    }

    class Builder(context: Context) {
        private var debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED

        fun addTestDeviceHashedId(hashedId: String): Builder = this

        fun setForceTesting(forceTesting: Boolean): Builder = this

        fun setDebugGeography(debugGeography: Int): Builder = apply { this.debugGeography = debugGeography }

        fun build(): ConsentDebugSettings = ConsentDebugSettings(debugGeography)
    }
}
