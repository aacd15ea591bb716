/*
 * Settings screen for a floating menu, with a live preview built from nine buttons inside
 * floatLayout. A rainbow strip sets the background color, a second strip sets the button tint, a
 * seek bar sets background opacity, and two buttons set how many menu buttons appear. Each change
 * is written to PrefsStore straight away, and the preview is redrawn from the stored values.
 * onCreate wires the views, and the two global layout listeners place each strip's pointer on its
 * saved color once the strips have a size. onResume calls updateMenuLayout, which reloads the nine
 * stored actions, tints and shows the buttons, sets the background size and redraws it.
 * updateBackground draws at backgroundWidth by backgroundHeight, and only updateMenuLayout sets
 * those two fields.
 */
package torretec.trieu.assistant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import app.support.AppUtils;
import app.support.PrefsStore;

public class MenuActivity extends AppCompatActivity {

    /**
     * Holds this activity once onCreate has run, and is used as the Context for PrefsStore,
     * intents and drawables inside the anonymous listeners. It is null until onCreate assigns it.
     */
    public MenuActivity activity;
    public View floatLayout;
    public ImageView bgColorView;
    public ImageView bgColorPointer;
    public ImageView itemColorView;
    public ImageView itemColorPointer;
    public SeekBar opacitySeekBar;
    public TextView numberText;

    /**
     * Action codes read from PREFS_MENU_1_ACTION to PREFS_MENU_9_ACTION in updateMenuLayout.
     * updateButtonColors reuses these cached codes, so a tint change does not read preferences
     * again.
     */
    public int menuAction1, menuAction2, menuAction3, menuAction4, menuAction5, menuAction6, menuAction7, menuAction8, menuAction9;
    /**
     * Each button is a LinearLayout whose child 0 is cast to ImageView and child 1 to TextView in
     * setButtonAction, so the layout must keep that child order.
     */
    public LinearLayout menuButton1, menuButton2, menuButton3, menuButton4, menuButton5, menuButton6, menuButton7, menuButton8, menuButton9;
    /**
     * Pixel sizes worked out once in onCreate from 90dp and 5dp. They feed the background size
     * arithmetic in updateMenuLayout and the corner value in updateBackground.
     */
    public int itemSize, itemMargin;
    /**
     * Pixel size of the preview background bitmap. It is chosen per button count in
     * updateMenuLayout and read by every updateBackground call.
     */
    public int backgroundWidth, backgroundHeight;

    /**
     * Picks the menu background color from the pixel under the finger on the strip's middle row,
     * saves it, and redraws the preview background.
     */
    public View.OnTouchListener bgColorTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Takes a fresh bitmap of the strip on every event. If none is available, false is
            // returned and the touch is not consumed.
            Bitmap bitmap = AppUtils.getViewBitmap(bgColorView);
            if (bitmap == null) return false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    // Clamps the touch to the strip's pixel range so getPixel stays in bounds. For
                    // a 300 px strip, a touch at -12 reads column 0 and a touch at 350 reads
                    // column 299.
                    float maxX = bgColorView.getWidth() - 1;
                    float x = Math.max(event.getX(), 0);
                    x = Math.min(x, maxX);
                    bgColorPointer.setX(x);

                    // Masking off alpha leaves a plain 24-bit RGB value. The layout listener masks
                    // pixels the same way, so the saved value can match a strip pixel exactly.
                    int color = bitmap.getPixel((int) x, bgColorView.getHeight() / 2) & 0x00FFFFFF;

                    // The pointer image is a radial fade in the picked color, sized at twice the
                    // strip height.
                    bgColorPointer.setImageBitmap(AppUtils.createRadialFade(bgColorView.getHeight() * 2, color));

                    int progress = opacitySeekBar.getProgress();

                    // Saved before the redraw, because the seek bar listener reads the color back
                    // from preferences rather than from this listener.
                    PrefsStore.getInstance(activity).put("PREFS_MENU_COLOR", color);

                    updateBackground(progress, color);

