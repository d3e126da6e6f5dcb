package helpers

import android.graphics.drawable.ColorDrawable
import androidx.core.graphics.ColorUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.mirivia.db.entities.SheetPhoto
import io.realm.Realm
import model.AppPreference
import theme.ThemeColors

object ImageLoader {
    /**
     * Loads a sheet's photo with Fresco over a light placeholder of the app's colour; no photo
     * leaves the placeholder. The realm is the caller's, where the photo record lives.
     */
    fun loadImage(realm: Realm, prefs: AppPreference, image: SheetPhoto?, view: SimpleDraweeView) {
        view.hierarchy.setPlaceholderImage(ColorDrawable(ColorUtils.setAlphaComponent(ThemeColors.mainColor(prefs), 0x20)))
        view.setImageURI(image?.takeIf { it.isValid && !realm.isClosed }?.url())
    }
}
