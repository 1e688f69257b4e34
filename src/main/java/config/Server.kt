package config

import api.ApiHelper
import kotlinx.serialization.Serializable

@Serializable
class Server(
    var Id: String = "",
    val name: String = "",
    val country: String = "",
    var IoServerConfig: IoServerConfig = IoServerConfig(),
    var TorServerConfig: TorServerConfig = TorServerConfig(),
    var WarpConfig: WarpConfig = WarpConfig(),
    var DataDir: String = "",
    var UseTor: Boolean = false,
    var UseWarp: Boolean = false,
    var BlockAds: Boolean = true,
    var BlockIrAds: Boolean = false,
) {
    /**
     * Runs on every construction, deserialization included; UseTor wins over UseWarp when both are
     * true.
     */
    init {
        if (UseTor){
            TorServerConfig.bridges = Config.bridges
            TorServerConfig.middles = Config.middles
            TorServerConfig.exits = Config.exits
        }else if (UseWarp){
            val wgAccountStr = settings.getString("warpAccount", "{}")
            // "{}" means nothing is stored, so the configured account is kept.
            if (WarpConfig.preferLocalAccount&&wgAccountStr != "{}"){
                WarpConfig.warpAccount = ApiHelper.json.decodeFromString(WarpAccount.serializer(), wgAccountStr)
            }
        }
        // Copied whatever the mode.
        IoServerConfig.signatures = Config.signatures
    }
}
