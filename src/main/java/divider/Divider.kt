/*
 * A divider is just a drawable, and DrawableDivider wraps one given drawable.
 */
package divider

import android.graphics.drawable.Drawable

interface Divider {
    val drawable: Drawable

    class DrawableDivider(override val drawable: Drawable) : Divider
}
