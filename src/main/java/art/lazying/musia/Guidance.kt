/*
 * A titled piece of guidance text with optional steps, which default to empty.
 */
package art.lazying.musia

data class Guidance(
  val title: String,
  val body: String,
  val steps: List<String> = emptyList(),
)
