/*
 * Holds a server map of category keys to value lists and converts each entry into a Category with
 * a display name.
 */
package com.evrodex.tvguideengine.data.netmodel

import com.evrodex.tvguideengine.domain.domainmodel.Category
import java.util.HashMap
import org.apache.commons.lang3.StringUtils

data class CategoriesResponseModel(var result : HashMap<String, List<String>>)

fun CategoriesResponseModel.toDomain():List<Category>{
    val finalList = ArrayList<Category>()
    this.result.keys.forEach { key ->
        val categoryName = StringUtils.capitalize(key.replace("_"," ").replace("childrens","Children"))
        finalList.add(Category(categoryName,key,this.result.getValue(key)))
    }
    return finalList.toList()
}
