package com.admob.adspace

import android.app.Application

/** A host app as the README shows it: the SDK starts in Application.onCreate. */
class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AdSpaceSDK.initialize(this, AdSpaceSDKConfig(debug = true))
    }
}
