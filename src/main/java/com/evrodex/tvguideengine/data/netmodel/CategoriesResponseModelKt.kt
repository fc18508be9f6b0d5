@file:JvmName("CategoriesResponseModelKt")

package com.evrodex.tvguideengine.data.netmodel

import com.evrodex.tvguideengine.domain.domainmodel.Category

import org.apache.commons.lang3.StringUtils

fun CategoriesResponseModel.toDomain():List<Category>{
    var finalList = ArrayList<Category>()
    this.result.keys.forEach { key ->
        val cat_name = StringUtils.capitalize(key.replace("_"," ").replace("childrens","Children"))
        finalList.add(Category(cat_name,key,this.result.get(key) as List<String>))
    }
    return finalList.toList()
}
