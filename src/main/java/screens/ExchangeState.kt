package screens

import api.requests.models.Exchange

/**
 * What an exchange's flags say about it; a cancelled exchange is closed as expired.
 */
internal fun exchangeState(exchange: Exchange): String = when {
    exchange.completed != 0 -> "پرداخت شده"
    exchange.expired != 0 -> "لغو شده / منقضی شده"
    else -> "در انتظار پرداخت"
}
