/*
 * Declares platform services: config storage, links, VPN control, clipboard, requests and device
 * fingerprinting. Results of request, call and deviceFingerprint arrive through callbacks, not
 * return values.
 */
package unnamed

import config.Server

interface MmBridge {
    fun init(callback: BridgeCallback)
    fun getConfig(key: String, def: String): String
    fun setConfig(key: String, value: String)
    fun openLink(link: String)
    fun startVpn(server: Server, token: String)
    fun stopVpn()
    fun copyToClipboard(content: String)
    fun request(timeout: Int, server: Server, req: String, res: (status: Int, code: String) -> Unit)
    fun call(timeout: Int, res: (code: Int, res: String) -> Unit, vararg req: String)
    fun deviceFingerprint(res: (code: String) -> Unit)
    fun platform(): String
}
