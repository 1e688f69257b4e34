/*
 * Receives push messages and logs them. For messages from the config topic, it saves the whole
 * data payload into the "config" preferences when the payload's version is newer, then reloads
 * settings.
 */
package pro.fendetor

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import config.localSettingVersion
import config.settings

class MyFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Log.d("TAG", "FCM token refreshed")
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d("TAG", "From: ${remoteMessage.from}")

        if (remoteMessage.data.isNotEmpty()) {
            Log.d("TAG", "Message data payload: ${remoteMessage.data}")
        }

        remoteMessage.notification?.let {
            Log.d("TAG", "Message Notification Body: ${it.body}")
        }

        if (remoteMessage.from == "/topics/config") {
            val preferences = this.getSharedPreferences("config", Context.MODE_PRIVATE)
            val editor = preferences.edit()

            // A config message must carry a version entry that parses as Int.
            val newVersion = remoteMessage.data["version"]!!.toInt()
            val currentVersion =
                preferences.getString("version", localSettingVersion.toString())!!.toInt()

            // The stored version falls back to localSettingVersion. For example, with 3 stored, a
            // message of version 4 writes every entry, version included, so a later version-4
            // message is ignored.
            if (newVersion > currentVersion) {
                for (entry in remoteMessage.data) {
                    editor.putString(entry.key, entry.value)
                }

                editor.apply()
                settings.reload()
            }
        }
    }
}
