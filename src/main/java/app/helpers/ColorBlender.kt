/*
 * Mixes two ARGB colors channel by channel, alpha included, weighting color1 by ratio and color2
 * by 1 - ratio.
 */
package app.helpers

object ColorBlender {
    fun blendColors(color1: Int, color2: Int, ratio: Float): Int {
        val inverseRatio = 1f - ratio

        // The final and 0xff is needed for alpha, because shr sign-extends the top byte.
        val a1 = (color1 and 0xff000000.toInt() shr 24 and 0xff)
        val r1 = (color1 and 0x00ff0000 shr 16 and 0xff)
        val g1 = (color1 and 0x0000ff00 shr 8 and 0xff)
        val b1 = (color1 and 0x000000ff shr 0 and 0xff)

        val a2 = (color2 and 0xff000000.toInt() shr 24 and 0xff)
        val r2 = (color2 and 0x00ff0000 shr 16 and 0xff)
        val g2 = (color2 and 0x0000ff00 shr 8 and 0xff)
        val b2 = (color2 and 0x000000ff shr 0 and 0xff)

        // Each channel is cut to 8 bits before shifting back. Opaque black mixed 50/50 with
        // transparent white gives alpha 127 and r = g = b = 127.
        val b: Int = (b1 * ratio + b2 * inverseRatio).toInt().and(0xff) shl 0
        val g: Int = (g1 * ratio + g2 * inverseRatio).toInt().and(0xff) shl 8
        val r: Int = (r1 * ratio + r2 * inverseRatio).toInt().and(0xff) shl 16
        val a: Int = (a1 * ratio + a2 * inverseRatio).toInt().and(0xff) shl 24

        return a or r or g or b
    }
}
