package art.lazying.musia

import kotlinx.serialization.Serializable

/** A render job that is still pending: its owner, key and request body. */
@Serializable
data class RenderPending(val owner: String, val key: String, val body: String)
