/*
 * Storage permission array plus a PermissionRequest callback for ExportActivity. On proceed, the
 * callback requests write and read storage with code 2; on cancel, it shows a short denial toast.
 */
package app.ui.handler;

import android.Manifest;
import android.widget.Toast;

import hk.com.obmero.weather.R;
import hk.com.obmero.weather.activity.ExportActivity;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;

import java.lang.ref.WeakReference;

public final class StoragePermissions
{
    public static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    public static final class StoragePermissionCallback implements PermissionRequest {
        /**
         * A weak reference, so a pending callback does not keep a finished activity in memory.
         */
        public final WeakReference<ExportActivity> activityRef;

        /**
         * The second argument is ignored.
         */
        public StoragePermissionCallback(ExportActivity activity, Object unused) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ExportActivity activity = this.activityRef.get();
            // When the activity is already collected, both methods return without doing anything.
            if (activity == null) {
                return;
            }

            String[] permissions = StoragePermissions.storagePermissions;
            // Code 2 is what ExportActivity's permission result handler receives.
            int requestCode = 2;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }

        @Override
        public void cancel() {
            ExportActivity activity = this.activityRef.get();
            if (activity == null) {
                return;
            }

            Toast.makeText(activity,  R.string.permission_denied_warning, Toast.LENGTH_SHORT).show();
        }
    }
}
