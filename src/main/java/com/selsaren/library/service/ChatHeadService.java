/*
 * Shows a floating, draggable bubble over other apps for a received campaign, posts a local
 * notification for it, and opens CampaignActivity when the bubble is tapped. onCreate builds the
 * bubble and its touch handling once. Each onStartCommand may store a new Campaign from the intent
 * extras, then acts on START, PAUSE or RESUME. The campaign, the state enum and campaignIsOpen are
 * shared by those commands, the touch listener, the expiry timer and the event-bus callbacks. The
 * bubble's position is saved in SharedPrefManager so it reappears where it was left.
 */
package com.selsaren.library.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selsaren.library.Const;
import com.selsaren.library.R;
import com.selsaren.library.activity.CampaignActivity;
import com.selsaren.library.api.dto.beacon.Campaign;
import com.selsaren.library.event.OnCampaignClosed;
import com.selsaren.library.event.OnCampaignDeleted;
import com.selsaren.library.event.OnCampaignExpired;
import com.selsaren.library.manager.PinchManager;
import com.selsaren.library.manager.SharedPrefManager;
import com.selsaren.library.util.PinchUtil;
import com.selsaren.library.util.Timber;

public class ChatHeadService extends Service {

	public static final String ACTION_START = "com.selsaren.library.ACTION_START";
	public static final String ACTION_PAUSE = "com.selsaren.library.ACTION_PAUSE";
	public static final String ACTION_RESUME = "com.selsaren.library.ACTION_RESUME";

	public static final String EXTRA_BEACON_DATA = "EXTRA_BEACON_DATA";
	public static final String EXTRA_FOREGROUND = "EXTRA_FOREGROUND";

	/**
	 * Changes only when an intent carries EXTRA_FOREGROUND, so a later intent without it reuses
	 * the last value.
	 */
	private boolean foreground;
	private boolean campaignIsOpen;
	private WindowManager windowManager;
	private ImageView bubbleImage;
	private FrameLayout bubble;
	/**
	 * Replaced whenever an intent carries EXTRA_BEACON_DATA and set to null by clear.
	 */
	private Campaign data;
	/**
	 * One params object is shared: show sets its position from preferences and the drag listener
	 * moves it. TYPE_PHONE draws above other apps.
	 */
	private WindowManager.LayoutParams params = new WindowManager.LayoutParams(
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.WRAP_CONTENT,
			WindowManager.LayoutParams.TYPE_PHONE,
			WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
			PixelFormat.TRANSLUCENT);

	private SharedPrefManager spManager;
	/**
	 * ON means the bubble was added to the window; dismissBubble removes it only in ON or PAUSED.
	 */
	private enum State {ON, PAUSED, NONE, OPENED}
	private State state = State.NONE;
	private NotificationManager mNotificationManager;
	private Animation pulse;
	/**
	 * Bound to the looper of the thread constructing the service; START clears it before posting,
	 * so at most one expiry is pending.
	 */
	final Handler expirationHandler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        PinchManager.eventBus.register(this);

		spManager = PinchManager.spManager;

