// Stand-in for Firebase In-App Messaging's message model (com.google.firebase.inappmessaging.model): what its
// listeners receive.
package com.google.firebase.inappmessaging.model

class InAppMessage(val data: Map<String, String>?)

class Action(val actionUrl: String?)
