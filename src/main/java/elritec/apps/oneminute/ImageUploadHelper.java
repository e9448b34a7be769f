/*
 * Saves captured JPEG bytes to a single fixed file and uploads it to the server together with the
 * last stored notification id, an onboarding flag and the current location name. The file lives in
 * app-specific external storage, or in the app's private internal directory when that is
 * unavailable. On upload success a NewPostSavedEvent is posted to the default EventBus; a failure
 * at either the save or the upload stage shows a toast instead.
 */
package elritec.apps.oneminute;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

import elritec.apps.oneminute.api.HomeFeedItem;
import elritec.apps.oneminute.api.OneMinApisUtil;
import elritec.apps.oneminute.events.NewPostSavedEvent;
import elritec.apps.oneminute.util.CurrentLocationHelper;
import elritec.apps.oneminute.util.Logger;
import elritec.apps.oneminute.util.Preferences;

public class ImageUploadHelper {
    private final Context mContext;

    public ImageUploadHelper(Context context) {
        mContext = context;
    }

    /**
     * Every call resolves to the same upload.jpg, so each new photo overwrites the previous one.
     */
    public File getLocalFile() {
        File dir = mContext.getExternalFilesDir("photos");
        if (dir == null) {
            // Fall back to internal storage when external storage is unavailable
            dir = mContext.getDir("photos", Context.MODE_PRIVATE);
        }
        return Logger.createFolderAndFile(dir, "upload.jpg");
    }

    public void postImage(byte[] imageData, boolean isOnboarding) {
        File photo = getLocalFile();

        BufferedOutputStream bos = null;
        try {
            // A write failure shows a toast and returns before any upload; the finally block
            // closes the stream in both cases and ignores close errors.
            bos = new BufferedOutputStream(new FileOutputStream(photo));
            bos.write(imageData);
            bos.flush();
        } catch (IOException e) {
            Toast.makeText(mContext, "Error saving photo", Toast.LENGTH_LONG).show();
            return;
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        Context appContext = mContext.getApplicationContext();

        final TypedFile typedFile = new TypedFile("image/jpg", photo);
        SharedPreferences pref = Preferences.getSharedPreferences(appContext);
        // Defaults to 0 when no notification id has been stored yet.
        long lastNotificationId = pref.getLong("lastNotificationId", 0L);

        String currentLocation = new CurrentLocationHelper(appContext).getCurrentLocationName();

        OneMinApisUtil.getApisHandler(mContext).posts(typedFile, lastNotificationId, isOnboarding, currentLocation, new Callback<HomeFeedItem>() {
            @Override
            public void success(HomeFeedItem post, Response response) {
                // Carries the onboarding flag so subscribers can treat onboarding posts
                // differently.
                EventBus.getDefault().post(new NewPostSavedEvent(post, isOnboarding));
            }

            @Override
            public void failure(RetrofitError error) {
                Toast.makeText(appContext, "Error saving: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
