package api.requests.models

import kotlinx.serialization.Serializable

// ------------------------ Packages ------------------------

@Serializable
data class PackagesRequest(val dummy: String = "") : Request("js_Packages", "")
