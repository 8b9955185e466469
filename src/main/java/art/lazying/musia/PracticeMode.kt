/*
 * Practice modes, serializable with kotlinx.serialization so a chosen mode can be encoded.
 */
package art.lazying.musia

import kotlinx.serialization.Serializable

@Serializable
enum class PracticeMode { Listen, Tap, Play }
