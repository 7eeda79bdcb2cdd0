// Stand-in for Google Mobile Ads (next-gen SDK), used so the library builds and runs in tests.
// Not a real ads service: it serves fixed test ads on the main looper.
package com.google.android.libraries.ads.mobile.sdk.nativead

import android.graphics.drawable.Drawable

/** An image asset of a [NativeAd], such as its icon. */
class Image(val drawable: Drawable?)
