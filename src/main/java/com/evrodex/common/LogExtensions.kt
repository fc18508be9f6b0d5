package com.evrodex.common

import android.util.Log

inline fun Any.logD(msg: String) = Log.d(this.javaClass.simpleName, msg)
inline fun Any.logWTF(msg: String) = Log.wtf(this.javaClass.simpleName, msg)
