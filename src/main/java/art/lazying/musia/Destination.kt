package art.lazying.musia

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private at top level, so it is visible only inside this file.
 */
private data class Destination(val name: String, val icon: ImageVector)
