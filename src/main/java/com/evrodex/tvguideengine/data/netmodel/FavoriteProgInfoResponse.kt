/*
 * Wraps a server result map from string keys to FavoriteShowNET entries.
 */
package com.evrodex.tvguideengine.data.netmodel

import java.util.HashMap

data class FavoriteProgInfoResponse(var result : HashMap<String, FavoriteShowNET>)
