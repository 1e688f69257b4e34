/*
 * Groups resource references by kind, each in a container object typed to one moko-resources
 * resource class; only the fonts container holds an entry, a regular font bound to an Android font
 * resource id.
 */
package com.valvotro.app

object MR {
    object assets : dev.icerock.moko.resources.ResourceContainer<dev.icerock.moko.resources.AssetResource>

    object colors : dev.icerock.moko.resources.ResourceContainer<dev.icerock.moko.resources.ColorResource>

    object files : dev.icerock.moko.resources.ResourceContainer<dev.icerock.moko.resources.FileResource>

    object fonts : dev.icerock.moko.resources.ResourceContainer<dev.icerock.moko.resources.FontResource> {
        object Bnazanin {
            /**
             * Wraps the Android font id in a FontResource so shared code can refer to this font.
             */
            val regular =
                dev.icerock.moko.resources.FontResource(pro.fendetor.android.R.font.bnazanin_regular)
        }
    }

    object images : dev.icerock.moko.resources.ResourceContainer<dev.icerock.moko.resources.ImageResource>

    object plurals : dev.icerock.moko.resources.ResourceContainer<dev.icerock.moko.resources.PluralsResource>

    object strings : dev.icerock.moko.resources.ResourceContainer<dev.icerock.moko.resources.StringResource>
}