                    return true;
                // Lifting or cancelling is consumed without changes, since the last DOWN or MOVE
                // already saved and drew the color.
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    return true;
            }
            return false;
        }
    };
    /**
     * Once the strip has been laid out, moves the background pointer to the column whose color
     * matches the saved one and draws the preview with it.
     */
    public ViewTreeObserver.OnGlobalLayoutListener bgColorLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Bitmap bitmap = AppUtils.getViewBitmap(bgColorView);
            if (bitmap == null) return;

            int width = bgColorView.getWidth();
            int x = 0;
            int y = bgColorView.getHeight() / 2;

            // The stored Integer is unboxed into an int, so a missing value would fail here.
            int targetColor = PrefsStore.getInstance(activity).get("PREFS_MENU_COLOR", Integer.class);

            // Place the pointer on the exact saved color, or on the closest one found
            int resultX = 0;
            // Starts above 16777215, the largest possible gap between two 24-bit colors, so the
            // first pixel scanned always becomes the first candidate.
            int minDistance = 17000000;

            // Scans the middle row from left to right. The first exact match ends the search, and
            // the strict comparison below keeps the leftmost pixel when distances tie.
            for (int i = x; i < width; i++) {
                int pixelColor = bitmap.getPixel(i, y) & 0x00FFFFFF;
                if (pixelColor == targetColor) {
                    resultX = i;
                    break;
                }

                // Distance is the gap between the packed integers, so red counts 65536 per step,
                // green 256 and blue 1. For example, target 0x00FF00 is 1 away from 0x00FF01 but
                // 256 away from 0x00FE00.
                int distance = Math.abs(targetColor - pixelColor);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultX = i;
                }
            }

            // If the strip has zero width, the loop never runs and the pointer stays at column 0.
            bgColorPointer.setX(resultX);
            bgColorPointer.setImageBitmap(AppUtils.createRadialFade(bgColorView.getHeight() * 2, targetColor));

            int progress = opacitySeekBar.getProgress();
            updateBackground(progress, targetColor);

            // The listener stays registered for 150 ms, so layout passes in that window repeat the
            // placement. After that it removes itself, and later layouts no longer rerun the scan.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            bgColorView.getViewTreeObserver().removeOnGlobalLayoutListener(bgColorLayoutListener);
                        }
                    });
                }
            }, 150L);
        }
    };

    /**
     * Picks the button tint from the second strip the same way the background listener picks its
     * color, then saves it and recolors every menu button. Opacity plays no part here.
     */
    public View.OnTouchListener itemColorTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            Bitmap bitmap = AppUtils.getViewBitmap(itemColorView);
            if (bitmap == null) return false;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    float maxX = itemColorView.getWidth() - 1;
                    float x = Math.max(event.getX(), 0);
                    x = Math.min(x, maxX);
                    itemColorPointer.setX(x);

                    int color = bitmap.getPixel((int) x, itemColorView.getHeight() / 2) & 0x00FFFFFF;

                    itemColorPointer.setImageBitmap(AppUtils.createRadialFade(itemColorView.getHeight() * 2, color));

                    PrefsStore.getInstance(activity).put("PREFS_ITEM_COLOR", color);

                    // Recolors using the cached menuAction codes, so labels and icons stay as last
                    // loaded by updateMenuLayout.
                    updateButtonColors(color);

                    return true;
                case MotionEvent.ACTION_UP:
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    return true;
            }
            return false;
        }
    };
    /**
     * Restores the tint pointer to the saved item color once the strip has been laid out, using
     * the same nearest-color scan as the background strip.
     */
    public ViewTreeObserver.OnGlobalLayoutListener itemColorLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Bitmap bitmap = AppUtils.getViewBitmap(itemColorView);
            if (bitmap == null) {
                return;
            }

            int width = itemColorView.getWidth();
            int x = 0;
            int y = itemColorView.getHeight() / 2;

            int targetColor = PrefsStore.getInstance(activity).get("PREFS_ITEM_COLOR", Integer.class);

            // Place the pointer on the exact saved color, or on the closest one found
            int resultX = 0;
            // Above the 16777215 maximum gap, so the first scanned pixel always sets resultX.
            int minDistance = 17000000;

            for (int i = x; i < width; i++) {
                int pixelColor = bitmap.getPixel(i, y) & 0x00FFFFFF;
                if (pixelColor == targetColor) {
                    resultX = i;
                    break;
                }

                int distance = Math.abs(targetColor - pixelColor);
                if (distance < minDistance) {
                    minDistance = distance;
                    resultX = i;
                }
            }

            itemColorPointer.setX(resultX);
            itemColorPointer.setImageBitmap(AppUtils.createRadialFade(itemColorView.getHeight() * 2, targetColor));

            // Applies the saved tint to the buttons as soon as the strip can be measured.
            updateButtonColors(targetColor);

            // Removes itself 150 ms later, for the same reason as the background listener.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            itemColorView.getViewTreeObserver().removeOnGlobalLayoutListener(itemColorLayoutListener);
                        }
                    });
                }
            }, 150L);
        }
    };

    /**
     * Steps the shown button count down or up by id, keeping it within 2 to 9. For example, "5"
     * with decrease becomes "4", which is saved and laid out. "9" with increase returns with
     * nothing changed. Any other id keeps the number but still saves it and redoes the layout.
     */
    public void clickView(View view) {
        int id = view.getId();
        String numberString = numberText.getText().toString();
        // Parses the on-screen text, which onCreate filled from PREFS_MENU_NUMBER. Text that is
        // not an integer would throw here.
        int number = Integer.parseInt(numberString);

        if (id == R.id.bt_decrease) {
            // Decrease stops at 2, so a count of 1 in updateMenuLayout can only come from a stored
            // value.
            if (number <= 2) return;
            numberString = String.valueOf(number - 1);
        } else if (id == R.id.bt_increase) {
            if (number >= 9) return;
            numberString = String.valueOf(number + 1);
        }

        // The text, the stored value and the layout are all updated from the same string, so they
        // stay in step.
        numberText.setText(numberString);
        PrefsStore.getInstance(activity).put("PREFS_MENU_NUMBER", Integer.parseInt(numberString));

        updateMenuLayout(Integer.parseInt(numberString));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The up arrow shown here is handled in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_menu);

        // Must be set before any listener fires, because the listeners use activity as their
        // Context.
        this.activity = this;


        floatLayout = findViewById(R.id.float_layout);
        // Forces the preview visible whatever its layout default is.
        floatLayout.setVisibility(View.VISIBLE);

        bgColorView = findViewById(R.id.img_bg_color_view);
        bgColorPointer = findViewById(R.id.img_bg_color_pointer);
        itemColorView = findViewById(R.id.img_item_color_view);
        itemColorPointer = findViewById(R.id.img_item_color_pointer);

        // Both strips draw the same rainbow gradient, and the touch and layout listeners sample
        // their colors from it.
        bgColorView.setImageDrawable(AppUtils.createRainbowGradient());
        itemColorView.setImageDrawable(AppUtils.createRainbowGradient());

        bgColorView.setOnTouchListener(bgColorTouchListener);
        itemColorView.setOnTouchListener(itemColorTouchListener);

        // The layout listeners are registered after the gradients are set, so the bitmap they
        // capture already shows the gradient.
        bgColorView.getViewTreeObserver().addOnGlobalLayoutListener(bgColorLayoutListener);
        itemColorView.getViewTreeObserver().addOnGlobalLayoutListener(itemColorLayoutListener);

        opacitySeekBar = findViewById(R.id.sb_bt_bg_color_opacity);
        numberText = findViewById(R.id.tv_number);

        // Buttons are looked up inside floatLayout, the preview view that updateBackground paints.
        menuButton1 = floatLayout.findViewById(R.id.btMenu1);
        menuButton2 = floatLayout.findViewById(R.id.btMenu2);
        menuButton3 = floatLayout.findViewById(R.id.btMenu3);
        menuButton4 = floatLayout.findViewById(R.id.btMenu4);
        menuButton5 = floatLayout.findViewById(R.id.btMenu5);
        menuButton6 = floatLayout.findViewById(R.id.btMenu6);
        menuButton7 = floatLayout.findViewById(R.id.btMenu7);
        menuButton8 = floatLayout.findViewById(R.id.btMenu8);
        menuButton9 = floatLayout.findViewById(R.id.btMenu9);

        // Each button opens SelectActionActivity with the preference key for its slot. onResume
        // reloads the actions when this screen returns.
        menuButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SelectActionActivity.class);
                intent.putExtra("type", "PREFS_MENU_1_ACTION");
                startActivity(intent);
            }
        });

        menuButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SelectActionActivity.class);
                intent.putExtra("type", "PREFS_MENU_2_ACTION");
                startActivity(intent);
            }
        });

        menuButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SelectActionActivity.class);
                intent.putExtra("type", "PREFS_MENU_3_ACTION");
                startActivity(intent);
            }
        });

        menuButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SelectActionActivity.class);
                intent.putExtra("type", "PREFS_MENU_4_ACTION");
                startActivity(intent);
            }
        });

        menuButton5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SelectActionActivity.class);
                intent.putExtra("type", "PREFS_MENU_5_ACTION");
                startActivity(intent);
            }
        });

        menuButton6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SelectActionActivity.class);
                intent.putExtra("type", "PREFS_MENU_6_ACTION");
                startActivity(intent);
            }
        });

        menuButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SelectActionActivity.class);
                intent.putExtra("type", "PREFS_MENU_7_ACTION");
                startActivity(intent);
            }
        });

        menuButton8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SelectActionActivity.class);
                intent.putExtra("type", "PREFS_MENU_8_ACTION");
                startActivity(intent);
            }
        });

        menuButton9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, SelectActionActivity.class);
                intent.putExtra("type", "PREFS_MENU_9_ACTION");
                startActivity(intent);
            }
        });


        // Converts dp to pixels and truncates the result. At density 2.0, itemSize is 180 px and
        // itemMargin is 10 px.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        itemSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, metrics);
        itemMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        int opacity = PrefsStore.getInstance(activity).get("PREFS_MENU_OPACITY", Integer.class);

        int number = PrefsStore.getInstance(activity).get("PREFS_MENU_NUMBER", Integer.class);


        // The count is only shown here. The buttons are laid out for it when onResume calls
        // updateMenuLayout.
        numberText.setText(String.valueOf(number));
        // Set before the change listener is attached, so the initial value does not trigger a save
        // or a redraw.
        opacitySeekBar.setProgress(opacity);

        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Runs for every progress change after attach. It saves the opacity and redraws
                // with the color read back from preferences.
                PrefsStore.getInstance(activity).put("PREFS_MENU_OPACITY", i);

                int color = PrefsStore.getInstance(activity).get("PREFS_MENU_COLOR", Integer.class);

                updateBackground(i, color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    /**
     * The home or up item closes this screen. Other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies one tint to all nine buttons while keeping each button's cached action label and
     * icon.
     */
    public final void updateButtonColors(int color) {
        setButtonAction(menuButton1, menuAction1, color);
        setButtonAction(menuButton2, menuAction2, color);
        setButtonAction(menuButton3, menuAction3, color);
        setButtonAction(menuButton4, menuAction4, color);
        setButtonAction(menuButton5, menuAction5, color);
        setButtonAction(menuButton6, menuAction6, color);
        setButtonAction(menuButton7, menuAction7, color);
        setButtonAction(menuButton8, menuAction8, color);
        setButtonAction(menuButton9, menuAction9, color);
    }

    /**
     * Replaces the preview background with a rounded bitmap of the current background size. The
     * corner value is six margins, which is 60 px at density 2.0. The opacity is passed on
     * unchanged.
     */
    public final void updateBackground(int opacity, int color) {
        Bitmap bitmap = AppUtils.createRoundedBitmap(backgroundWidth, backgroundHeight, opacity, color, itemMargin * 6);

        floatLayout.setBackground(new BitmapDrawable(activity.getResources(), bitmap));
    }

    /**
     * Reloads all nine stored actions and the item tint, shows the buttons for the given count,
     * sets the background size and redraws the background. The count comes from onResume or
     * clickView.
     */
    public final void updateMenuLayout(int number) {
        menuAction1 = PrefsStore.getInstance(activity).get("PREFS_MENU_1_ACTION", Integer.class);
        menuAction2 = PrefsStore.getInstance(activity).get("PREFS_MENU_2_ACTION", Integer.class);
        menuAction3 = PrefsStore.getInstance(activity).get("PREFS_MENU_3_ACTION", Integer.class);
        menuAction4 = PrefsStore.getInstance(activity).get("PREFS_MENU_4_ACTION", Integer.class);
        menuAction5 = PrefsStore.getInstance(activity).get("PREFS_MENU_5_ACTION", Integer.class);
        menuAction6 = PrefsStore.getInstance(activity).get("PREFS_MENU_6_ACTION", Integer.class);
        menuAction7 = PrefsStore.getInstance(activity).get("PREFS_MENU_7_ACTION", Integer.class);
        menuAction8 = PrefsStore.getInstance(activity).get("PREFS_MENU_8_ACTION", Integer.class);
        menuAction9 = PrefsStore.getInstance(activity).get("PREFS_MENU_9_ACTION", Integer.class);

        // Every button is repainted before visibility changes, so hidden buttons are also up to
        // date when they appear again.
        int btColor = PrefsStore.getInstance(activity).get("PREFS_ITEM_COLOR", Integer.class);
        setButtonAction(menuButton1, menuAction1, btColor);
        setButtonAction(menuButton2, menuAction2, btColor);
        setButtonAction(menuButton3, menuAction3, btColor);
        setButtonAction(menuButton4, menuAction4, btColor);
        setButtonAction(menuButton5, menuAction5, btColor);
        setButtonAction(menuButton6, menuAction6, btColor);
        setButtonAction(menuButton7, menuAction7, btColor);
        setButtonAction(menuButton8, menuAction8, btColor);
        setButtonAction(menuButton9, menuAction9, btColor);

        // Counts 1 and 2 use a single row. Counts 3 and 4 use two columns and two rows. Counts 5
        // to 9 use three columns and three rows. Each side is items times itemSize plus (2 times
        // items plus 2) times itemMargin. A value outside 1 to 9 matches no case and leaves
        // visibility and size unchanged.
        switch (number) {
            case 1:
                menuButton1.setVisibility(View.VISIBLE);
                menuButton2.setVisibility(View.GONE);
                menuButton3.setVisibility(View.GONE);
                menuButton4.setVisibility(View.GONE);
                menuButton5.setVisibility(View.GONE);
                menuButton6.setVisibility(View.GONE);
                menuButton7.setVisibility(View.GONE);
                menuButton8.setVisibility(View.GONE);
                menuButton9.setVisibility(View.GONE);
                // One item per side: 180 plus 40 gives 200 by 200 px at density 2.0.
                backgroundWidth = itemSize + itemMargin * 4;
                backgroundHeight = itemSize + itemMargin * 4;
                break;
            case 2:
                menuButton1.setVisibility(View.VISIBLE);
                menuButton2.setVisibility(View.VISIBLE);
                menuButton3.setVisibility(View.GONE);
                menuButton4.setVisibility(View.GONE);
                menuButton5.setVisibility(View.GONE);
                menuButton6.setVisibility(View.GONE);
                menuButton7.setVisibility(View.GONE);
                menuButton8.setVisibility(View.GONE);
                menuButton9.setVisibility(View.GONE);
                // Two items wide and one high: 380 by 200 px at density 2.0.
                backgroundWidth = itemSize * 2 + itemMargin * 6;
                backgroundHeight = itemSize + itemMargin * 4;
                break;
            case 3:
                menuButton1.setVisibility(View.VISIBLE);
                // Count 3 shows buttons 1, 4 and 5. Count 4 adds button 2.
                menuButton2.setVisibility(View.GONE);
                menuButton3.setVisibility(View.GONE);
                menuButton4.setVisibility(View.VISIBLE);
                menuButton5.setVisibility(View.VISIBLE);
                menuButton6.setVisibility(View.GONE);
                menuButton7.setVisibility(View.GONE);
                menuButton8.setVisibility(View.GONE);
                menuButton9.setVisibility(View.GONE);
                // Two items each way: 180 times 2 plus 60 gives 380 by 380 px at density 2.0.
                backgroundWidth = itemSize * 2 + itemMargin * 6;
                backgroundHeight = itemSize * 2 + itemMargin * 6;
                break;
            case 4:
                menuButton1.setVisibility(View.VISIBLE);
                menuButton2.setVisibility(View.VISIBLE);
                menuButton3.setVisibility(View.GONE);
                menuButton4.setVisibility(View.VISIBLE);
                menuButton5.setVisibility(View.VISIBLE);
                menuButton6.setVisibility(View.GONE);
                menuButton7.setVisibility(View.GONE);
                menuButton8.setVisibility(View.GONE);
                menuButton9.setVisibility(View.GONE);
                backgroundWidth = itemSize * 2 + itemMargin * 6;
                backgroundHeight = itemSize * 2 + itemMargin * 6;
                break;
            case 5:
                menuButton1.setVisibility(View.VISIBLE);
                // Count 5 shows buttons 1, 4, 5, 6 and 7. Count 6 swaps button 6 for buttons 8 and
                // 9.
                menuButton2.setVisibility(View.GONE);
                menuButton3.setVisibility(View.GONE);
                menuButton4.setVisibility(View.VISIBLE);
                menuButton5.setVisibility(View.VISIBLE);
                menuButton6.setVisibility(View.VISIBLE);
                menuButton7.setVisibility(View.VISIBLE);
                menuButton8.setVisibility(View.GONE);
                menuButton9.setVisibility(View.GONE);
                // Three items each way: 540 plus 80 gives 620 by 620 px at density 2.0.
                backgroundWidth = itemSize * 3 + itemMargin * 8;
                backgroundHeight = itemSize * 3 + itemMargin * 8;
                break;
            case 6:
                menuButton1.setVisibility(View.VISIBLE);
                menuButton2.setVisibility(View.GONE);
                menuButton3.setVisibility(View.GONE);
                menuButton4.setVisibility(View.VISIBLE);
                menuButton5.setVisibility(View.VISIBLE);
                menuButton6.setVisibility(View.GONE);
                menuButton7.setVisibility(View.VISIBLE);
                menuButton8.setVisibility(View.VISIBLE);
                menuButton9.setVisibility(View.VISIBLE);
                backgroundWidth = itemSize * 3 + itemMargin * 8;
                backgroundHeight = itemSize * 3 + itemMargin * 8;
                break;
            case 7:
                menuButton1.setVisibility(View.VISIBLE);
                menuButton2.setVisibility(View.GONE);
                menuButton3.setVisibility(View.GONE);
                menuButton4.setVisibility(View.VISIBLE);
                menuButton5.setVisibility(View.VISIBLE);
                menuButton6.setVisibility(View.VISIBLE);
                menuButton7.setVisibility(View.VISIBLE);
                menuButton8.setVisibility(View.VISIBLE);
                menuButton9.setVisibility(View.VISIBLE);
                backgroundWidth = itemSize * 3 + itemMargin * 8;
                backgroundHeight = itemSize * 3 + itemMargin * 8;
                break;
            case 8:
                menuButton1.setVisibility(View.VISIBLE);
                menuButton2.setVisibility(View.VISIBLE);
                menuButton3.setVisibility(View.GONE);
                menuButton4.setVisibility(View.VISIBLE);
                menuButton5.setVisibility(View.VISIBLE);
                menuButton6.setVisibility(View.VISIBLE);
                menuButton7.setVisibility(View.VISIBLE);
                menuButton8.setVisibility(View.VISIBLE);
                menuButton9.setVisibility(View.VISIBLE);
                backgroundWidth = itemSize * 3 + itemMargin * 8;
                backgroundHeight = itemSize * 3 + itemMargin * 8;
                break;
            case 9:
                menuButton1.setVisibility(View.VISIBLE);
                menuButton2.setVisibility(View.VISIBLE);
                menuButton3.setVisibility(View.VISIBLE);
                menuButton4.setVisibility(View.VISIBLE);
                menuButton5.setVisibility(View.VISIBLE);
                menuButton6.setVisibility(View.VISIBLE);
                menuButton7.setVisibility(View.VISIBLE);
                menuButton8.setVisibility(View.VISIBLE);
                menuButton9.setVisibility(View.VISIBLE);
                backgroundWidth = itemSize * 3 + itemMargin * 8;
                backgroundHeight = itemSize * 3 + itemMargin * 8;
                break;

        }
        // The redraw uses the stored opacity and color, so it needs the new size set above.
        int opacity = PrefsStore.getInstance(activity).get("PREFS_MENU_OPACITY", Integer.class);
        int color = PrefsStore.getInstance(activity).get("PREFS_MENU_COLOR", Integer.class);

        updateBackground(opacity, color);
    }

    /**
     * Sets a button's label and icon from its action code, then tints both with the RGB part of
     * color. Codes 0 and 2 to 12 are mapped. Any other code keeps the no-action icon and leaves
     * the label as it was.
     */
    public final void setButtonAction(LinearLayout button, int action, int color) {
        Drawable d = ContextCompat.getDrawable(activity, R.drawable.ic_action_no_action);
        // Throws NullPointerException if the default drawable cannot be loaded.
        Objects.requireNonNull(d);

        switch (action) {
            case 0:
                ((TextView) button.getChildAt(1)).setText(R.string.text_select_action);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_no_action);
                break;
            case 2:
                ((TextView) button.getChildAt(1)).setText(R.string.text_home);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_home);
                break;
            case 3:
                ((TextView) button.getChildAt(1)).setText(R.string.text_back);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_back);
                break;
            case 4:
                ((TextView) button.getChildAt(1)).setText(R.string.text_recent);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_recent);
                break;
            case 5:
                ((TextView) button.getChildAt(1)).setText(R.string.text_notification);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_notification);
                break;
            case 6:
                ((TextView) button.getChildAt(1)).setText(R.string.text_quick_setting);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_quick_setting);
                break;
            case 7:
                ((TextView) button.getChildAt(1)).setText(R.string.text_lock_screen);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_lock_screen);
                break;
            case 8:
                ((TextView) button.getChildAt(1)).setText(R.string.text_screenshot);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_screenshot);
                break;
            case 9:
                ((TextView) button.getChildAt(1)).setText(R.string.text_wifi);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_wifi_on);
                break;
            case 10:
                ((TextView) button.getChildAt(1)).setText(R.string.text_bluetooth);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_bluetooth_on);
                break;
            case 11:
                ((TextView) button.getChildAt(1)).setText(R.string.text_sound_mode);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_sound_mode);
                break;
            case 12:
                ((TextView) button.getChildAt(1)).setText(R.string.text_rotate_mode);

                d = ContextCompat.getDrawable(activity, R.drawable.ic_action_auto_rotate);
                break;
        }

        // Splits the packed color into channels. For 0x3366CC, red is 0x33, green is 0x66 and blue
        // is 0xCC.
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 0xFF;

        Objects.requireNonNull(d);

        // Alpha is forced to 0xFF, so the icon and label are always fully opaque whatever the
        // stored value holds above 24 bits.
        d.setTint(Color.argb(0xFF, red, green, blue));
        ((ImageView) button.getChildAt(0)).setImageDrawable(d);
        ((TextView) button.getChildAt(1)).setTextColor(Color.argb(0xFF, red, green, blue));
    }


    /**
     * Rebuilds the layout each time the screen resumes, so actions chosen in SelectActionActivity
     * appear on return.
     */
    @Override
    public void onResume() {
        super.onResume();

        int number = PrefsStore.getInstance(activity).get("PREFS_MENU_NUMBER", Integer.class);
        updateMenuLayout(number);
    }
}
