package api.requests.models

import kotlinx.serialization.Serializable

@Serializable
data class Exchange(val id: Int) {
    /**
     * Body fields may be absent from the input and keep these defaults.
     */
    var user_id = 0
        private set
    var coin_price = 0
        private set
    val coin = ""
    val coin_fa = ""
    val min_amount = "0.0"
    var exchange_amount = 0
        private set
    val target_wallet = ""
    val created_at = ""
    val expires_at = ""
    val desc = ""
    val sub_title = ""
    val link = ""
    val link_title = ""
    val extra = HashMap<String, String>()
    var completed = 0
        private set
    var expired = 0
        private set
    var remaining_time = 0
        private set

}
