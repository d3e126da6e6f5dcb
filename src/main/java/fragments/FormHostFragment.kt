/*
 * Bridges image fields and the picture chooser. A field records its component id with
 * setPendingComponentId, and the chooser opens with that id as its type. The picked file then goes
 * back to the field found in imageFields. pendingComponentId is the shared state, cleared when a
 * picture is picked or the picker is cancelled.
 */
package fragments

import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.forms.FormImageView
import com.mirivia.lessines.R
import logging.Logger
import pl.aprilapps.easyphotopicker.EasyImage
import utils.ActivityUtils
import java.io.File

/**
 * The side of the form screen that image fields ask for a picture: it gets the camera permission's
 * answer and the picker's result back to the field that asked.
 */
abstract class FormHostFragment : Fragment() {
    /** The form's image fields, by component id. */
    protected val imageFields = HashMap<Long, FormImageView>()
    private var pendingComponentId: Long? = null

    companion object {
        private const val TAG = "FormHostFragment"
    }

    /** The image field that opened the picker, or is waiting for the permission to open it. */
    fun setPendingComponentId(id: Long) {
        pendingComponentId = id
    }

    @Deprecated("Fragment's permission callback")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result, which arrives when the request is interrupted, counts as denied, and
        // every requested permission must be granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        val id = pendingComponentId
        if (requestCode == ActivityUtils.permissionsRequestCode && granted && id != null) {
            // Once permission arrives, the chooser opens here for the field still pending.
            EasyImage.openChooserWithGallery(this, getString(R.string.choose), id.toInt())
        }
    }

    @Deprecated("Fragment's result callback")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        EasyImage.handleActivityResult(requestCode, resultCode, data, requireActivity(), object : EasyImage.Callbacks {
            override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                // Only the first picked file is used; with no pending id or no matching field, the
                // file is dropped.
                pendingComponentId?.let { imageFields[it] }?.setImageFile(imageFiles[0])
                pendingComponentId = null
            }

            override fun onImagePickerError(e: Exception, source: EasyImage.ImageSource, type: Int) {
                Logger.tag(TAG).error(e)
                Toast.makeText(requireContext(), R.string.forms_images_error, Toast.LENGTH_LONG).show()
            }

            override fun onCanceled(source: EasyImage.ImageSource, type: Int) {
                pendingComponentId = null
            }
        })
    }
}
