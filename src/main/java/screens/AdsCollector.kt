package screens

import config.Config

/**
 * Writes each blockAds value the Settings flow emits to Config.
 */
internal class AdsCollector : suspend (Boolean) -> Unit {
    override suspend fun invoke(blockAds: Boolean) {
        Config.blockAds = blockAds
    }
}

/**
 * Writes each blockIrAds value the Settings flow emits to Config.
 */
internal class IrAdsCollector : suspend (Boolean) -> Unit {
    override suspend fun invoke(blockIrAds: Boolean) {
        Config.blockIrAds = blockIrAds
    }
}
