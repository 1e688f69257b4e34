// Stand-in for Firebase messaging's topic subscription: there is no push server here, so a topic
// is only recorded; its messages reach the app when the host or a test hands a RemoteMessage to
// the app's FirebaseMessagingService.
package com.google.firebase.messaging

import com.google.firebase.Firebase

class FirebaseMessaging {
    val topics = mutableSetOf<String>()

    fun subscribeToTopic(topic: String) {
        topics.add(topic)
    }
}

private val instance = FirebaseMessaging()

val Firebase.messaging: FirebaseMessaging
    get() = instance
