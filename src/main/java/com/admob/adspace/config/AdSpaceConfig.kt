/*
 * Settings for one ad space, naming its ad type and ids; omitted JSON fields take these defaults.
 */
package com.admob.adspace.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdSpaceConfig(
  val space: String,
  val adsType: String,
  val ids: List<String>,
  val enable: Boolean = true,
  val minInterval: Long = 30_000L,
  val mute: Boolean = false,
  val adChoicesPosition: String = "top_right",
)
