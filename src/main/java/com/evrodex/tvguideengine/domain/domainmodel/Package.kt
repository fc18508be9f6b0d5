/*
 * Gson maps JSON keys EpgChannel and Package onto channel position and provider.
 */
package com.evrodex.tvguideengine.domain.domainmodel

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Package(@SerializedName("EpgChannel") var channelPosition: String, @SerializedName("Package") var provider: String): Serializable
