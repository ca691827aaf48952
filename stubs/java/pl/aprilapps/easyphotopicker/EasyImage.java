// Stand-in for EasyImage: picks an image with the system's picker and hands back a copy in the cache dir.
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EasyImage {
    static final int REQ_PICK_PICTURE_FROM_GALLERY = 0x3A4B;
    private static int lastType;

    public enum ImageSource { GALLERY }

    public static void openGallery(Fragment fragment, int type) {
        lastType = type;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        fragment.startActivityForResult(intent, REQ_PICK_PICTURE_FROM_GALLERY);
    }

    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != REQ_PICK_PICTURE_FROM_GALLERY || resultCode != Activity.RESULT_OK)
            return;
        try {
            if (data == null || data.getData() == null)
                throw new IOException("No image picked");
            File file = File.createTempFile("picked", ".jpg", activity.getCacheDir());
            try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null)
                    throw new IOException("Cannot open " + data.getData());
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; )
                    out.write(buf, 0, n);
            }
            callback.onImagePicked(file, ImageSource.GALLERY, lastType);
        } catch (IOException e) {
            callback.onImagePickerError(e, ImageSource.GALLERY, lastType);
        }
    }
}
