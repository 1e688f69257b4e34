// Stand-in for the VPN provider's sign-in and billing backend: the account and exchange records it keeps in
// memory (see BackendServer).
package backend

import api.requests.models.Info
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class Account(val id: Int) {
    var username = ""
    var password = ""
    val info = Info()
    val history = mutableListOf<JsonObject>()
    val exchanges = mutableListOf<PendingExchange>()
    var referred = false
}

/**
 * A payment the user is asked to make: amount in toman, paid in coin before it expires. Nothing here marks it
 * paid; it stays waiting until it expires or is cancelled.
 */
internal class PendingExchange(
    val id: Int,
    val userId: Int,
    val amount: Int,
    val coin: String,
    val coinFa: String,
    val coinPrice: Int,
    val link: String
) {
    val createdAt: Instant = Instant.now()
    val expiresAt: Instant = createdAt.plusSeconds(30 * 60)
    var cancelled = false

    val coinAmount: String = BigDecimal(amount).divide(BigDecimal(coinPrice), 8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    val address: String = coin.lowercase() + "1" + MessageDigest.getInstance("SHA-256")
        .digest("$coin/$userId/$id".toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

    fun toJson(): JsonObject {
        val remaining = if (cancelled) 0 else maxOf(0, expiresAt.epochSecond - Instant.now().epochSecond)
        return JsonObject(
            mapOf(
                "id" to JsonPrimitive(id),
                "user_id" to JsonPrimitive(userId),
                "coin_price" to JsonPrimitive(coinPrice),
                "coin" to JsonPrimitive(coin),
                "coin_fa" to JsonPrimitive(coinFa),
                "min_amount" to JsonPrimitive("0.0"),
                "exchange_amount" to JsonPrimitive(amount),
                "target_wallet" to JsonPrimitive(address),
                "created_at" to JsonPrimitive(createdAt.toString()),
                "expires_at" to JsonPrimitive(expiresAt.toString()),
                "desc" to JsonPrimitive(
                    if (cancelled) "این تراکنش لغو شد"
                    else "مبلغ $coinAmount $coin را به آدرس زیر واریز کنید"
                ),
                "sub_title" to JsonPrimitive("$amount تومان"),
                "link" to JsonPrimitive(link),
                "link_title" to JsonPrimitive("پرداخت"),
                "extra" to JsonObject(mapOf("address" to JsonPrimitive(address), "amount" to JsonPrimitive(coinAmount))),
                "completed" to JsonPrimitive(0),
                "expired" to JsonPrimitive(if (remaining == 0L) 1 else 0),
                "remaining_time" to JsonPrimitive(remaining)
            )
        )
    }
}
