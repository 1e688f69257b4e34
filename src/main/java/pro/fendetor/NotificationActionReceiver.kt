/*
 * Receives notification action broadcasts and only logs them; no action is carried out.
 */
package pro.fendetor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.d("Tag", "action")
    }
}
