package api.requests.models

import api.ApiHelper
import config.settings
import unnamed.UiState

/**
 * Sends the referral token for the given user to the best available server.
 */
fun ApiReferral(token:String, userId:String, onSuccess: (String) -> Unit, onError: (String) -> Unit) // onSuccess : raw response body
{
    val request = ReferralRequest(token,userId)
    ApiHelper.findBestServer { server ->
        if (server == null)
            // A null server means none was found, so no request is sent.
            onError("\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0633\u0631\u0648\u0631")
        else
            UiState.mmBridge.request(10000, server, ApiHelper.json.encodeToString(Request.serializer(), request)) { status: Int, result: String ->
                if (status == 200) {
                    onSuccess(result)
                    // Set only on status 200, and only after onSuccess has returned.
                    settings.reloadInfo = true
                } else
                    onError(result)
            }
    }
}
