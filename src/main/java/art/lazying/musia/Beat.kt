package art.lazying.musia

import kotlinx.serialization.Serializable

/** A detected beat. */
@Serializable data class Beat(val time: Double)
