/*
 * Turns a ping reply into elapsed milliseconds: now minus the echoed timestamp on code 200,
 * otherwise -1.
 */
package api

import kotlinx.datetime.Clock

class PingResponseHandler(private val res: (ping: Long) -> Unit): (Int, String) -> Unit {
    override fun invoke(code: Int, data: String) {
        if(code == 200)
            res(Clock.System.now().toEpochMilliseconds() - data.toLong())
        else {
            res(-1)
        }
    }
}
