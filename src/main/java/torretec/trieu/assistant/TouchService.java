/*
 * Runs a floating assistant button and a pop-up grid menu as overlay windows inside a foreground
 * service, but only once both the accessibility service and overlay permission are granted;
 * otherwise it just posts a notification about the missing permission. Taps, double taps, long
 * presses and horizontal flings on the button, and clicks on the nine menu slots, resolve to
 * integer action codes read from PrefsStore and run through executeAction. Showing the menu hides
 * the button and showing the button hides the menu, tracked by buttonShown. Screen size and button
 * position live in fields shared by the gesture callbacks, refreshButton, updateMenu and
 * onConfigurationChanged, and an updateButton broadcast redraws the button.
 */
package torretec.trieu.assistant;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.support.AppUtils;
import app.support.DragTouchListener;
import app.support.GlobalActionRunner;
import app.support.OutsideTouchListener;
import app.support.PrefsStore;
import app.support.WindowUpdateHandler;

public class TouchService extends Service {
	/**
	 * Action codes 0 to 12 as stored in the button-gesture and menu-slot preferences;
	 * executeAction dispatches on them and updateMenuItem picks an icon and label from them, and
	 * any other value does nothing in either.
	 */
	public static final int NO_ACTION = 0;

	/**
	 * Opens the grid menu; updateMenuItem has no case for this code, so a slot set to it keeps
	 * whatever icon and text it already had.
	 */
	private static final int SHOW_MENU = 1;
	private static final int HOME = 2;
	private static final int BACK = 3;
	private static final int RECENT = 4;
	private static final int NOTIFICATION = 5;
	private static final int QUICK_SETTING = 6;
	private static final int LOCK_SCREEN = 7;
	private static final int SCREENSHOT = 8;
	private static final int WIFI = 9;
	private static final int BLUETOOTH = 10;
	/**
	 * Cycles the ringer mode when notification policy access is granted, and otherwise asks for
	 * that access.
	 */
	private static final int NOTIFICATION_POLICY_ACCESS = 11;
	/**
	 * Toggles auto-rotation through Settings.System, which needs write-settings permission.
	 */
	private static final int WRITE_SETTINGS = 12;

	/**
	 * Broadcast action that makes updateReceiver call refreshButton, so the button is redrawn from
	 * current preferences without recreating the service.
	 */
	private static final String UPDATE_BUTTON = "updateButton";
	/**
	 * Channel for the running-service notification; the other channel carries the
	 * missing-permission notice.
	 */
	private static final String CHANNEL_ASSISTANT_BT_ID = "assistant.button";
	private static final String CHANNEL_NO_PERMISSION_ID = "assistant.button.permission";
	/**
	 * Separate notification ids, so the foreground notice and the permission notice don't replace
	 * each other.
	 */
	private static final int ASSISTANT_BUTTON_NOTIFY_ID = 101;
	private static final int ASSISTANT_NO_PERMISSION_ID = 102;
	/**
	 * Intent actions used when starting PermissionActivity for device admin (locking before API
	 * 28), notification policy access (ringer cycling) and write settings (rotation).
	 */
	private static final String ACTION_REQUEST_LOCK = "DeviceAdmin";
	private static final String ACTION_REQUEST_NOTIFICATION_POLICY = "NotificationPolicyAccess";
	private static final String ACTION_REQUEST_WRITE_SETTINGS = "WriteSettings";

	/**
	 * Number of visible menu slots; updateMenu lays out counts 1 to 9 and leaves the layout as it
	 * was for any other value.
	 */
	private static final String PREFS_MENU_NUMBER = "PREFS_MENU_NUMBER";
	/**
	 * Action code per menu slot, one key for each of the nine slots.
	 */
	private static final String PREFS_MENU_1_ACTION = "PREFS_MENU_1_ACTION";
	private static final String PREFS_MENU_2_ACTION = "PREFS_MENU_2_ACTION";
	private static final String PREFS_MENU_3_ACTION = "PREFS_MENU_3_ACTION";
	private static final String PREFS_MENU_4_ACTION = "PREFS_MENU_4_ACTION";
	private static final String PREFS_MENU_5_ACTION = "PREFS_MENU_5_ACTION";
	private static final String PREFS_MENU_6_ACTION = "PREFS_MENU_6_ACTION";
	private static final String PREFS_MENU_7_ACTION = "PREFS_MENU_7_ACTION";
	private static final String PREFS_MENU_8_ACTION = "PREFS_MENU_8_ACTION";
	private static final String PREFS_MENU_9_ACTION = "PREFS_MENU_9_ACTION";
	/**
	 * Icon and label color for menu items; only its RGB bytes are used.
	 */
	private static final String PREFS_ITEM_COLOR = "PREFS_ITEM_COLOR";
	/**
	 * Menu background opacity and color, passed to AppUtils.createRoundedBitmap when the menu
	 * opens.
	 */
	private static final String PREFS_MENU_OPACITY = "PREFS_MENU_OPACITY";
	private static final String PREFS_MENU_COLOR = "PREFS_MENU_COLOR";
	/**
	 * Action codes per button gesture, read at the moment each gesture fires rather than cached.
	 */
	private static final String PREFS_FLOAT_BUTTON_SWIPE_TO_RIGHT = "PREFS_FLOAT_BUTTON_SWIPE_TO_RIGHT";
	private static final String PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT = "PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT";
	private static final String PREFS_FLOAT_BUTTON_DOUBLE_CLICK = "PREFS_FLOAT_BUTTON_DOUBLE_CLICK";
	private static final String PREFS_FLOAT_BUTTON_LONG_CLICK = "PREFS_FLOAT_BUTTON_LONG_CLICK";
	private static final String PREFS_FLOAT_BUTTON_CLICK = "PREFS_FLOAT_BUTTON_CLICK";
	/**
	 * Button size handed to AppUtils.createRadialGlow and halved into buttonHalfWidth and
	 * buttonHalfHeight, which serve as pixel offsets for positioning.
	 */
	private static final String PREFS_FLOAT_BUTTON_SIZE = "PREFS_FLOAT_BUTTON_SIZE";
	private static final String PREFS_FLOAT_BUTTON_OPACITY = "PREFS_FLOAT_BUTTON_OPACITY";
	private static final String PREFS_FLOAT_BUTTON_COLOR = "PREFS_FLOAT_BUTTON_COLOR";

