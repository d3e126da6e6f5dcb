// Stand-in for the EasyImage picker (pl.aprilapps.easyphotopicker, not served; written for this project, not its
// code): the chooser of a camera shot or a gallery image, under its class and member names. The chooser goes to the
// camera or gallery app; handleActivityResult turns their answer into a file of the app's cache.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class EasyImage {
    public enum ImageSource { GALLERY, DOCUMENTS, CAMERA }

    public interface Callbacks {
        void onImagePickerError(Exception e, ImageSource source, int type);

        void onImagesPicked(List<File> imageFiles, ImageSource source, int type);

        void onCanceled(ImageSource source, int type);
    }

    private static final int SOURCE_CHOOSER = 1 << 14;
    private static final String PREFERENCES = "pl.aprilapps.easyphotopicker";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CAMERA_FILE = "camera_file";

    /** Asks for a photo from the camera (written to a cache file) or an image from the gallery; type comes back with it. */
    public static void openChooserWithGallery(Fragment fragment, String chooserTitle, int type) {
        Context context = fragment.requireContext();
        File cameraFile = newFile(context, ".jpg");
        preferences(context).edit().putInt(KEY_TYPE, type).putString(KEY_CAMERA_FILE, cameraFile.getPath()).apply();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        Intent gallery = new Intent(Intent.ACTION_PICK).setType("image/*");
        Intent chooser = Intent.createChooser(gallery, chooserTitle).putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        fragment.startActivityForResult(chooser, SOURCE_CHOOSER);
    }

    /** The chooser's answer: a gallery pick carries the image's Uri; a camera shot carries none and fills the camera file. */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, Callbacks callbacks) {
        if (requestCode != SOURCE_CHOOSER) return;
        SharedPreferences preferences = preferences(activity);
        int type = preferences.getInt(KEY_TYPE, 0);
        File cameraFile = new File(preferences.getString(KEY_CAMERA_FILE, ""));
        boolean fromGallery = data != null && data.getData() != null;
        ImageSource source = fromGallery ? ImageSource.GALLERY : ImageSource.CAMERA;
        if (resultCode != Activity.RESULT_OK) {
            cameraFile.delete();
            callbacks.onCanceled(source, type);
            return;
        }
        if (!fromGallery) {
            if (cameraFile.isFile()) callbacks.onImagesPicked(Collections.singletonList(cameraFile), source, type);
            else callbacks.onImagePickerError(new IOException("No photo was taken"), source, type);
            return;
        }
        cameraFile.delete();
        String extension = MimeTypeMap.getFileExtensionFromUrl(data.getData().toString());
        File copy = newFile(activity, "." + (extension.isEmpty() ? "jpg" : extension));
        try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) throw new IOException("Cannot read " + data.getData());
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            callbacks.onImagesPicked(Collections.singletonList(copy), source, type);
        } catch (IOException e) {
            copy.delete();
            callbacks.onImagePickerError(e, source, type);
        }
    }

    private static File newFile(Context context, String extension) {
        File dir = new File(context.getCacheDir(), "EasyImage");
        dir.mkdirs();
        return new File(dir, "image_" + System.nanoTime() + extension);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
