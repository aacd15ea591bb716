/*
 * Captures one screenshot of the device display, saves it as a JPEG in the public DCIM directory
 * and posts a notification that opens it. onCreate measures the real display size and density and
 * builds an RGBA ImageReader of that size. onResume checks the write-storage permission: it asks
 * for it directly, or through a rationale dialog that leads to the app settings screen (request
 * 1002), or launches the screen-capture consent (request 1001). onActivityResult mirrors the
 * display into the reader's surface, then 600 ms later reads the newest frame, crops and writes
 * it, stops the projection, closes the reader and finishes. isCapturing keeps the three entry
 * points from launching the consent twice.
 */
package torretec.trieu.assistant;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;


public class ScreenshotActivity extends AppCompatActivity {

    /**
     * Used as the request code of the notification's PendingIntent in showSavedNotification.
     */
    public static final int DEFAULT_INDEX = 0;

    /**
     * Real display size in pixels from onCreate; it sizes the ImageReader, the virtual display and
     * the final crop.
     */
    public int screenWidth;
    public int screenHeight;
    public int densityDpi;
    /**
     * Path of the public DCIM directory, where each capture is written.
     */
    public String saveDirectory;
    /**
     * Self reference set in onCreate, so the anonymous Runnable and dialog listeners can reach the
     * activity.
     */
    public ScreenshotActivity context;
    public NotificationManager notificationManager;
    public MediaProjectionManager projectionManager;
    public MediaProjection mediaProjection;
    public ImageReader imageReader;
    /**
     * Set true just before the consent screen is launched from any of the three paths; only the
     * end of the delayed capture sets it back to false.
     */
    public boolean isCapturing = false;