		// Init
		windowManager = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		bubbleImage = new ImageView(this);
		bubbleImage.setBackgroundResource(R.drawable.round_button);
		pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);

		bubble = new FrameLayout (this);
		bubble.addView(bubbleImage);
		try {
			if (bubbleImage != null) {
				// Converts 40 dp to pixels for the screen density, e.g. 80 px at density 2.0; the
				// layout params exist because addView gave the image default ones.
				int dips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,40, getResources().getDisplayMetrics());
				bubbleImage.getLayoutParams().height= dips;
				bubbleImage.getLayoutParams().width= dips;
				bubbleImage.requestLayout();
			}
		} catch (Exception ex) {
			Timber.e("Error resizing round button", ex);
		}

        // Even with an empty body, setting a click listener makes the view clickable, so its own
        // onTouchEvent consumes the gesture after the touch listener returns false, and MOVE and
        // UP keep arriving.
        bubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });

		bubble.setOnTouchListener(new View.OnTouchListener() {
			private int initialX;
			private int initialY;
			private float initialTouchX;
			private float initialTouchY;
			private WindowManager.LayoutParams paramsF = params;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int X = (int) event.getRawX();
				int Y = (int) event.getRawY();
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					initialX = paramsF.x;
					initialY = paramsF.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					break;

				case MotionEvent.ACTION_UP:
					//Make sure didn't drag the button in order to open campaign
					if (Math.abs(X - initialTouchX) > 2 || Math.abs(Y - initialTouchY) > 2) {
						Timber.d("Moving!");
					}
					else {
						openCampaign();
					}

					// The final position is saved on every release, taps included, so show places
					// the bubble there next time.
					spManager.setButtonX(initialX + (int) (event.getRawX() - initialTouchX));
					spManager.setButtonY(initialY + (int) (event.getRawY() - initialTouchY));
					break;

				case MotionEvent.ACTION_MOVE:
					// Window position is the start position plus the finger's travel, e.g. start x
					// 50 and a finger moving from 300 to 340 gives x 90.
					paramsF.x = initialX + (int) (event.getRawX() - initialTouchX);
					paramsF.y = initialY + (int) (event.getRawY() - initialTouchY);
					windowManager.updateViewLayout(bubble, paramsF);
					break;
				}
				return false;
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent.hasExtra(EXTRA_FOREGROUND)) {
			foreground = intent.getExtras().getBoolean(EXTRA_FOREGROUND);
		}

		if (intent.hasExtra(EXTRA_BEACON_DATA)) {

			// With Pinch disabled, the command ends before storing the campaign or handling the
			// action.
			if (spManager != null) {
				if (! spManager.getEnablePinch()) {
					return START_NOT_STICKY;
				}
			}
			data = (Campaign)intent.getExtras().get(EXTRA_BEACON_DATA);

			// The preference flag allows only one local notification, and clearing the campaign's
			// flag means the object later handed to CampaignActivity carries it as false.
			if (data.getShowLocalNotification() && !spManager.getCampaignNotificationSent()) {
				showNotification(data);
				data.setShowLocalNotification(false);
				spManager.setCampaignNotificationSent(true);
			}

			// Do not build bubble if view not supposed to be visible
			if (data.getViewType() == Const.CAMPAIGNNOSHOW) {
				return START_NOT_STICKY;
			}

			Drawable d = PinchUtil.getIcon(this, data.getBubbleImage());
			bubbleImage.setImageDrawable(d);
		}
		switch (intent.getAction()) {
			case ACTION_RESUME:
				// RESUME opens the campaign once on app launch, clearing its flag first; otherwise
				// it shows the bubble if no campaign is open.
				if (foreground && data != null && data.getShowCampOnAppLaunch()) {
					data.setShowCampOnAppLaunch(false);
					openCampaign();
				} else {
					if (!campaignIsOpen && foreground && data != null
							&& data.getShowEventBubble()) {
						show();
					}
				}
				break;
			case ACTION_START:
				// START is ignored while the bubble is shown, so repeated START intents neither
				// reopen the campaign nor restart the expiry timer.
				if (state != State.ON) {
					if (foreground && data != null && data.getShowCampOnAppForeground()) {
						data.setShowCampOnAppForeground(false);
						data.setShowCampOnAppLaunch(false);
						openCampaign();
					} else {
						if (!campaignIsOpen && foreground && data != null
								&& data.getShowEventBubble()) {
							show();
						}
					}

					// Register expiration handler to fire on Campaign expiration
					if (expirationHandler != null) {
						try {
							// The delay is computed before posting, so null data throws here, is
							// caught, and nothing is posted. Seconds are widened to long first,
							// e.g. 3600 gives 3600000 ms. An earlier campaign's timer is dropped.
							expirationHandler.removeCallbacksAndMessages(null);
							expirationHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (data != null) {
										PinchManager.apiManager.registerCampaignStatus(data.getMessageId(), Const.STATUS_CAMPAIGNEXPIRED);
										PinchManager.eventBus.post(new OnCampaignExpired());
									}
									clear();
								}
							}, (long) data.getMessageExpireSeconds() * 1000L);
						} catch (Exception ex) {
							Timber.e("Error in expirationHandler.postDelayed", ex);
						}
					}
				}
			break;
			case ACTION_PAUSE:
				state = State.PAUSED;
				dismissBubble();
			break;
		}
		return START_NOT_STICKY;
	}

	/**
	 * Show the bubble view in the window.
	 */
	private void show() {
		try {
			Boolean canDrawBubble = true;
			// Below API 23 there is no runtime overlay check, so the flag stays true there.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				canDrawBubble = Settings.canDrawOverlays(this);
			}

			// An attached bubble has a parent, which keeps it from being added twice; a
			// SETTING_DISABLE_BUBBLE value of "true" turns the bubble off.
			if (canDrawBubble && bubble != null && (bubble.getParent() == null) &&
					data != null && !PinchUtil.setupSetting(this, Const.SETTING_DISABLE_BUBBLE).equals("true")) {
				params.x = spManager.getButtonX();
				params.y = spManager.getButtonY();
				windowManager.addView(bubble, params);
				bubbleImage.startAnimation(pulse);
				state = State.ON;
			}
		} catch (Exception ignore) {
			// Showing the bubble failed; skip it
		}
	}

	/**
	 * Open the campaign activity and hide bubble view
	 */
	private void openCampaign() {
		// Set first so that RESUME and START don't show the bubble while the activity is up;
		// OnCampaignClosed resets it.
		campaignIsOpen = true;
		dismissBubble();
		Intent campaign = new Intent(this, CampaignActivity.class);
		campaign.putExtra(EXTRA_BEACON_DATA, data);
		campaign.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(campaign);
		PinchManager.apiManager.registerCampaignStatus(data.getMessageId(), Const.STATUS_CAMPAIGNOPENED);
		mNotificationManager.cancel(Const.NOTIFICATION_ID);
	}

	/**
	 * Reset the chat head service
	 */
	private void clear() {
		campaignIsOpen = false;
		dismissBubble();
		mNotificationManager.cancel(Const.NOTIFICATION_ID);
		state = State.NONE;
		data = null;

		PinchManager.getInstance().clearCampaign();

	}

	/**
	 * Hide the bubble view
	 */
	private void dismissBubble() {
		if (bubble != null) {
			// Removal is attempted only when the state says the bubble was shown and the view is
			// attached, because WindowManager throws when removing a view it does not hold.
			if (state == State.ON || state == State.PAUSED)
				if (bubble.getParent() != null) {
					windowManager.removeView(bubble);
				}
		}
	}

	/**
	 * Delete this action data and free up resources
	 */
	public void onEvent(OnCampaignDeleted event) {
		if (event.data.booleanValue()) {
			clear();
			Timber.d("Campaign was deleted by user");
		}
	}

	/**
	 * Show the bubble again once the campaign has been closed, in the foreground and if it has one
	 */
	public void onEvent(OnCampaignClosed event) {
		Timber.d("Campaign was closed by user");
		if (data != null) {
			data.setShowCampOnAppForeground(false);
			data.setShowCampOnAppLaunch(false);
			campaignIsOpen = false;
			if (foreground && data.getShowEventBubble()) {
				show();
			}
		}
	}

	public void showNotification(Campaign data) {
		String notificationTitle = PinchUtil.setupSetting(this, Const.SETTING_NOTIFICATION_TITLE);
		if ("".equals(notificationTitle)) {
			notificationTitle = getResources().getString(R.string.app_name);
		}

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(PinchManager.notificationResId == 0 ? PinchUtil.getIconId(this, data.getBubbleImage()) : PinchManager.notificationResId)
						.setContentTitle(notificationTitle)
						.setAutoCancel(true)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setVibrate(new long[]{300})
						.setContentText(data.getNotificationText());

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(data.getNotificationText()).setBigContentTitle(notificationTitle);
		mBuilder.setStyle(bigTextStyle);

		mBuilder.setPriority(Notification.PRIORITY_MAX);

		// With a URL scheme stored, a tap opens that URI instead of the campaign. In both branches
		// the tap action is attached only when getShowCampOnReceiveNotification is true; otherwise
		// tapping does nothing.
		if (spManager != null && spManager.getUrlScheme() != null) {
			String urlScheme = spManager.getUrlScheme();
			Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, newIntent, 0);
			if (data.getShowCampOnReceiveNotification()) {
				mBuilder.setContentIntent(contentIntent);
			}
		} else {
			Intent resultIntent = new Intent(this,
					(PinchManager.getInstance().getHostAppActivity() != null) ? PinchManager.getInstance().getHostAppActivity() : CampaignActivity.class);
			resultIntent.putExtra(EXTRA_BEACON_DATA, data);
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_NEW_TASK);

			// Request code 999 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras with the newest campaign.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 999, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (data.getShowCampOnReceiveNotification()) {
				mBuilder.setContentIntent(pendingIntent);
			}
		}

		try {
			mNotificationManager.notify(Const.NOTIFICATION_ID, mBuilder.build());
		} catch (Exception ex) {
			Timber.e("Error creating notification", ex);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (bubble != null && bubble.getParent() != null) windowManager.removeView(bubble);
        PinchManager.eventBus.unregister(this);
    }
}
