package com.evrodex.tvguideengine.data.netmodel

import java.util.HashMap

/**
 * Each key becomes both a Category name and a Category key.
 */
data class CategoriesResponseModel(var result : HashMap<String, List<String>>)