    /**
     * Request 1001 is the screen-capture consent result; request 1002 is the return from the app
     * settings screen opened by the rationale dialog.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (requestCode == 1001) {
            if (resultCode != RESULT_OK) {
                // Declining consent closes the screen without capturing.
                finishAndRemoveTask();
                return;
            }
            if (data != null) {
                // An existing projection is reused; the capture sets the field back to null once
                // it is done.
                if (mediaProjection == null) {
                    mediaProjection = projectionManager.getMediaProjection(resultCode, data);
                }

                // Mirrors the whole display at its real size into the reader's surface; with no
                // callback or handler the frames simply queue in the reader, which holds at most
                // 2.
                mediaProjection.createVirtualDisplay("screen-mirror",
                        screenWidth,
                        screenHeight,
                        densityDpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null);

                // The activity is closed before the frame is read 600 ms later, so the frame that
                // is saved is taken after this screen has started to leave.
                finishAndRemoveTask();

                // The delay gives the virtual display time to produce frames; the Runnable runs on
                // the main thread.
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The hour uses "HH", a 24-hour clock, so names repeat only
                                // within the same second.
                                String name = String.format("Capture_%s.jpeg", new SimpleDateFormat("yyMMdd_HH_mm_ss", Locale.ENGLISH).format(new Date()));
                                // Returns the newest queued frame and drops older ones, or null if
                                // none has arrived yet.
                                Image image = imageReader.acquireLatestImage();
                                // With no frame yet there is nothing to save, and the projection
                                // is still released below.
                                Bitmap bitmap = null;
                                if (image != null) {
                                    int width = image.getWidth();
                                    Image.Plane[] planes = image.getPlanes();
                                    // Rows can be padded, so the bitmap width is rowStride /
                                    // pixelStride; e.g. width 1080, pixelStride 4 and rowStride
                                    // 4352 give (4352 - 4320) / 4 + 1080 = 1088 columns.
                                    bitmap = Bitmap.createBitmap(((planes[0].getRowStride() - planes[0].getPixelStride() * width) / planes[0].getPixelStride() + width), screenHeight, Bitmap.Config.ARGB_8888);
                                    ByteBuffer buffer = planes[0].getBuffer();
                                    bitmap.copyPixelsFromBuffer(buffer);
                                    // Cropping to screenWidth drops the padding columns (8 in the
                                    // example above).
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, screenWidth, screenHeight);
                                    // Closing the image frees its slot so the reader can take more
                                    // frames.
                                    image.close();
                                }
                                if (bitmap != null) {
                                    try {
                                        File file = new File(saveDirectory, name);
                                        // If the file cannot be created, the Runnable returns here
                                        // and the release steps below are not reached.
                                        if (!file.exists() && !file.createNewFile()) {
                                            return;
                                        }
                                        // The stream is closed on the error path too.
                                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                                            // Quality 100 is the highest JPEG quality.
                                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                                            outputStream.flush();
                                        }
                                        bitmap.recycle();
                                        //notify scan file
                                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                        intent.setData(Uri.fromFile(file));
                                        context.sendBroadcast(intent);
                                        //show notification screenshot
                                        Uri uri = FileProvider.getUriForFile(context, "com.example.assistant.provider", file);
                                        showSavedNotification(uri);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Nulling the field makes the next consent build a new projection.
                                if (mediaProjection != null) {
                                    mediaProjection.stop();
                                    mediaProjection = null;
                                }
                                if (imageReader != null) {
                                    imageReader.close();
                                }
                                isCapturing = false;
                                finishAndRemoveTask();
                            }
                        }, 600);
            }
        } else if (requestCode == 1002) {
            // The settings screen returns no useful resultCode, so the permission itself is
            // checked again.
            if (ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (!isCapturing) {
                    isCapturing = true;
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), 1001);
                }
            }
        }

        // Passed up for every request code, including the two handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = this;

        Window window = getWindow();
        // Together with the next two lines, the window draws the status bar background itself and
        // makes it transparent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this.context, android.R.color.transparent));

        //init variable
        isCapturing = false;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Computed once here; the delayed capture reads it.
        saveDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();

        // Replaces the manager fetched above with one from the application context.
        projectionManager = (MediaProjectionManager) getApplication().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        densityDpi = displayMetrics.densityDpi;
        // getRealSize includes the system bars, so the capture covers the whole screen.
        Display display = getWindowManager().getDefaultDisplay();

        Point point = new Point();
        display.getRealSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        // RGBA_8888 is 4 bytes per pixel, matching the ARGB_8888 bitmap that copyPixelsFromBuffer
        // fills; at most 2 images are held.
        imageReader = ImageReader.newInstance(screenWidth, screenHeight, PixelFormat.RGBA_8888, 2);
    }

    /**
     * Posts a notification whose tap opens the saved image in a viewer.
     */
    public final void showSavedNotification(Uri uri) {
        NotificationCompat.Builder builder;
        // check version api
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create chanel
            String NOTIFICATION_CHANNEL_ID = "Screenshot_id";
            NotificationChannel notificationChannel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, "Screenshot", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        } else {
            // Before O the channel id is unused, so null is passed.
            builder = new NotificationCompat.Builder(context, (String) null);
        }
        // create intent
        Intent completionIntent = new Intent(Intent.ACTION_VIEW);
        completionIntent.setDataAndType(uri, "image/*");
        // NEW_TASK is needed to start an activity from outside one; the read grant lets the viewer
        // open the content URI.
        completionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, DEFAULT_INDEX, completionIntent, PendingIntent.FLAG_IMMUTABLE);

        // A fixed id means each new screenshot notification replaces the previous one.
        int NOTIFICATION_ID = 10001;
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setSubText("");
        builder.setContentTitle("Screenshot");
        builder.setContentText("Tap here to view");
        builder.setContentIntent(pendingIntent);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Answers the direct request made in onResume; on denial nothing starts and the activity stays
     * open.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1002) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (!isCapturing) {
                    isCapturing = true;
                    startActivityForResult(projectionManager.createScreenCaptureIntent(), 1001);
                }
            }
        }
    }

    /**
     * Runs each time the activity returns to the foreground, including after the dialog, the
     * settings screen and the permission prompt; isCapturing stops a second consent launch.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(context, permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True after the user has already denied once; the dialog then sends them to settings
            // instead of asking again.
            if (shouldShowRequestPermissionRationale(permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.text_notification);
                builder.setMessage(context.getString(R.string.main_permission_require_storage));
                builder.setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finishAndRemoveTask();
                    }
                });
                builder.setPositiveButton(R.string.text_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        // The return from settings arrives in onActivityResult with code 1002.
                        startActivityForResult(intent, 1002);
                    }
                });
                builder.create().show();
            } else {
                // The answer arrives in onRequestPermissionsResult with code 1002.
                ActivityCompat.requestPermissions(context, new String[]{permission.WRITE_EXTERNAL_STORAGE}, 1002);
            }
        } else {
            if (!isCapturing) {
                isCapturing = true;
                startActivityForResult(projectionManager.createScreenCaptureIntent(), 1001);
            }
        }
    }
}
