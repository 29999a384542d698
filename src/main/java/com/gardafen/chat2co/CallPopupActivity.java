/*
 * Incoming-call popup that can appear over the lock screen. It marks the app busy, makes sure the
 * shared ring sound is loaded, then rings and shows who is calling. Accept hands the call details
 * to MainActivity, and reject sends a rejection through the shared signaling object. If neither
 * happens within Configure.CALL_TIMEOUT, the ring stops and a missed-call notification is posted.
 * The ring stream id and the timeout handler are kept in fields so that each of these exits can
 * stop them.
 */
package com.gardafen.chat2co;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.gardafen.chat2co.utils.CommonUtilities;

public class CallPopupActivity extends Activity {

	private Handler alertTimer;
	private Runnable alertRunnable;
	private int play;

	@SuppressLint({ "InlinedApi", "NewApi" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The window type and lock-screen flags are set before super.onCreate and setContentView,
		// so they apply when the window is first created.
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		getWindow()
				.addFlags(
						WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
								| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.call_dialog);
		// Without extras there is no caller to show, so the popup closes before touching the busy
		// flag or the sound.
		if (getIntent().getExtras() == null) {
			finish();
			return;
		}

		setFinishOnTouchOutside(false);
		Chat2Application.isChatBusy = true;

		// The SoundPool lives in Chat2Application and is built once per process: API 21 and later
		// use the builder, older versions the constructor limited to one stream.
		if (Chat2Application.soundPool == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_GAME)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build();
				Chat2Application.soundPool = new SoundPool.Builder()
						.setAudioAttributes(audioAttributes).build();
			} else {
				Chat2Application.soundPool = new SoundPool(1,
						AudioManager.STREAM_MUSIC, 0);

			}
		}

		// A kSoundRing of 0 means the ring is not loaded yet. load returns the sample id, and
		// ringing waits for onLoadComplete on that id because playing an unloaded sample produces
		// no sound. Once the sample is loaded, later popups ring at once.
		if (Chat2Application.soundPool != null
				&& Chat2Application.kSoundRing == 0) {
			Chat2Application.kSoundRing = Chat2Application.soundPool.load(
					Chat2Application.getInstance(), R.raw.ring, 1);
			Chat2Application.soundPool
					.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							if (sampleId == Chat2Application.kSoundRing) {
								runPopup();
							}
						}
					});
		} else {
			runPopup();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The timer keeps running while the popup is in the background (e.g. left via Home), so an
		// unanswered call still stops the ring, frees the chat and posts the missed-call notification.
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopAlertTimer();
	}

	private void runPopup() {
		// A loop count of 8 plays the ring nine times in all. The returned stream id is kept in
		// play so that the timeout, accept and reject can stop it.
		play = Chat2Application.soundPool.play(Chat2Application.kSoundRing,
				1.0f, 1.0f, 1, 8, 1.0f);

		TextView txt_dia = (TextView) findViewById(R.id.txt_dia);

		Bundle bundle = getIntent().getExtras();
		final String callType = bundle.getString("callType");
		final String callUserName = bundle.getString("callUserName");
		final String callUserAvatar = bundle.getString("callUserAvatar");
		final String room = bundle.getString("room");
		final String callUserId = bundle.getString("callUserId");
		final String from = bundle.getString("from");
		txt_dia.setText(getString(R.string.call_from, callType, callUserName));

		// The values have already been copied into the final locals that the listeners capture, so
		// removing the keys does not affect those listeners.
		bundle.remove("callType");
		bundle.remove("callUserName");
		bundle.remove("callUserAvatar");
		bundle.remove("callUserId");
		bundle.remove("room");	
		bundle.remove("from");

		Button btn_accept = (Button) findViewById(R.id.btn_accept);
		btn_accept.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				acceptCall(callUserName, callUserAvatar, callUserId, callType,
						room);
			}

		});

		Button btn_reject = (Button) findViewById(R.id.btn_reject);
		btn_reject.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rejectCall(from);
			}

		});
		alertTimer = new Handler();
		alertRunnable = new Runnable() {
			@Override
			public void run() {
				if (Chat2Application.soundPool != null) {
					Chat2Application.soundPool.stop(play);
				}
				// Reset here so that a missed call frees the app for the next one, as rejectCall
				// does; acceptCall leaves the flag set.
				Chat2Application.isChatBusy = false;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						String msg = "Miscalled from " + callUserName;
						showNotification(msg);
					}
				});
			}
		};
		// CALL_TIMEOUT is passed to postDelayed, so it is in milliseconds.
		alertTimer.postDelayed(alertRunnable, Configure.CALL_TIMEOUT);

	}

	/**
	 * Safe to call more than once: onDestroy, accept and reject may all reach it.
	 */
	private void stopAlertTimer() {
		if (alertTimer != null) {
			alertTimer.removeCallbacks(alertRunnable);
		}
		alertRunnable = null;
		alertTimer = null;
	}

	private void acceptCall(final String callUserName,
			final String callUserAvatar, final String callUserId,
			final String callType, final String room) {	
		// The timeout is stopped first, so an accepted call is never reported as missed.
		stopAlertTimer();
		if (Chat2Application.soundPool != null) {
			Chat2Application.soundPool.stop(play);
		}
		Intent i = new Intent(
				Chat2Application.getInstance(), MainActivity.class);
		i.putExtra("notify_call_username", callUserName);
		i.putExtra("notify_call_avatar", callUserAvatar);
		i.putExtra("notify_call_userid", callUserId);
		i.putExtra("notify_call_type", callType);
		i.putExtra("notify_call_room", room);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(i);
		finish();
	}

	private void rejectCall(String from) {
		// Without a signaling connection no rejection is sent, but the popup still cleans up
		// locally.
		if (Chat2Application.signaling != null) Chat2Application.signaling.rejectCall(from, CommonUtilities.getString(Configure.DISPLAY_NAME, this));
		CommonUtilities.disableWakeDevice();
		Chat2Application.isChatBusy = false;
		stopAlertTimer();
		if (Chat2Application.soundPool != null) {
			Chat2Application.soundPool.stop(play);
		}
		finish();
	}

	private void showNotification(String msg) {
		Context context = getApplicationContext();
		Intent intent = new Intent(context, MainActivity.class);
		CommonUtilities.disableWakeDevice();
		// Request code 0 with FLAG_UPDATE_CURRENT, together with notification id 1, means a later
		// missed call replaces the earlier notification instead of adding another.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		android.support.v4.app.NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.logo_small)
				.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(msg);
		mBuilder.setContentIntent(contentIntent);

		Uri sound = Uri.parse("android.resource://" + getPackageName()
				+ "/" + R.raw.alarm);
		mBuilder.setSound(sound);
		mBuilder.setAutoCancel(true);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(1, mBuilder.build());
		// Finishing leads to onDestroy, which clears the timer that has already fired.
		finish();
	}
}
