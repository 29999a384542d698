/*
 * Runs one voice or video call screen. onCreate reads the peer id, call type, name and avatar from
 * the saved state or the intent extras, builds the rtc manager with video only for video calls,
 * makes this activity the delegate of both the manager and the shared signaling object, and loads
 * the text chat for the peer. Each delegate callback posts its work with runOnUiThread, either
 * attaching local and remote tracks to the two renderers or leaving the call. The disconnect
 * button, the confirmed back key, a removed connection, an rtc error and a failed init all end the
 * call through leaveConference. rtc and the renderers are null before setup and after leaving, so
 * the mute, camera-switch and zoom handlers check them first.
 */
package com.gardafen.chat2co;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenRTC;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

@SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
@SuppressWarnings("deprecation")
public class ConferenceActivity extends CommonActivity implements GardaFenRTC.GardaFenRTCDelegate {
	
	// Created and initialised only for video calls. Both stay null in voice calls and are nulled
	// again by leaveConference, and the null checks elsewhere rely on this.
	private SurfaceViewRenderer remoteRender, localRender;
	private ImageButton btnCamera, btnTextChat, btnMic;
	// Registered in onResume and unregistered in onPause, so it only hears headset changes while
	// the screen is in front.
	private MusicIntentReceiver myReceiver;
	// Shared EGL context for both renderers and the rtc manager. It is null for voice calls and
	// released in onDestroy.
	private EglBase rootEglBase;
	// Compared against Configure.VIDEO. Any other value, Configure.VOICE included, is handled as a
	// voice call.
	private String callType = "";
	private String chat_id;
	// Set to null by leaveConference, including after a failed init, so each later use checks it
	// first.
	private GardaFenRTC rtc;
	private RelativeLayout viewButtons, viewInfo;
	private LinearLayout viewWait;
	// Pending auto-hide of the control bar. The handler and the runnable are always set together
	// and cleared together.
	private Handler buttonsTimer;
	private Runnable buttonsRunnable;
	// Current fit mode of the remote video. updateRemoteVideo flips it between FILL and FIT on
	// each double tap.
	private RendererCommon.ScalingType aspect_model = RendererCommon.ScalingType.SCALE_ASPECT_FILL;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The keyguard window type and flags let the call screen show over the lock screen and
		// keep the display on. They are set before super.onCreate and cleared again in onDestroy.
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		setContentView(R.layout.activity_conference);
		if(getSupportActionBar() != null) getSupportActionBar().hide();
		myReceiver = new MusicIntentReceiver();
		// The extras are read once and then removed from the intent, so a recreated activity reads
		// the same values from the state saved in onSaveInstanceState.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : this.getIntent().getExtras();
		chat_id = bundle.getString("callUserId");
		callType = bundle.getString("callType");
		current_chat_name = bundle.getString("callUserName", "");
		current_chat_avatar = bundle.getString("callUserAvatar");
		getIntent().removeExtra("current_chat_sess");
		getIntent().removeExtra("callUserId");
		getIntent().removeExtra("callType");
		getIntent().removeExtra("callUserName");
		getIntent().removeExtra("callUserAvatar");
		
		String title = "Voice Chat";
		if(callType.equals(Configure.VIDEO)) title = "Video Chat";
		if(getSupportActionBar() != null) {
			getSupportActionBar().setTitle("    " + title + " with " + current_chat_name);
			if(TextUtils.isEmpty(current_chat_name)) getSupportActionBar().hide();
		}
		// Swipes cannot open the side menu during the call.
		getSlidingMenu().setSlidingEnabled(false);
		
		TextView lblDisplayName = (TextView) findViewById(R.id.lblDisplayName);
		lblDisplayName.setText(current_chat_name);
		RelativeLayout view_avatar = (RelativeLayout) findViewById(R.id.view_avatar);
		ImageView avatar_remote = (ImageView) findViewById(R.id.avatar_remote);
		
