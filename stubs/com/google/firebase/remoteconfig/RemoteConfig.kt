// Stand-in for Firebase Remote Config's Kotlin extension: Firebase.remoteConfig.
package com.google.firebase.remoteconfig

import com.google.firebase.Firebase

/** Throws IllegalStateException when no default FirebaseApp exists. */
val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.forDefaultApp()
