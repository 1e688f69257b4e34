// Stand-in for Firebase messaging's RemoteMessage: the sender ("/topics/<name>" for a topic), the
// data payload and the optional notification.
package com.google.firebase.messaging

class RemoteMessage(val from: String?, val data: Map<String, String>, val notification: Notification? = null) {
    class Notification(val body: String?)
}
