/*
 * Root of the ad config JSON, holding the space list and optional global settings.
 */
package com.admob.adspace.config

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AdConfig(
  val spaces: List<AdSpaceConfig>,
  val global: GlobalConfig? = null,
)
