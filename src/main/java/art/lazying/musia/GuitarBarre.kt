/*
 * A barre described by its fret, first and last string, and finger.
 */
package art.lazying.musia

data class GuitarBarre(val fret: Int, val firstString: Int, val lastString: Int, val finger: Int)
