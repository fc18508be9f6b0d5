/*
 * Extension helpers that pack string parameters into a Bundle and hand it to
 * FirebaseAnalytics.logEvent, plus Activity accessors that take the analytics instance from the
 * application object.
 */
package com.evrodex.common

import android.app.Activity
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrodex.tvguideengine.MyApplication

fun FirebaseAnalytics.logNoParamsEvent(eventType:String){
    // A null bundle logs the event with no parameters at all.
    this.logEvent(eventType,null)
}

fun FirebaseAnalytics.logSingleParamEvent(eventType:String,parameterName: String,parameterValue: String){
    val params = Bundle()
    params.putString(parameterName, parameterValue)
    this.logEvent(eventType,params)
}

fun FirebaseAnalytics.logSimpleEvent(eventType:String,name: String,id:String?= null){
    val params = Bundle()
    // Without an id the event carries only ITEM_NAME.
    if (id!=null) {
        params.putString(FirebaseAnalytics.Param.ITEM_ID, id)
    }
    params.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
    this.logEvent(eventType,params)
}
fun FirebaseAnalytics.logEvent(eventName: String, vararg params: Pair<String, String>){
    val bundle = Bundle()
    params.forEach {
        // A repeated key overwrites the earlier value, and passing no pairs sends an empty bundle
        // rather than null.
        bundle.putString(it.first,it.second)
    }
    this.logEvent(eventName,bundle)
}

/**
 * Throws ClassCastException unless the activity's application is a MyApplication.
 */
val Activity.firebaseAnalytics: FirebaseAnalytics get() = (application as MyApplication).firebaseAnalytics

/**
 * The same instance as [firebaseAnalytics], in the function form the screens call.
 */
@JvmName("firebaseAnalyticsOf")
fun Activity.getFirebaseAnalytics(): FirebaseAnalytics = firebaseAnalytics
