/*
 * Shows one photo field of a form and keeps the local file path of the chosen image in
 * `imagePath`. When no image is set, a tap opens the picker at once. When one is set, the tap
 * first offers to pick again or remove it. The picker is launched through the host fragment with
 * `componentId` as the request code, and the host hands the result back through `setImageFile`.
 * That call deletes the previous file, then stores and shows the new one. Validation and `value()`
 * both read `imagePath`, so null and "" count the same, as no image.
 */
package app.forms

import base.BaseActivity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.lessines.R
import com.squareup.picasso.Picasso
import pl.aprilapps.easyphotopicker.EasyImage
import fragments.FormFragment
import fragments.FormHostFragment
import transforms.CircleTransform
import utils.ActivityUtils
import utils.DimensionUtils
import java.io.File

/**
 * `value` is taken as a local file path; it is shown only if the file exists at construction time.
 */
class FormImageView(context: Context, val componentId: Long, attrs: AttributeSet?, defStyle: Int, val fragment: FormHostFragment,
    val activity: AppCompatActivity,
    title: String?, value: String?, private val required: Boolean, description: String?, val formFragment: FormFragment): LinearLayout(context, attrs, defStyle), FormField {

    val imageViewPhoto: ImageView
    val textViewTitle: TextView
    private val textViewDescription: TextView

    /**
     * Null before any image is set and "" after a removal; every reader treats both as empty.
     */
    private var imagePath: String? = null

    init {
        setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setOrientation(LinearLayout.VERTICAL)

        inflate(context, R.layout.g_form_image, this)

        imageViewPhoto = findViewById<View>(R.id.imageViewPhoto) as ImageView
        textViewTitle = findViewById<View>(R.id.textViewTitle) as TextView
        textViewDescription = findViewById<View>(R.id.textViewDescription) as TextView

        setTitleText(textViewTitle, title, required, formFragment.labelSize(), formFragment.labelColor())
        setDescriptionText(textViewDescription, description)

        if(value != null && !value.isBlank()) {
            imagePath = value
            setImageFromLocal(value)
        }

        imageViewPhoto.setOnClickListener { this.onPhotoClick(it) }
    }

    /*
    Click Listeners
    */

    private fun onPhotoClick(view: View) {
        // `TextUtils.isEmpty` covers both null and "", so after a removal a tap goes straight to
        // the picker. The neutral button has no handler and only closes the dialog.
        if(!TextUtils.isEmpty(imagePath)) {
            MaterialDialog.Builder(activity)
                    .title(R.string.forms_images_title)
                    .positiveText(R.string.forms_images_pick_image)
                    .negativeText(R.string.forms_images_remove_image)
                    .neutralText(android.R.string.cancel)
                    .onPositive { dialog, action -> onPickImageClick(dialog, action) }
                    .onNegative { dialog, action -> onClearImageClick(dialog, action) }
                    .show()
        }
        else {
            openImagePicker()
        }
    }

    private fun onPickImageClick(dialog: MaterialDialog, action: DialogAction) {
        openImagePicker()
    }

    private fun onClearImageClick(dialog: MaterialDialog, action: DialogAction) {
        if(!imagePath.isNullOrBlank()) {
            // Removing an image also deletes its file from disk, not just the preview. A missing
            // file is skipped quietly.
            val file = File(imagePath as String)
            var existing = if(file.exists()) file else null
            existing?.delete()
        }

        imageViewPhoto.setImageResource(android.R.color.transparent)
        imagePath = ""
    }

    private fun openImagePicker() {
        if(context.packageManager
                        .hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // Recorded before the permission check, so the host fragment knows which component is
            // pending whether a permission request or the chooser follows.
            fragment.setPendingComponentId(componentId)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !DimensionUtils.hasCameraPermissions(context)) {
                // Returns without opening the chooser; the user has to tap again once permission
                // has been granted.
                ActivityUtils.requestPermissions(fragment, BaseActivity.cameraPermissions())
                return
            }

            // `toInt()` keeps only the low 32 bits of `componentId`.
            EasyImage.openChooserWithGallery(fragment, fragment.getString(R.string.choose), componentId.toInt())
        }
        else {
            Toast.makeText(context,
                    "Cette fonctionnalité n'est pas disponible. Votre device ne comprend pas de caméra", Toast.LENGTH_LONG)
                    .show()
        }
    }

    private fun setImageFromLocal(value: String) {
        // The default background stays in place when the file is missing. It is removed only on
        // the branch that starts a Picasso load.
        imageViewPhoto.setBackground(formFragment.defaultBackground())

        val file = File(value)

        if(file.exists()) {
            // `fit()` sizes the load to the view's measured bounds, and the circle transform with
            // an 8 dp value shapes the bitmap.
            Picasso.get()
                    .load(file)
                    .fit()
                    .centerCrop()
                    .transform(CircleTransform(DimensionUtils.dpToPx(activity, 8F)))
                    .into(imageViewPhoto)
            imageViewPhoto.setBackground(null)
        }
    }

    /**
     * The previous image file is deleted before the new path is stored, so choosing a replacement
     * leaves only the newest file on disk.
     */
    fun setImageFile(file: File) {
        if(!imagePath.isNullOrBlank()) {
            val oldFile = File(imagePath as String)
            var existing = if(oldFile.exists()) oldFile else null
            existing?.delete()
        }
        imagePath = file.path
        setImageFromLocal(file.path)
    }

    /*
    Validation
    */

    override fun isValid(): Boolean {
        // On failure the photo shows the error background. Each call that passes resets it to the
        // default background, even on a view that already shows a photo.
        if(required && TextUtils.isEmpty(imagePath)) {
            imageViewPhoto.setBackground(formFragment.errorBackground())
            return false
        }

        imageViewPhoto.setBackground(formFragment.defaultBackground())
        return true
    }

    /*
    Form Status
    */

    override fun value(): String {
        return imagePath ?: ""
    }
}
