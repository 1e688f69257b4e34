/*
 * Holds one server entry for serialization; init copies Config's bridges, middles and exits into
 * TorServerConfig when UseTor is set, otherwise may load a saved Warp account when UseWarp is set,
 * and always sets IoServerConfig signatures from Config.
 */
package config

import api.ApiHelper
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Server(
    @SerialName("Id") var id: String = "",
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
    init {
        if (UseTor){
            TorServerConfig.Bridges = Config.bridges
            TorServerConfig.Middles = Config.middles
            TorServerConfig.Exits = Config.exits
        }else if (UseWarp){
            val wgAccountStr = settings.getString("warpAccount", "{}")
            // Getting back the "{}" default means no account was saved, so warpAccount is replaced
            // only when preferLocalAccount is set and one exists.
            if (WarpConfig.preferLocalAccount&&wgAccountStr != "{}"){
                WarpConfig.warpAccount = ApiHelper.json.decodeFromString(WarpAccount.serializer(), wgAccountStr)
            }
        }
        IoServerConfig.Signatures = Config.signatures
    }
}