		text_chat_layout = (LinearLayout) findViewById(R.id.text_chat_layout);
		viewWait = (LinearLayout) findViewById(R.id.viewWait);
		viewButtons = (RelativeLayout) findViewById(R.id.viewButtons);
		// Toggles the control bar once at start. If this makes the bar visible, the 10-second
		// auto-hide is armed.
		showhideButtons();
		text_chat_layout.setVisibility(View.INVISIBLE);
		viewInfo = (RelativeLayout) findViewById(R.id.viewInfo);
		// The detector tells a single tap, which toggles the control bar, from a double tap, which
		// flips the remote scaling. Returning true keeps this view receiving the rest of each
		// gesture.
		viewInfo.setOnTouchListener(new View.OnTouchListener() {
			private GestureDetector gestureDetector = new GestureDetector(ConferenceActivity.this, new SimpleOnGestureListener() {
				
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					showhideButtons();
					return super.onSingleTapConfirmed(e);
				}
				
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					updateRemoteVideo();
					return super.onDoubleTap(e);
				}
				
    		});
    		@Override
    		public boolean onTouch(View v, MotionEvent event)
    		{
    			gestureDetector.onTouchEvent(event);
    			return true;
    		}
    	});
		
		ImageButton btnDisconnect = (ImageButton) findViewById(R.id.btnDisconnect);
		ImageButton btnSwitchCamera = (ImageButton) findViewById(R.id.btnSwitchCamera);
		btnCamera = (ImageButton) findViewById(R.id.btnCamera);
		btnMic = (ImageButton) findViewById(R.id.btnMic);
		btnTextChat = (ImageButton) findViewById(R.id.btnTextChat);
		
		// Only video calls get a camera toggle and initialised renderers. Voice calls disable the
		// camera button and hide the switch button, leaving localRender, remoteRender and
		// rootEglBase null.
		if(callType.equals(Configure.VIDEO)) {
			btnCamera.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setVideoMute();
				}
			});
			localRender = (SurfaceViewRenderer) findViewById(R.id.local_video_view);
			remoteRender = (SurfaceViewRenderer) findViewById(R.id.remote_video_view);
			rootEglBase = EglBase.create();
			EglBase.Context eglContext = rootEglBase.getEglBaseContext();
			
			// Init Video View and configure
			localRender.init(eglContext, null);
	    		remoteRender.init(eglContext, null);
	    		localRender.setMirror(true);
	    		// Places the local preview surface above the remote video surface.
	    		localRender.setZOrderMediaOverlay(true);
	    		localRender.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
	    		remoteRender.setScalingType(aspect_model);
		} else {
			btnCamera.setEnabled(false);
			btnCamera.setImageResource(R.drawable.btn_camera_disabled);
			btnSwitchCamera.setVisibility(View.GONE);
		}
		
		// Fixed to "medium", so the middle branch is always the one taken: MEDIUM bitrate with
		// MEDIUM camera quality.
		String settingsCameraQuality = "medium"; //hardcode
		GardaFenRTC.GardaFenCameraQuality camera_quality = GardaFenRTC.GardaFenCameraQuality.MEDIUM;
		GardaFenRTC.GardaFenVideoBitRate video_bitrate = GardaFenRTC.GardaFenVideoBitRate.MEDIUM;
		if (settingsCameraQuality.equals("high")) {
			video_bitrate = GardaFenRTC.GardaFenVideoBitRate.HIGH;
			camera_quality = GardaFenRTC.GardaFenCameraQuality.HD;
		} else if(settingsCameraQuality.equals("medium")) {
			video_bitrate = GardaFenRTC.GardaFenVideoBitRate.MEDIUM;
			camera_quality = GardaFenRTC.GardaFenCameraQuality.MEDIUM;
		} else {
			video_bitrate = GardaFenRTC.GardaFenVideoBitRate.LOW;
			camera_quality = GardaFenRTC.GardaFenCameraQuality.LOW;
		}
			    
		// Create GardaFenRTC WebRTC Manager instance
		rtc = new GardaFenRTC(myContext, rootEglBase != null ? rootEglBase.getEglBaseContext() : null, (callType.equals(Configure.VIDEO) ? true : false), camera_quality, GardaFenRTC.GardaFenVideoCodec.H264, GardaFenRTC.GardaFenAudioCodec.DEFAULT, video_bitrate, GardaFenRTC.GardaFenAudioBitRate.MEDIUM);
		// The shared signaling object is also pointed at this activity below.
		rtc.setDelegate(this);
		rtc.setSignaling(Chat2Application.signaling);
		Chat2Application.signaling.setDelegate(this);
		// On a failed init, leaveConference runs at once and nulls rtc, but onCreate still goes on
		// with the rest of the setup below.
		if(rtc.isWebRtcFailedToInit()) {
			leaveConference();
		}
    		
		// Set remote avatar
		view_avatar.setVisibility(View.VISIBLE);
	    Glide.with(myContext).load(current_chat_avatar).apply(RequestOptions.circleCropTransform()).into(avatar_remote);
	   	
		// bind touch event listener
	    btnMic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setVoiceMute();
			}
		});
		btnSwitchCamera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchCamera();
			}
		});
		btnDisconnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				leaveConference();
			}
		});
		btnTextChat.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				openTextChat();
			}
		});
		
		// Prepare chat dialog; a failed WebRTC init has already left the call (rtc is null), so the
		// chat is not marked busy again.
		Chat2Application.isChatBusy = rtc != null;
		// The chat list starts empty, and showMessages fills it for the peer id.
		chatAdapter = new ChatAdapter(this, new ArrayList<>());
		initTextChatControls();
		messagesContainer.setAdapter(chatAdapter);
	    
		showMessages(chat_id);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(rtc != null) rtc.stopVideoCapturer();
		unregisterReceiver(myReceiver);
	}
	
	@Override
	public void onStart() {
	    	super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(rtc != null) rtc.startVideoCapturer();
		IntentFilter filter = new IntentFilter(
				Intent.ACTION_HEADSET_PLUG);
		registerReceiver(myReceiver, filter);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("callUserId", chat_id);
		outState.putString("callType", callType);
		outState.putString("callUserName", current_chat_name);
		outState.putString("callUserAvatar", current_chat_avatar);
	}

	@Override
	protected void onDestroy() {
		if (buttonsTimer != null && buttonsRunnable != null) {
			buttonsTimer.removeCallbacks(buttonsRunnable);
			buttonsTimer = null;
			buttonsRunnable = null;
		}
		if( rootEglBase != null) rootEglBase.release();
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    super.onDestroy();
	};
	
	@Override
	public void GardaFenAddedLocalStream(final MediaStream stream) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            		if (stream.videoTracks.size() > 0 && localRender != null) {
                		stream.videoTracks.get(0).addRenderer(new VideoRenderer(localRender));
                	}
                	// The preview becomes visible 2 seconds after the renderer is attached.
                	// leaveConference nulls localRender only after rtc.tearDown has removed this
                	// stream's video track, so leaving within those 2 seconds skips the renderer.
                	new Handler().postDelayed(new Runnable() {
						@Override
                    	public void run() {
							if (stream.videoTracks.size() > 0 && callType.equals(Configure.VIDEO)) {
								localRender.setVisibility(View.VISIBLE);
							}
						}
					}, 2000);
            }
		});
	}

	@Override
	public void GardaFenAddedRemoteStream(final MediaStream stream) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            		alert.closeAlert();
            		removeTimeoutTimer();
            		viewWait.setVisibility(View.GONE);
            		if(callType.equals(Configure.VIDEO)) {
            			Toast.makeText(getApplicationContext(), getString(R.string.double_tap_to_zoomin_zoomout), Toast.LENGTH_LONG).show();
            			viewInfo.removeAllViews();
            		}
            		if(stream.videoTracks.size() > 0) {
            			stream.videoTracks.get(0).addRenderer(new VideoRenderer(remoteRender));
            		}
            }
		});
	}

	@Override
	public void GardaFenRemovedConnection(String peerID) {
	    runOnUiThread(new Runnable() {
            @Override
            public void run() {
            		leaveConference();
            }
		});
	}

	@Override
	public void GardaFenDidRTCError(String error) {
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
            		leaveConference();
            }
		});
	}
	
	// Toggles the text chat panel. Opening it cancels the auto-hide, so the control bar stays up
	// while chatting. Closing it hides the keyboard and then calls showhideButtons; with the bar
	// still visible, as it is when its chat button is tapped, that call hides the bar.
	private void openTextChat() {
		if (buttonsTimer != null && buttonsRunnable != null) {
			buttonsTimer.removeCallbacks(buttonsRunnable);
			buttonsTimer = null;
			buttonsRunnable = null;
		}
		if(text_chat_layout.getVisibility() == View.VISIBLE) {
			if(getCurrentFocus() != null) {
				InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
			}
			btnTextChat.setImageResource(R.drawable.btn_text_off);
			text_chat_layout.setVisibility(View.INVISIBLE);
			showhideButtons();
		} else {
			btnTextChat.setImageResource(R.drawable.btn_text_on);
			text_chat_layout.setVisibility(View.VISIBLE);
		}
	}

	// Ends the call in a fixed order: it clears the busy flag, tears down rtc and detaches the
	// delegate, then hides, releases and nulls each renderer. After that it leaves the signaling
	// room and opens the main page with a refresh request. Because everything is nulled, a second
	// call skips the teardown steps.
	private void leaveConference() {
		Chat2Application.isChatBusy = false;
		if(rtc != null) {
			rtc.tearDown();
			rtc.removeDelegate();
		}
		if(localRender != null) {
			localRender.setVisibility(View.INVISIBLE);
			localRender.release();
			localRender = null;
		}
		if(remoteRender != null) {
			remoteRender.setVisibility(View.INVISIBLE);
			remoteRender.release();
			remoteRender = null;
		}
		rtc = null;
		Chat2Application.signaling.leaveRoom();
		CommonUtilities.disableWakeDevice();
		gotoPage("MainActivity", true, "{\"refresh\":\"1\"}");
	}
	
	// Routes audio by headset state. The state extra 1 means plugged, and it turns the
	// speakerphone off. 0, a missing extra (which gives -1) or any other value turns it on. Events
	// are ignored once rtc is null.
	private class MusicIntentReceiver extends BroadcastReceiver {
		 @Override
		 public void onReceive(Context ctx, Intent intent) {

		  if (intent.getAction().equals(
		    Intent.ACTION_HEADSET_PLUG)) {
			  if(rtc == null) return;
		      int state = intent.getIntExtra("state", -1);
		      // speaker on when headset is unplugged or state is unknown
		      switch (state) {
		      case 0:
		      	rtc.setSpeakerphoneOn(true);
		          break;
		      case 1:
		    	  	rtc.setSpeakerphoneOn(false);
		          break;
		      default:
		    	  	rtc.setSpeakerphoneOn(true);
		      }
		  }
		 }
	}
	
	// requestLayout makes the renderer re-measure with the new scaling. Voice calls do nothing
	// here because remoteRender is null.
	private void updateRemoteVideo() {
		if(remoteRender != null) {
			if(aspect_model == RendererCommon.ScalingType.SCALE_ASPECT_FILL) {
				aspect_model = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
			} else {
				aspect_model = RendererCommon.ScalingType.SCALE_ASPECT_FILL;
			}
			remoteRender.setScalingType(aspect_model);
			remoteRender.requestLayout();
		}
		
	}
	
	// Flips the local audio mute, using the state reported by rtc as the source of truth, and sets
	// the mic icon to match. Does nothing once rtc is null.
	private void setVoiceMute() {
		if(rtc != null) {
			if(rtc.localAudioMuted()) {
				btnMic.setImageResource(R.drawable.btn_mic_enabled);
				rtc.setLocalAudioMuted(false);
			} else {
				rtc.setLocalAudioMuted(true);
				btnMic.setImageResource(R.drawable.btn_mic_disabled);
			}
		}
	}
	
	// Same toggle for local video. It is only wired to the camera button in video calls.
	private void setVideoMute() {
		if(rtc != null) {
			if(rtc.localVideoMuted()) {
				btnCamera.setImageResource(R.drawable.btn_camera_enabled);
				rtc.setLocalVideoMuted(false);
			} else {
				rtc.setLocalVideoMuted(true);
				btnCamera.setImageResource(R.drawable.btn_camera_disabled);
			}
		}
	}
	
	private void switchCamera() {
		if(rtc != null) {
			rtc.switchCamera();
		}
	}
	
	// While the text chat is open, this only forces the bar visible; otherwise it toggles the bar.
	// Showing the bar replaces any earlier auto-hide with one that calls back here after 10
	// seconds. Because the bar is then visible, that callback hides it and clears the timer pair.
	private void showhideButtons() {
		if(text_chat_layout.getVisibility() == View.VISIBLE) {
			viewButtons.setVisibility(View.VISIBLE);
		} else {
			// Moves the bar to the top of its parent's child order so it draws over its siblings.
			viewButtons.bringToFront();
			if(viewButtons.getVisibility() == View.VISIBLE) {
				if (buttonsTimer != null && buttonsRunnable != null) {
					buttonsTimer.removeCallbacks(buttonsRunnable);
					buttonsTimer = null;
					buttonsRunnable = null;
				}
				viewButtons.setVisibility(View.INVISIBLE);
			} else {
				viewButtons.setVisibility(View.VISIBLE);
				if (buttonsTimer != null && buttonsRunnable != null) {
					buttonsTimer.removeCallbacks(buttonsRunnable);
					buttonsTimer = null;
					buttonsRunnable = null;
				}
				// auto-hide the buttons after 10 seconds
				buttonsTimer = new Handler();
				buttonsRunnable = new Runnable() {

					@Override
					public void run() {
						showhideButtons();
					}
				};
				buttonsTimer.postDelayed(buttonsRunnable, 10 * 1000);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rtnValue = false;
		switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        		alert.showConfirmDialog(myContext, getString(R.string.exit_a_conversation), getString(R.string.are_you_sure_you_want_to_exit_a_conversation), new Callable<Void>() {
					@Override
					public Void call() {
						leaveConference();
						return null;
					}
				});        		
	            rtnValue = true;
	            break;
	        default:
	        		rtnValue = super.onKeyDown(keyCode, event);
	            break;
		}
		return rtnValue;
	}
}
