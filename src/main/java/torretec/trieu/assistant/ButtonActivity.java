/*
 * Settings screen for the floating button's size, opacity and color. Each seek bar change or color
 * touch writes its value to PrefsStore, redraws a preview through updateButton and broadcasts an
 * updateButton action. Size is stored in pixels as minSize plus the size bar's progress, while the
 * size bar and updateButton both work with the offset from minSize. The color strip is a rainbow
 * gradient: a touch reads the pixel under the finger, and a short-lived layout listener places the
 * pointer at the stored color.
 */
package torretec.trieu.assistant;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.support.AppUtils;
import app.support.PrefsStore;

public class ButtonActivity extends AppCompatActivity {
    /**
     * Refers to this activity so the anonymous listeners can use it as a Context.
     */
    public ButtonActivity activity;
    public ImageView imageTemp, colorView, colorPointer;
    public SeekBar sizeSeekBar, opacitySeekBar;
    /**
     * 40 dp in pixels, the base added to every size offset.
     */
    public int minSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_button);
        activity = this;

        imageTemp = findViewById(R.id.img_temp);
        sizeSeekBar = findViewById(R.id.sb_bt_size);
        opacitySeekBar = findViewById(R.id.sb_bt_color_opacity);
        colorView = findViewById(R.id.img_color_view);
        colorPointer = findViewById(R.id.img_color_pointer);

        colorView.setImageDrawable(AppUtils.createRainbowGradient());
        colorView.setOnTouchListener(colorTouchListener);
        colorView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // Size is an absolute pixel value; color is RGB without alpha, as written by the color
        // touch handler.
        int size = PrefsStore.getInstance(activity).get("PREFS_FLOAT_BUTTON_SIZE", Integer.class);
        int opacity = PrefsStore.getInstance(activity).get("PREFS_FLOAT_BUTTON_OPACITY", Integer.class);
        int color = PrefsStore.getInstance(activity).get("PREFS_FLOAT_BUTTON_COLOR", Integer.class);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: at density 2.0, minSize is 80 px and maxSize is 160 px, so the size bar runs
        // from 0 to 80.
        minSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
        int maxSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, metrics);

        sizeSeekBar.setMax(maxSize - minSize);
        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The other bar's progress and the saved color are read again so the preview
                // combines all three current values.
                int currentOpacity = opacitySeekBar.getProgress();
                int currentColor = PrefsStore.getInstance(activity).get("PREFS_FLOAT_BUTTON_COLOR", Integer.class);
                // Saved as absolute pixels: progress 20 with minSize 80 stores 100.
                PrefsStore.getInstance(activity).put("PREFS_FLOAT_BUTTON_SIZE", minSize + progress);
                updateButton(progress, currentColor, currentOpacity);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int currentSize = sizeSeekBar.getProgress();
                int currentColor = PrefsStore.getInstance(activity).get("PREFS_FLOAT_BUTTON_COLOR", Integer.class);
                PrefsStore.getInstance(activity).put("PREFS_FLOAT_BUTTON_OPACITY", progress);
                updateButton(currentSize, currentColor, progress);
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // setProgress only fires the listeners when the value changes, so the explicit
        // updateButton call still draws a preview when both bars stay at 0.
        sizeSeekBar.setProgress(size - minSize);
        opacitySeekBar.setProgress(opacity);
        updateButton(size - minSize, color, opacity);
    }

    public View.OnTouchListener colorTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Bitmap bitmap = AppUtils.getViewBitmap(colorView);
            if(bitmap == null) return false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Clamps x to between 0 and width - 1 so the pixel read stays inside the view.
                    float x = Math.min(Math.max(event.getX(), 0), colorView.getWidth() - 1);
                    colorPointer.setX(x);
                    int pixel = bitmap.getPixel((int) x, colorView.getHeight()/2);
                    // Masks off alpha to leave 0xRRGGBB, the form that is stored and compared in
                    // the layout scan.
                    int color = pixel & 0x00FFFFFF;
                    // The pointer image is drawn at twice the strip's height.
                    colorPointer.setImageBitmap(AppUtils.createRadialFade(colorView.getHeight() * 2, color));

                    int size = sizeSeekBar.getProgress();
                    int opacity = opacitySeekBar.getProgress();
                    PrefsStore.getInstance(activity).put("PREFS_FLOAT_BUTTON_COLOR", color);
                    updateButton(size, color, opacity);
                // DOWN and MOVE fall through to this case, so every handled gesture event returns
                // true and the view keeps receiving the gesture.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    return true;
            }
            // Other actions, such as extra pointers going down, are not consumed.
            return false;
        }
    };

    public ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Returns early without a bitmap; the listener stays registered and tries again on the
            // next layout pass.
            Bitmap bitmap = AppUtils.getViewBitmap(colorView);
            if (bitmap == null) return;
            int width = colorView.getWidth();
            int y = colorView.getHeight()/2;
            int targetPixel = PrefsStore.getInstance(activity).get("PREFS_FLOAT_BUTTON_COLOR", Integer.class);

            // 17,000,000 is above 16,777,215, the largest difference between two 24-bit colors, so
            // the first pixel always becomes a candidate.
            int closestX = 0, minDistance = 17_000_000, x = 0;
            while (x < width) {
                int pixel = bitmap.getPixel(x, y) & 0xFFFFFF;

                if (pixel == targetPixel) {
                    closestX = x;
                    break;
                }
                // The difference is taken between packed RGB integers, so red weighs far more than
                // blue: 0x010000 is 65,536 away from black, while 0x0000FF is only 255 away.
                int distance = Math.abs(targetPixel - pixel);
                if (distance < minDistance) {
                    minDistance = distance;
                    closestX = x;
                }
                x++;
            }
            colorPointer.setX(closestX);
            colorPointer.setImageBitmap(AppUtils.createRadialFade(colorView.getHeight() * 2, targetPixel));

            int size = sizeSeekBar.getProgress();
            int opacity = opacitySeekBar.getProgress();
            updateButton(size, targetPixel, opacity);

            // Removal waits 150 ms, and any layout pass in that window repeats this placement;
            // after that, later layouts no longer move the pointer.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            colorView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                        }
                    });
                }
            }, 150);
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void updateButton(int size, int color, int opacity) {
        // size is the offset from minSize, so the preview is drawn at the absolute pixel size.
        Bitmap bitmap = AppUtils.createRadialGlow(size + minSize, opacity, color);
        imageTemp.setImageBitmap(bitmap);
        Intent intent = new Intent();
        // The broadcast carries no extras; the new values exist only in PrefsStore.
        intent.setAction("updateButton");
        activity.sendBroadcast(intent);
    }
}
