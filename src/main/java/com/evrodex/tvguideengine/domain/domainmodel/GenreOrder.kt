/*
 * Pairs a genre name with a key, both mutable strings.
 */
package com.evrodex.tvguideengine.domain.domainmodel

data class GenreOrder (
    var name:String,
    var key:String
)
