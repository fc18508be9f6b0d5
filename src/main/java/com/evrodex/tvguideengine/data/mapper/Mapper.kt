package com.evrodex.tvguideengine.data.mapper

interface Mapper<I, O> {
    fun map(input: I): O
}