	/**
	 * The two overlay windows; onDestroy nulls them, which is why several methods check them for
	 * null.
	 */
	public LinearLayout buttonLayout, menuLayout;
	/**
	 * Menu slot views and the action code each one currently carries; updateMenu refreshes both
	 * sets together, and each slot's click listener reads its action field at click time.
	 */
	public LinearLayout menuItem1, menuItem2, menuItem3, menuItem4, menuItem5, menuItem6, menuItem7, menuItem8, menuItem9;
	public int menuAction1, menuAction2, menuAction3, menuAction4, menuAction5, menuAction6, menuAction7, menuAction8, menuAction9;
	public ImageView assistantButtonIcon;
	public WindowManager windowManager;
	public DisplayMetrics displayMetrics;
	/**
	 * Window params kept for the life of the service; position changes are written into them and
	 * pushed with updateViewLayout.
	 */
	public WindowManager.LayoutParams buttonLayoutParams, menuLayoutParams;
	/**
	 * True while the button is visible and the menu hidden; updateMenu sets it false and
	 * showButton sets it true.
	 */
	public boolean buttonShown = true;
	/**
	 * Overlay flags shared by both windows: not focusable and not touch modal so touches outside
	 * them reach the app beneath, laid out over the whole screen without limits, and told about
	 * outside touches through ACTION_OUTSIDE.
	 */
	public int windowFlags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
	/**
	 * Pixel sizes converted from 90 dp and 5 dp; at a density of 2.0 they are 180 and 10.
	 */
	public int menuItemSize, gapSize;
	/**
	 * Menu size in pixels, computed by updateMenu from the visible slot count.
	 */
	public int menuWidth, menuHeight;
	/**
	 * Screen size is read once in onCreate and swapped by onConfigurationChanged; the half sizes
	 * come from the button size in refreshButton.
	 */
	public int screenWidth, screenHeight, buttonHalfHeight, buttonHalfWidth;
	/**
	 * Button position that onConfigurationChanged uses to pick the side and height after a
	 * rotation; written only in onCreate and onConfigurationChanged.
	 */
	public int savedX, savedY;
	public NotificationManager notificationManager;
	public WindowUpdateHandler handler;
	/**
	 * Built in onCreate; its callbacks only fire for events passed to its onTouchEvent.
	 */
	public GestureDetector gestureDetector;
	/**
	 * Points at this service; set first in onCreate and used as the Context from then on.
	 */
	public TouchService appContext;
	/**
	 * Registered in onCreate only on the path where both permissions are present.
	 */
	public BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context p1, Intent p2) {
			String action = p2.getAction();
			// Broadcasts without an action are dropped before matching.
			if (TextUtils.isEmpty(action)) return;
			if (UPDATE_BUTTON.equals(action)) refreshButton();
		}
	};

	@Override
	public IBinder onBind(Intent p1) {
		// Binding to this service throws, so clients must start it instead.
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before anything below, since appContext is the Context for every later call.
		appContext = this;
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Without a NotificationManager the service can't post its foreground notice, so it stops.
		if (notificationManager == null) {
			stopSelf();
			return;
		}

		// Both checks must pass: the overlay permission to add the windows and the accessibility
		// service to run global actions.
		boolean permissionAccessibility = AppUtils.isAccessibilityServiceEnabled(appContext);
		boolean permissionOverlay = Settings.canDrawOverlays(appContext);
		if (permissionAccessibility && permissionOverlay) {
			String serviceRunningTitle = getString(R.string.text_title_assistant_button);
			String serviceRunningContent  = getString(R.string.text_content_assistant_button);
			String CHANNEL_ID = CHANNEL_ASSISTANT_BT_ID;
			String CHANNEL_NAME = "service";
			NotificationCompat.Builder notificationBuilder;
			// Notification channels exist from API 26; older releases build without one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Minimum importance keeps the running-service notice as unobtrusive as the system
				// allows.
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, appContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN);
				notificationManager.createNotificationChannel(channel);
				notificationBuilder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
				notificationBuilder.setCategory(CHANNEL_NAME);
			} else
				notificationBuilder = new NotificationCompat.Builder(appContext, (String) null);

			// Priority is what takes effect on releases without channels; from API 26 the
			// channel's importance governs.
			notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
			
			// Tapping the notice opens MainActivity in a fresh task; FLAG_IMMUTABLE is required
			// for PendingIntents on API 31 and later.
			Intent intent = new Intent(appContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			notificationBuilder.setContentIntent(pendingIntent);
			notificationBuilder.setOngoing(false);

			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(serviceRunningContent);
			notificationBuilder.setStyle(bigTextStyle);

			notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);

			notificationBuilder.setLargeIcon(null);
			notificationBuilder.setContentTitle(serviceRunningTitle);
			notificationBuilder.setContentText("");
			// The service goes foreground before adding its windows, so it keeps running while the
			// app is in the background.
			startForeground(ASSISTANT_BUTTON_NOTIFY_ID, notificationBuilder.build());

			windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
			if (windowManager == null) {
				stopSelf();
				return;
			}

			// Screen size is read once here; later rotations are handled by swapping the stored
			// values in onConfigurationChanged.
			displayMetrics = getResources().getDisplayMetrics();
			screenWidth = displayMetrics.widthPixels;
			screenHeight = displayMetrics.heightPixels;
			// With density 2.0 this gives menuItemSize 180 px and gapSize 10 px.
			menuItemSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, displayMetrics);
			gapSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

			int LAYOUT_FLAG;
			// TYPE_APPLICATION_OVERLAY is required for app overlays from API 26; TYPE_PHONE serves
			// older releases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)//26
				LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
			else
				LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;

			buttonLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.auto_click_layout, null);
			// Fields start null, so a new service instance always builds these params here, with
			// the button at the left edge half way down, e.g. y 1170 on a 2340 px tall screen.
			if (buttonLayoutParams == null) {
				buttonLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, windowFlags, PixelFormat.TRANSLUCENT);
				buttonLayoutParams.gravity = Gravity.TOP | Gravity.START;
				buttonLayoutParams.windowAnimations = R.style.MyAnimation;
				buttonLayoutParams.x = 0;
				buttonLayoutParams.y = screenHeight / 2;
				savedX = 0;
				savedY = screenHeight / 2;
			}

			menuLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.float_menu_all, null);
			if (menuLayoutParams == null) {
				// Initial menu position only; updateMenu recomputes x and y each time the menu
				// opens.
				menuLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, LAYOUT_FLAG, windowFlags, PixelFormat.TRANSLUCENT);
				menuLayoutParams.gravity = Gravity.TOP | Gravity.START;
				menuLayoutParams.windowAnimations = R.style.MyAnimation;
				menuLayoutParams.x = 0;
				menuLayoutParams.y = 70;
			}

			// Both views must be attached before refreshButton and updateMenu call
			// updateViewLayout on them, because that call fails for views not added to the
			// WindowManager.
			windowManager.addView(buttonLayout, buttonLayoutParams);
			windowManager.addView(menuLayout, menuLayoutParams);
			
			assistantButtonIcon = buttonLayout.findViewById(R.id.btAssistant);
			// Needs assistantButtonIcon from the line above; it also snaps the button to the
			// nearer side edge.
			refreshButton();
			menuItem1 = menuLayout.findViewById(R.id.btMenu1);
			menuItem2 = menuLayout.findViewById(R.id.btMenu2);
			menuItem3 = menuLayout.findViewById(R.id.btMenu3);
			menuItem4 = menuLayout.findViewById(R.id.btMenu4);
			menuItem5 = menuLayout.findViewById(R.id.btMenu5);
			menuItem6 = menuLayout.findViewById(R.id.btMenu6);
			menuItem7 = menuLayout.findViewById(R.id.btMenu7);
			menuItem8 = menuLayout.findViewById(R.id.btMenu8);
			menuItem9 = menuLayout.findViewById(R.id.btMenu9);

			handler = new WindowUpdateHandler(this, appContext.getMainLooper());
			
			// Each callback reads its action code from PrefsStore when it fires, so preference
			// changes take effect without restarting the service.
			gestureDetector = new GestureDetector(appContext, new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
						// Raw coordinates are relative to the screen, so the button's centre
						// follows the finger.
						int x = (int) e2.getRawX();
						int y = (int) e2.getRawY();
						if (windowManager != null && buttonLayout != null) {
							// Keeps the centre at least half a button from the left and right
							// edges and between six gaps from the top and the screen bottom; e.g.
							// width 1080 with half 60 keeps x within 60 to 1020, so params.x stays
							// within 0 to 960.
							x = Math.min(Math.max(x, buttonHalfWidth), screenWidth - buttonHalfWidth);
							y = Math.min(Math.max(y, gapSize * 6), screenHeight);
							buttonLayoutParams.x = x - buttonHalfWidth;
							buttonLayoutParams.y = y - buttonHalfHeight;
							windowManager.updateViewLayout(buttonLayout, buttonLayoutParams);
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent e) {
						// Read when the second tap lands.
						executeAction(PrefsStore.getInstance(appContext).get(PREFS_FLOAT_BUTTON_DOUBLE_CLICK, Integer.class));
						return true;
					}

					@Override
					public boolean onSingleTapConfirmed(MotionEvent e) {
						// Fires only after the double-tap timeout passes with no second tap, so a
						// double tap doesn't also run the click action.
						executeAction(PrefsStore.getInstance(appContext).get(PREFS_FLOAT_BUTTON_CLICK, Integer.class));
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
						// The long-press action code is read from PrefsStore at the moment the
						// press is recognised.
						executeAction(PrefsStore.getInstance(appContext).get(PREFS_FLOAT_BUTTON_LONG_CLICK, Integer.class));
					}

					@Override
					public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
						// Thresholds are raw pixels and are not scaled by density.
						final int MIN_SWIPE_DISTANCE_X = 120;
						final int MIN_SWIPE_VELOCITY_X = 200;

						float distX = e2.getRawX() - e1.getRawX();
						float distY = e2.getRawY() - e1.getRawY();

						// A fling counts as a swipe only when it is mostly horizontal, at least
						// 120 px long, shorter than two thirds of the screen width minus half a
						// button, and at least 200 px/s; e.g. width 1080 with half 60 gives a 660
						// px limit, so a 400 px swipe at 800 px/s runs an action.
						if (Math.abs(distX) > Math.abs(distY) && Math.abs(distX) >= MIN_SWIPE_DISTANCE_X && Math.abs(distX) < screenWidth * 2 / 3 - buttonHalfWidth && Math.abs(velocityX) >= MIN_SWIPE_VELOCITY_X) {
							if (distX > 0) {
								executeAction(PrefsStore.getInstance(appContext).get(PREFS_FLOAT_BUTTON_SWIPE_TO_RIGHT, Integer.class));
								// Once a swipe action has run, false is returned.
								return false;
							} else {
								executeAction(PrefsStore.getInstance(appContext).get(PREFS_FLOAT_BUTTON_SWIPE_TO_LEFT, Integer.class));
								return false;
							}
						}
						// Flings that fail any test fall through to the default handling.
						return super.onFling(e1, e2, velocityX, velocityY);
					}
				});
			// Touches on the icon go to DragTouchListener, which is given this service.
			assistantButtonIcon.setOnTouchListener(new DragTouchListener(this));
			// Each listener reads its menuActionN field at click time, so the codes loaded by the
			// latest updateMenu apply.
			menuItem1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						performMenuAction(menuAction1);
					}
				});
			menuItem2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						performMenuAction(menuAction2);
					}
				});
			menuItem3.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						performMenuAction(menuAction3);
					}
				});
			menuItem4.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						performMenuAction(menuAction4);
					}
				});
			menuItem5.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						performMenuAction(menuAction5);
					}
				});
			menuItem6.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						performMenuAction(menuAction6);
					}
				});
			menuItem7.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						performMenuAction(menuAction7);
					}
				});
			menuItem8.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						performMenuAction(menuAction8);
					}
				});
			menuItem9.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View p1) {
						performMenuAction(menuAction9);
					}
				});
			// Touches on the menu window go to OutsideTouchListener; the window's
			// FLAG_WATCH_OUTSIDE_TOUCH means it also receives ACTION_OUTSIDE for taps elsewhere.
			menuLayout.setOnTouchListener(new OutsideTouchListener(this));

			
			// Registered last, after the views and params that refreshButton relies on exist.
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(UPDATE_BUTTON);
			registerReceiver(updateReceiver, intentFilter);
		} else {
			// Without both permissions no window is created; an ongoing notice sends the user to
			// MainActivity instead.
			NotificationCompat.Builder builder;
			String CHANNEL_ID = CHANNEL_NO_PERMISSION_ID;
			String CHANNEL_NAME = getString(R.string.assistant_no_permission);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
				notificationManager.createNotificationChannel(channel);
				builder = new NotificationCompat.Builder(appContext, CHANNEL_ID);
				builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
				builder.setCategory("service");
			} else
				builder = new NotificationCompat.Builder(appContext, (String) null);
			builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

			Intent intent = new Intent(appContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(appContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(pendingIntent);
			builder.setOngoing(true);

			builder.setSmallIcon(R.mipmap.ic_launcher);
			builder.setLargeIcon(null);
			builder.setContentTitle(getString(R.string.text_no_permission));
			builder.setContentText("");
			// Posted with notify rather than startForeground, so the service is not in the
			// foreground on this path.
			notificationManager.notify(ASSISTANT_NO_PERMISSION_ID, builder.build());
		}
	}

	/**
	 * Menu clicks are ignored while no accessibility instance exists, and the menu stays open.
	 * Otherwise the button comes back before the action runs, so a slot set to SHOW_MENU simply
	 * rebuilds and reopens the menu.
	 */
	public void performMenuAction(int action) {
		if (AccessService.instance == null) return;
		showButton();
		executeAction(action);
	}

	/**
	 * Dispatches one action code. Codes outside the cases fall through and do nothing, and the
	 * global actions are skipped when AccessService.instance is null.
	 */
	public void executeAction(int action) {
		Intent intent;
		switch (action) {
			case NO_ACTION:
				break;
			case SHOW_MENU:
				updateMenu();
				break;
			case HOME:
				AccessibilityService acs2 = AccessService.instance;
				if (acs2 == null) break;
				acs2.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME);
				break;
			case BACK:
				AccessibilityService acs3 = AccessService.instance;
				if (acs3 == null) break;
				acs3.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK);
				break;
			case RECENT:
				AccessibilityService acs4 = AccessService.instance;
				if (acs4 == null) break;
				acs4.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
				break;
			case NOTIFICATION:
				AccessibilityService acs5 = AccessService.instance;
				if (acs5 == null) break;
				acs5.performGlobalAction(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
				break;
			case QUICK_SETTING:
				AccessibilityService acs6 = AccessService.instance;
				if (acs6 == null) break;
				acs6.performGlobalAction(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
				break;
			case LOCK_SCREEN:
				// From API 28 the accessibility lock action is used; earlier releases need device
				// admin. The 150 ms delay is posted through new Handler(), which binds to the
				// calling thread's looper, so this must run on a looper thread such as the main
				// thread the click listeners use.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					new Handler().postDelayed(new LockScreenTask(), 150);
				} else {
					DevicePolicyManager devicePolicyManager = (DevicePolicyManager)getSystemService(Context.DEVICE_POLICY_SERVICE);
					ComponentName component = new ComponentName(appContext, AdminReceiver.class);
					boolean admin = devicePolicyManager.isAdminActive(component);
					if (admin) {
						new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									// Admin status is checked again when the runnable fires,
									// because lockNow requires an active admin at that moment.
									DevicePolicyManager devicePolicyManager = (DevicePolicyManager) TouchService.this.getSystemService(Context.DEVICE_POLICY_SERVICE);
									ComponentName component = new ComponentName(TouchService.this.appContext, AdminReceiver.class);
									boolean admin = devicePolicyManager.isAdminActive(component);
									if (admin)
										devicePolicyManager.lockNow();
								}
							}, 150);
					} else {
						// Without device admin the screen isn't locked; PermissionActivity is
						// opened instead.
						intent = new Intent(ACTION_REQUEST_LOCK, null, appContext, PermissionActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
				}
				break;
			case SCREENSHOT:
				// From API 28 the screenshot runs through GlobalActionRunner with the
				// accessibility instance after 300 ms; earlier releases open ScreenshotActivity.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					AccessService acs8 = AccessService.instance;
					if (acs8 == null) break;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
						new Handler().postDelayed(new GlobalActionRunner(acs8), 300);
					else
						Toast.makeText(acs8.getApplicationContext(), "This function is not support in this time", Toast.LENGTH_LONG).show();
				} else {
					intent = new Intent(appContext, ScreenshotActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
			case WIFI:
				// From API 29 apps can't switch Wi-Fi directly, so the system Wi-Fi panel opens;
				// earlier releases flip the current state.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					intent = new Intent(Settings.Panel.ACTION_WIFI);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} else {
					boolean isEnabled = AppUtils.isWifiEnabled(appContext);
					WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(WIFI_SERVICE);
					wifiManager.setWifiEnabled(!isEnabled);
				}
				break;

			case BLUETOOTH:
				// Flips the default adapter's state: if it is on it is turned off, otherwise it is
				// turned on.
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter.isEnabled()) mBluetoothAdapter.disable();
				else mBluetoothAdapter.enable();
				break;

			case NOTIFICATION_POLICY_ACCESS:
				NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
				// Changing the ringer mode can require notification policy access, so that access
				// is checked first.
				boolean isGrantedNotificationAccess = notificationManager.isNotificationPolicyAccessGranted();
				if (isGrantedNotificationAccess) {
					AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
					int ringerMode = audioManager.getRingerMode();
					// Ringer modes are SILENT 0, VIBRATE 1 and NORMAL 2, so stepping down and
					// wrapping cycles NORMAL to VIBRATE to SILENT and back to NORMAL.
					audioManager.setRingerMode(ringerMode > AudioManager.RINGER_MODE_SILENT ?--ringerMode: AudioManager.RINGER_MODE_NORMAL);
				} else {
					intent = new Intent(ACTION_REQUEST_NOTIFICATION_POLICY, null, appContext, PermissionActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;

			case WRITE_SETTINGS:
				// Writing system settings needs the write-settings permission; without it,
				// PermissionActivity is opened instead.
				boolean hasPermission = Settings.System.canWrite(appContext);
				if (hasPermission) {
					try {
						int status = Settings.System.getInt(appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
						// Turns 1 into 0 and 0 into 1; if the setting is missing, the exception is
						// printed and nothing changes.
						status = 1 - status;
						Settings.System.putInt(appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, status);
					} catch (Settings.SettingNotFoundException e) {
						e.printStackTrace();
					}
				} else {
					intent = new Intent(ACTION_REQUEST_WRITE_SETTINGS, null, appContext, PermissionActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Sets a slot's icon (child 0, an ImageView) and label (child 1, a TextView) for one action
	 * code and tints both with the given color, so slot layouts must keep that child order.
	 */
	public void updateMenuItem(LinearLayout menuItem, int action, int menuItemColor) {
		Drawable drawable = null;
		// Drops the alpha byte so the tint is always opaque; e.g. 0x80FF8800 gives Color.rgb(255,
		// 136, 0).
		int iconColor = Color.rgb((menuItemColor >> 16) & 0xFF, (menuItemColor >> 8) & 0xFF, menuItemColor & 0xFF);

		switch (action) {
			case NO_ACTION:
				// An empty slot gets the placeholder icon and a blank label, returning before any
				// tint is applied.
				drawable = ContextCompat.getDrawable(appContext, R.drawable.no_icon);
				 ((ImageView) menuItem.getChildAt(0)).setImageDrawable(drawable);
				((TextView) menuItem.getChildAt(1)).setText("");
				return;
			case HOME:
				drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_home);
				((TextView) menuItem.getChildAt(1)).setText(R.string.text_home);
				break;
			case RECENT:
				drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_recent);
				((TextView) menuItem.getChildAt(1)).setText(R.string.text_recent);
				break;
			case BACK:
				drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_back);
				((TextView) menuItem.getChildAt(1)).setText(R.string.text_back);
				break;
			case NOTIFICATION:
				drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_notification);
				((TextView) menuItem.getChildAt(1)).setText(R.string.text_notification);
				break;
			case QUICK_SETTING:
				drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_quick_setting);
				((TextView) menuItem.getChildAt(1)).setText(R.string.text_quick_setting);
				break;
			case LOCK_SCREEN:
				drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_lock_screen);
				((TextView) menuItem.getChildAt(1)).setText(R.string.text_lock_screen);
				break;
			case SCREENSHOT:
				drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_screenshot);
				((TextView) menuItem.getChildAt(1)).setText(R.string.text_screenshot);
				break;
			case WIFI:			
				// The Wi-Fi, Bluetooth, ringer and rotation icons show the state as it is when
				// this method runs.
				if (AppUtils.isWifiEnabled(appContext)) {
					drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_wifi_on);
				} else {
					drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_wifi_off);
				}
				((TextView) menuItem.getChildAt(1)).setText(R.string.text_wifi);
				break;

			case BLUETOOTH:
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter.isEnabled()) {
					drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_bluetooth_on);
				} else {
					drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_bluetooth_off);
				}
				((TextView) menuItem.getChildAt(1)).setText(R.string.text_bluetooth);
				break;

			case NOTIFICATION_POLICY_ACCESS:
				AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
				int mode = audioManager.getRingerMode();
				// A ringer mode outside the three known values leaves drawable null, so the slot
				// keeps its old icon, label and color.
				if (mode == AudioManager.RINGER_MODE_SILENT)
					drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_mute_mode);
				else if (mode == AudioManager.RINGER_MODE_NORMAL)
					drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_sound_mode);
				else if (mode == AudioManager.RINGER_MODE_VIBRATE)
					drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_vibrate_mode);
				
				if (mode == AudioManager.RINGER_MODE_SILENT)((TextView) menuItem.getChildAt(1)).setText(R.string.text_mute);
				else if (mode == AudioManager.RINGER_MODE_NORMAL)((TextView) menuItem.getChildAt(1)).setText(R.string.text_sound);
				else if (mode == AudioManager.RINGER_MODE_VIBRATE)((TextView) menuItem.getChildAt(1)).setText(R.string.text_vibrate);
				break;

			case WRITE_SETTINGS:
				boolean autoRotate = false;
				try {
					// Auto-rotate counts as on only for the value 1; a missing setting is treated
					// as off.
					autoRotate = Settings.System.getInt(appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1;
				} catch (Settings.SettingNotFoundException e) {
					e.printStackTrace();
				}

				if (autoRotate) {
					drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_auto_rotate);
					((TextView) menuItem.getChildAt(1)).setText(R.string.text_auto_rotate);
				} else {
					drawable = ContextCompat.getDrawable(appContext, R.drawable.ic_action_lock_rotate);
					((TextView) menuItem.getChildAt(1)).setText(R.string.text_lock_rotate);
				}
				break;
		}
		// Reached with a drawable only for codes that have a case here; SHOW_MENU and unknown
		// codes leave the slot unchanged.
		if (drawable != null) {
			drawable.setTint(iconColor);

			((ImageView) menuItem.getChildAt(0)).setImageDrawable(drawable);
			((TextView) menuItem.getChildAt(1)).setTextColor(iconColor);
		}
	}
	
	/**
	 * Reloads every slot's action and look from PrefsStore, shows the slots for the stored count,
	 * sizes and places the menu above the button, then swaps the button for the menu.
	 */
	private void updateMenu() {
		// The count is read first, but it is only used after all nine slots have been updated.
		int menuSize = PrefsStore.getInstance(appContext).get(PREFS_MENU_NUMBER, Integer.class);
		menuAction1 = PrefsStore.getInstance(appContext).get(PREFS_MENU_1_ACTION, Integer.class);
		menuAction2 = PrefsStore.getInstance(appContext).get(PREFS_MENU_2_ACTION, Integer.class);
		menuAction3 = PrefsStore.getInstance(appContext).get(PREFS_MENU_3_ACTION, Integer.class);
		menuAction4 = PrefsStore.getInstance(appContext).get(PREFS_MENU_4_ACTION, Integer.class);
		menuAction5 = PrefsStore.getInstance(appContext).get(PREFS_MENU_5_ACTION, Integer.class);
		menuAction6 = PrefsStore.getInstance(appContext).get(PREFS_MENU_6_ACTION, Integer.class);
		menuAction7 = PrefsStore.getInstance(appContext).get(PREFS_MENU_7_ACTION, Integer.class);
		menuAction8 = PrefsStore.getInstance(appContext).get(PREFS_MENU_8_ACTION, Integer.class);
		menuAction9 = PrefsStore.getInstance(appContext).get(PREFS_MENU_9_ACTION, Integer.class);
		int menuItemColor = PrefsStore.getInstance(appContext).get(PREFS_ITEM_COLOR, Integer.class);
		updateMenuItem(menuItem1, menuAction1,menuItemColor);
		updateMenuItem(menuItem2, menuAction2,menuItemColor);
		updateMenuItem(menuItem3, menuAction3,menuItemColor);
		updateMenuItem(menuItem4, menuAction4,menuItemColor);
		updateMenuItem(menuItem5, menuAction5,menuItemColor);
		updateMenuItem(menuItem6, menuAction6,menuItemColor);
		updateMenuItem(menuItem7, menuAction7,menuItemColor);
		updateMenuItem(menuItem8, menuAction8,menuItemColor);
		updateMenuItem(menuItem9, menuAction9,menuItemColor);
		// Each count shows a fixed set of slots; e.g. 3 shows slots 1, 4 and 5, and 6 shows 1, 4,
		// 5, 7, 8 and 9. A side with n items measures n items plus 2n+2 gaps, so with 180 px items
		// and 10 px gaps one item gives 220, two give 420 and three give 620. Any count outside 1
		// to 9 leaves visibility and sizes as they were.
		switch (menuSize) {
			case 1:
				menuItem1.setVisibility(View.VISIBLE);
				menuItem2.setVisibility(View.GONE);
				menuItem3.setVisibility(View.GONE);
				menuItem4.setVisibility(View.GONE);
				menuItem5.setVisibility(View.GONE);
				menuItem6.setVisibility(View.GONE);
				menuItem7.setVisibility(View.GONE);
				menuItem8.setVisibility(View.GONE);
				menuItem9.setVisibility(View.GONE);
				menuWidth = menuItemSize + 4 * gapSize;
				menuHeight = menuItemSize + 4 * gapSize;
				break;
			case 2:
				menuItem1.setVisibility(View.VISIBLE);
				menuItem2.setVisibility(View.VISIBLE);
				menuItem3.setVisibility(View.GONE);
				menuItem4.setVisibility(View.GONE);
				menuItem5.setVisibility(View.GONE);
				menuItem6.setVisibility(View.GONE);
				menuItem7.setVisibility(View.GONE);
				menuItem8.setVisibility(View.GONE);
				menuItem9.setVisibility(View.GONE);
				menuWidth = menuItemSize * 2 + gapSize * 6;
				menuHeight = menuItemSize + 4 * gapSize;
				break;
			case 3:
				menuItem1.setVisibility(View.VISIBLE);
				menuItem2.setVisibility(View.GONE);
				menuItem3.setVisibility(View.GONE);
				menuItem4.setVisibility(View.VISIBLE);
				menuItem5.setVisibility(View.VISIBLE);
				menuItem6.setVisibility(View.GONE);
				menuItem7.setVisibility(View.GONE);
				menuItem8.setVisibility(View.GONE);
				menuItem9.setVisibility(View.GONE);
				menuWidth = menuItemSize * 2 + gapSize * 6;
				menuHeight = menuItemSize * 2 + gapSize * 6;
				break;
			case 4:
				menuItem1.setVisibility(View.VISIBLE);
				menuItem2.setVisibility(View.VISIBLE);
				menuItem3.setVisibility(View.GONE);
				menuItem4.setVisibility(View.VISIBLE);
				menuItem5.setVisibility(View.VISIBLE);
				menuItem6.setVisibility(View.GONE);
				menuItem7.setVisibility(View.GONE);
				menuItem8.setVisibility(View.GONE);
				menuItem9.setVisibility(View.GONE);
				menuWidth = menuItemSize * 2 + gapSize * 6;
				menuHeight = menuItemSize * 2 + gapSize * 6;
				break;
			case 5:
				menuItem1.setVisibility(View.VISIBLE);
				menuItem2.setVisibility(View.GONE);
				menuItem3.setVisibility(View.GONE);
				menuItem4.setVisibility(View.VISIBLE);
				menuItem5.setVisibility(View.VISIBLE);
				menuItem6.setVisibility(View.VISIBLE);
				menuItem7.setVisibility(View.VISIBLE);
				menuItem8.setVisibility(View.GONE);
				menuItem9.setVisibility(View.GONE);
				menuWidth = menuItemSize * 3 + gapSize * 8;
				menuHeight = menuItemSize * 3 + gapSize * 8;
				break;
			case 6:
				menuItem1.setVisibility(View.VISIBLE);
				menuItem2.setVisibility(View.GONE);
				menuItem3.setVisibility(View.GONE);
				menuItem4.setVisibility(View.VISIBLE);
				menuItem5.setVisibility(View.VISIBLE);
				menuItem6.setVisibility(View.GONE);
				menuItem7.setVisibility(View.VISIBLE);
				menuItem8.setVisibility(View.VISIBLE);
				menuItem9.setVisibility(View.VISIBLE);
				menuWidth = menuItemSize * 3 + gapSize * 8;
				menuHeight = menuItemSize * 3 + gapSize * 8;
				break;
			case 7:
				menuItem1.setVisibility(View.VISIBLE);
				menuItem2.setVisibility(View.GONE);
				menuItem3.setVisibility(View.GONE);
				menuItem4.setVisibility(View.VISIBLE);
				menuItem5.setVisibility(View.VISIBLE);
				menuItem6.setVisibility(View.VISIBLE);
				menuItem7.setVisibility(View.VISIBLE);
				menuItem8.setVisibility(View.VISIBLE);
				menuItem9.setVisibility(View.VISIBLE);
				menuWidth = menuItemSize * 3 + gapSize * 8;
				menuHeight = menuItemSize * 3 + gapSize * 8;
				break;
			case 8:
				menuItem1.setVisibility(View.VISIBLE);
				menuItem2.setVisibility(View.VISIBLE);
				menuItem3.setVisibility(View.GONE);
				menuItem4.setVisibility(View.VISIBLE);
				menuItem5.setVisibility(View.VISIBLE);
				menuItem6.setVisibility(View.VISIBLE);
				menuItem7.setVisibility(View.VISIBLE);
				menuItem8.setVisibility(View.VISIBLE);
				menuItem9.setVisibility(View.VISIBLE);
				menuWidth = menuItemSize * 3 + gapSize * 8;
				menuHeight = menuItemSize * 3 + gapSize * 8;
				break;
			case 9:
				menuItem1.setVisibility(View.VISIBLE);
				menuItem2.setVisibility(View.VISIBLE);
				menuItem3.setVisibility(View.VISIBLE);
				menuItem4.setVisibility(View.VISIBLE);
				menuItem5.setVisibility(View.VISIBLE);
				menuItem6.setVisibility(View.VISIBLE);
				menuItem7.setVisibility(View.VISIBLE);
				menuItem8.setVisibility(View.VISIBLE);
				menuItem9.setVisibility(View.VISIBLE);
				menuWidth = menuItemSize * 3 + gapSize * 8;
				menuHeight = menuItemSize * 3 + gapSize * 8;
				break;
		}
		int menuOpacity = PrefsStore.getInstance(appContext).get(PREFS_MENU_OPACITY, Integer.class);
		int menuBackgroundColor = PrefsStore.getInstance(appContext).get(PREFS_MENU_COLOR, Integer.class);
		// The background bitmap is rebuilt at the menu's current size each time the menu opens.
		menuLayout.setBackground(new BitmapDrawable(appContext.getResources(), AppUtils.createRoundedBitmap(menuWidth, menuHeight, menuOpacity, menuBackgroundColor, gapSize * 6)));
		// Centres the menu horizontally and puts its bottom at the button's top; if that would not
		// be below the top of the screen, it sits six gaps down instead. E.g. button y 1170 and
		// height 620 give y 550, while button y 300 gives 60 with 10 px gaps.
		menuLayoutParams.x = screenWidth / 2 - menuWidth / 2;
		int menuLocationY = buttonLayoutParams.y - menuHeight;
		menuLayoutParams.y = menuLocationY > 0 ? menuLocationY: 6 * gapSize;

		// Hides the button only if it was showing; buttonShown is then cleared so showButton knows
		// to hide the menu.
		if (buttonShown && buttonLayout != null) buttonLayout.setVisibility(View.GONE);
		if (menuLayout != null) {
			windowManager.updateViewLayout(menuLayout, menuLayoutParams);
			menuLayout.setVisibility(View.VISIBLE);
		}
		buttonShown = false;
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service restarts sticky only while both permissions hold; otherwise the foreground
		// notice is removed and the system won't restart it.
		boolean permissionAccessibility = AppUtils.isAccessibilityServiceEnabled(appContext);
		boolean permissionOverlay = Settings.canDrawOverlays(appContext);
		if (permissionAccessibility && permissionOverlay)
		return START_STICKY;
		else {
			stopForeground(true);
			return START_NOT_STICKY;
		}
	}
	public int snapStep = 0;
	public boolean snapToLeft = true;
	public int snapTimeLeft = 300;
	/**
	 * Redraws the button from its size, opacity and color preferences, updates the half sizes, and
	 * snaps the button to the nearer side edge.
	 */
	public void refreshButton() {
		int buttonSize = PrefsStore.getInstance(appContext).get(PREFS_FLOAT_BUTTON_SIZE, Integer.class);
		int buttonOpacity = PrefsStore.getInstance(appContext).get(PREFS_FLOAT_BUTTON_OPACITY, Integer.class);
		int buttonColor = PrefsStore.getInstance(appContext).get(PREFS_FLOAT_BUTTON_COLOR, Integer.class);
		assistantButtonIcon.setImageBitmap(AppUtils.createRadialGlow(buttonSize, buttonOpacity, buttonColor));

		buttonHalfWidth = buttonSize / 2;
		buttonHalfHeight = buttonSize / 2;
		if (windowManager != null && buttonLayout != null) {
			// Snap the button to the nearer screen edge
			if (buttonLayoutParams.x > screenWidth / 2) {
				buttonLayoutParams.x = screenWidth - buttonHalfWidth;
			} else {
				buttonLayoutParams.x = buttonHalfWidth;
			}
			// Subtracting half a button turns the chosen edge into a left position, so the right
			// side ends at screenWidth minus the button size and the left side at 0; e.g. width
			// 1080, size 120, x 700 gives 1020, then 960.
			buttonLayoutParams.x = buttonLayoutParams.x - buttonHalfWidth;
			windowManager.updateViewLayout(buttonLayout, buttonLayoutParams);
		}
	}
	/**
	 * Reverses updateMenu: the menu is hidden only if it was showing, then the button is shown.
	 */
	public void showButton() {
		// buttonShown decides whether the menu is currently up.
		if (!buttonShown && menuLayout != null) menuLayout.setVisibility(View.GONE);
		if (buttonLayout != null) buttonLayout.setVisibility(View.VISIBLE);
		buttonShown = true;
	}

	@Override
	public void onDestroy() {
		if (windowManager != null) {
			if (buttonLayout != null) {
				// Views are removed before their fields are nulled, so the null checks elsewhere
				// skip them afterwards.
				windowManager.removeView(buttonLayout);
				buttonLayout = null;
			}
			if (menuLayout != null) {
				windowManager.removeView(menuLayout);
				// The receiver was registered with the windows, so it goes with them.
				unregisterReceiver(updateReceiver);
				menuLayout = null;
			}
			windowManager = null;
		}
		// Removes the foreground notice if it was posted.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Landscape mode
			if (screenWidth > screenHeight || buttonLayoutParams == null || buttonLayout == null) {
				return;
			}
			// The button keeps its side and its height as a fraction of the screen; e.g. savedY
			// 1170 on a 2340 px portrait height is 0.5, giving y 540 on a 1080 px landscape
			// height.
			int oldWidth = screenWidth;
			int oldHeight = screenHeight;
			float heightFraction = (float) savedY / oldHeight;
			
			// The stored sizes are swapped only when they still describe the old orientation, so a
			// repeated landscape event changes nothing.
			screenHeight = Math.min(oldWidth, oldHeight);
			screenWidth = Math.max(oldWidth, oldHeight);
			buttonLayoutParams.x = 0;
			// The side comes from savedX rather than the current params, and a right-side button
			// ends up flush with the new right edge.
			if (savedX > oldWidth / 2) {
				buttonLayoutParams.x = screenWidth - 2 * buttonHalfWidth;
			}
			buttonLayoutParams.y = (int) (screenHeight * heightFraction);
			windowManager.updateViewLayout(buttonLayout, buttonLayoutParams);
			// Stored so the next rotation starts from this position.
			savedX = buttonLayoutParams.x;
			savedY = buttonLayoutParams.y;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Portrait mode
			if (screenWidth < screenHeight || buttonLayoutParams == null || buttonLayout == null) {
				return;
			}
			int oldWidth = screenWidth;
			int oldHeight = screenHeight;
			// Mirrors the landscape case: the height fraction is taken from the landscape height
			// and applied to the taller portrait height.
			float heightFraction = (float) savedY / oldHeight;
			
			// The larger dimension becomes the height, so a repeated portrait event is caught by
			// the check above.
			screenHeight = Math.max(oldWidth, oldHeight);
			screenWidth = Math.min(oldWidth, oldHeight);
			buttonLayoutParams.x = 0;
			if (savedX > oldWidth / 2) {
				buttonLayoutParams.x = screenWidth - 2 * buttonHalfWidth;
			}
			buttonLayoutParams.y = (int) (screenHeight * heightFraction);
			windowManager.updateViewLayout(buttonLayout, buttonLayoutParams);
			savedX = buttonLayoutParams.x;
			savedY = buttonLayoutParams.y;
		}
		// The base handling runs last on both paths; the early returns above skip it.
		super.onConfigurationChanged(newConfig);
	}
}
