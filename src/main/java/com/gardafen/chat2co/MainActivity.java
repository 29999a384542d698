/*
 * Runs the app's main screen, which shows either a login carousel or the chat view depending on
 * CommonUtilities.isLogin(), and wires the action bar, sliding menu and popup menus around them.
 * On start, connection work goes through ConnectTask to connectToSocket, which draws the cached
 * room list, fetches the live one when signaling is already connected, and calls
 * establishSignaling; GardaFenDidConnected also fetches the list through getRoomClients. Room
 * lists reach renderRooms, which picks the chat to open and hands it to openChatBox and then
 * showMessages. onResume and onNewIntent turn intent extras and link data into the same steps:
 * refreshing, opening a chat, or joining a call room through joinRoom. State is shared through the
 * static fields of Chat2Application (signaling, call details, isChatBusy), the current_chat_*
 * fields and the saved CURRENT_CHAT_ID preference.
 */
package com.gardafen.chat2co;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;
import com.shehabic.droppy.DroppyClickCallbackInterface;
import com.shehabic.droppy.DroppyMenuItem;
import com.shehabic.droppy.DroppyMenuPopup;
import com.sytalix.circularviewpager.library.BaseCircularViewPagerAdapter;
import com.sytalix.circularviewpager.library.CircularViewPagerHandler;
import com.viewpagerindicator.CirclePageIndicator;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields such as mFrag, chatAdapter, isTablet, my_id, layoutWidth and the current_chat_* values
 * are used here but not declared in this class, so they come from CommonActivity; most methods
 * assume mFrag is set by the time they run.
 */
public class MainActivity extends CommonActivity {
    @Override
    @SuppressLint("InflateParams")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_chat);

        mainLayout = (RelativeLayout)findViewById(R.id.RootViewMain);
        viewLogin = (LinearLayout)findViewById(R.id.viewLogin);
        viewMain = (RelativeLayout)findViewById(R.id.viewMain);

        // Each of these four drawable ids becomes one page of the login carousel, built as a
        // UserLoginFragment in getFragmentForItem.
        ArrayList<Integer> arSlide = new ArrayList<>();
        arSlide.add(R.drawable.slider1);
        arSlide.add(R.drawable.slider2);
        arSlide.add(R.drawable.slider3);
        arSlide.add(R.drawable.slider4);

        TextView txtVersion = (TextView)findViewById(R.id.txtVersion);
        // If the package lookup fails, the label stays empty; otherwise it reads "Ver " plus
        // versionName, so a versionName of 2.1 gives "Ver 2.1".
        String version = "";
        try {
            version = "Ver " + this.getPackageManager().getPackageInfo(this.getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        txtVersion.setText(version);
        ViewPager viewPagerLogin = (ViewPager) findViewById(R.id.viewPagerLogin);
        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        mSlideAdapter = new LoginMemeCircularViewPagerAdapter(getSupportFragmentManager(), arSlide);
        viewPagerLogin.setAdapter(mSlideAdapter);

        // The indicator is bound to the pager before it is styled; its radius and stroke width are
        // passed through CommonUtilities.toDip.
        indicator.setViewPager(viewPagerLogin);
        indicator.setRadius(CommonUtilities.toDip(5, myContext));
        indicator.setPageColor(Color.WHITE);
        indicator.setFillColor(ContextCompat.getColor(myContext, R.color.red));
        indicator.setStrokeWidth(CommonUtilities.toDip(1, myContext));
        indicator.setStrokeColor(0xff666666);

        // The handler wraps the same pager it listens to, and it is registered as that pager's
        // page-change listener.
        CircularViewPagerHandler circularViewPagerHandlerLogin = new CircularViewPagerHandler(viewPagerLogin);
        viewPagerLogin.addOnPageChangeListener(circularViewPagerHandlerLogin);

        Button btn_login = (Button)findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login and register buttons open the same activity and differ only in the
                // action value inside the JSON string passed to gotoPage.
                gotoPage("UserLoginActivity", false, "{\"action\":\"login\"}");
            }
        });
        Button btn_register = (Button)findViewById(R.id.btn_register);
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPage("UserLoginActivity", false, "{\"action\":\"register\"}");
            }
        });

        // Without an action bar, none of the header views or popups are created, so the action bar
        // fields stay null. updateMyActionBar and openChatBox check the title views for null
        // before using them.
        if (getSupportActionBar() != null) {
            // The view is inflated with a null root, which is why the method carries the
            // InflateParams suppression.
            View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar, null);

            actionbarMyTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_mytitle);
            actionbarMySubtitle = (TextView) viewActionBar.findViewById(R.id.actionbar_mysubtitle);
            actionbarMyAvatar = (ImageView) viewActionBar.findViewById(R.id.avatar);

            actionbarClientTitle = (TextView) viewActionBar.findViewById(R.id.actionbar_clienttitle);
            actionbarClientSubtitle = (TextView) viewActionBar.findViewById(R.id.actionbar_clientsubtitle);

            getSupportActionBar().setCustomView(viewActionBar);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            headerLeft = (RelativeLayout) findViewById(R.id.header_left);
            headerLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // myMenu is built further down in this method; the null check covers a click
                    // that arrives before it exists.
                    if (myMenu != null) {
                        showMyMenu();
                    }
                }
            });

            headerRight = (RelativeLayout) findViewById(R.id.header_right);
            ImageView imgMyMenu = (ImageView) findViewById(R.id.img_my_menu);
            // On phones the popup keeps its anchor's x position; on tablets it is shifted left by
            // toDip(207). In both cases the y offset is actionbarHeight plus toDip(10).
            int offsetX = 0;
            if (isTablet) {
                offsetX = -CommonUtilities.toDip(207, myContext);
            }

            DroppyMenuPopup.Builder myMenuBuilder = new DroppyMenuPopup.Builder(this, imgMyMenu);
            myMenu = myMenuBuilder.fromMenu(R.menu.my_menu)
                    .setXOffset(offsetX).setYOffset(actionbarHeight + CommonUtilities.toDip(10, myContext))
                    .triggerOnAnchorClick(false)
                    .setOnClick(new DroppyClickCallbackInterface() {
                        @Override
                        public void call(View v, int id) {
                            // Menu resource ids are mapped to actions; any other id is ignored.
                            switch (id) {
                                case R.id.item_creategroup:
                                    openCreateGroup();
                                    break;
                                case R.id.item_joingroup:
                                    openJoinGroup();
                                    break;
                                case R.id.item_files:
                                    openFiles();
                                    break;
                                case R.id.item_settings:
                                    openSettings();
                                    break;
                                case R.id.item_logout:
                                    doLogoutWithConfirm();
                                    break;
                            }
                        }
                    })
                    .build();

            // clientMenu is built only in openChatBox, so until a chat has been opened this button
            // does nothing.
            btnClientMenu = (ImageButton) findViewById(R.id.btn_client_menu);
            btnClientMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clientMenu != null) {
                        showClientMenu();
                    }
                }
            });

            // These controls exist only on phones, where the sliding menu can be opened and
            // closed. On tablets the menu is shown programmatically, in onStart and onResume.
            if (!isTablet) {
                ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showMenu();
                    }
                });

                // Opening the menu swaps the visible header half to headerLeft. Both popups are
                // dismissed so that neither stays open while the header under it is hidden.
                getSlidingMenu().setOnOpenListener(new SlidingMenu.OnOpenListener() {
                    @Override
                    public void onOpen() {
                        headerRight.setVisibility(View.INVISIBLE);
                        headerLeft.setVisibility(View.VISIBLE);

                        if (clientMenu != null) {
                            dismissMenu(clientMenu);
                        }
                        if (myMenu != null) {
                            dismissMenu(myMenu);
                        }
                    }
                });
                // Closing the menu is the mirror case: headerRight is shown again and both popups
                // are dismissed.
                getSlidingMenu().setOnCloseListener(new SlidingMenu.OnCloseListener() {
                    @Override
                    public void onClose() {
                        headerLeft.setVisibility(View.INVISIBLE);
                        headerRight.setVisibility(View.VISIBLE);

                        if (clientMenu != null) {
                            dismissMenu(clientMenu);
                        }
                        if (myMenu != null) {
                            dismissMenu(myMenu);
                        }
                    }
                });
            }
        }

        // The download and upload maps start empty on every create.
        chat_download_files = new HashMap<>();
        chat_upload_files = new HashMap<>();

        // Stable ids are switched on before the adapter is attached to messagesContainer further
        // down.
        chatAdapter = new ChatAdapter(this, new ArrayList<>());
        chatAdapter.setHasStableIds(true);
        chatUploadAdapter = new ChatUploadAdapter(this, new ArrayList<>());
        // Called before the two setAdapter calls, which use messagesContainer and
        // uploadsContainer.
        initTextChatControls();

        messagesContainer.setAdapter(chatAdapter);
        uploadsContainer.setAdapter(chatUploadAdapter);

        // The initial screen depends only on the stored login state; no connection is started
        // here, that happens in onStart.
        if (!CommonUtilities.isLogin()) {
            showLogin();
        } else {
            showMain();
        }

        // Runs after showLogin or showMain, because it sizes whichever of the two views is now
        // visible.
        changeMessageLayoutSize();

        // The registration service starts only when Play Services reports SUCCESS. Otherwise
        // checkPlayServices may show a resolution dialog, and nothing else starts.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        if (requestAllPermissions()) {
        }
    }

    /**
     * Nothing happens while the screen is off. Otherwise the action bar is refreshed, all
     * notifications are cleared, a logged-in user is connected, a logged-out user gets the login
     * view, and the version check runs in either case.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (CommonUtilities.isScreenOn(myContext)) {
            updateMyActionBar();

            NotificationManager notifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notifManager.cancelAll();

            if (CommonUtilities.isLogin()) {
                if (isTablet) {
                    // On tablets, the menu is opened and the please-wait text is shown 500 ms
                    // later, before connecting. Phones connect at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!getSlidingMenu().isMenuShowing()) {
                                getSlidingMenu().showMenu(false);
                            }
                            txtPleaseWaitTC.setVisibility(View.VISIBLE);
                            // ConnectTask runs connectToSocket off the UI thread. renderRooms
                            // moves its view work onto the UI thread with runOnUiThread, so it can
                            // be reached from there.
                            new ConnectTask().execute();
                        }
                    }, 500);
                } else {
                    new ConnectTask().execute();
                }
            } else {
                showLogin();
            }

            checkLastVersion();
        }
    }

    /**
     * Three intent sources are handled, in this order: a "refresh" extra equal to "1",
     * notification extras for a message or a call, and link data. The link data is read only when
     * no notification extras were present.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (CommonUtilities.isScreenOn(myContext)) {
            Boolean isBundleExist = false;
            Bundle bundle = getIntent().getExtras();

            // The refresh path works only for a logged-in user. It recomputes my_id from the
            // stored UID, shows the main view and connects. Unlike onStart, it calls
            // connectToSocket directly on the UI thread.
            if (bundle != null && bundle.getString("refresh", "").equals("1")) {
                if (!CommonUtilities.isLogin()) {
                    showLogin();
                    return;
                }
                scrollToBottom = false;
                my_id = CommonUtilities.generateParticipantId(CommonUtilities.getString(Configure.UID, myContext));

                showMain();

                if (isTablet) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!getSlidingMenu().isMenuShowing()) {
                                getSlidingMenu().showMenu(false);
                            }
                            txtPleaseWaitTC.setVisibility(View.VISIBLE);
                            connectToSocket();
                        }
                    }, 500);
                } else {
                    connectToSocket();
                }

                changeMessageLayoutSize();

                // The extra is removed so that a later resume of the same intent does not refresh
                // again.
                getIntent().removeExtra("refresh");
            }
            if (bundle != null && (bundle.getString("notify_text_from_id") != null || bundle.getString("notify_call_room") != null)) {
                isBundleExist = true;

                // A message notification opens its chat only when signaling is already connected.
                // It then saves the sender as the current chat and clears notify_text_from_id;
                // otherwise the id is left in that field.
                if (bundle.getString("notify_text_from_id") != null) {
                    notify_text_from_id = bundle.getString("notify_text_from_id");

                    if (Chat2Application.signaling != null && Chat2Application.signaling.isConnected()) {
                        CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, notify_text_from_id, myContext);

                        showMessages(notify_text_from_id);
                        notify_text_from_id = "";
                    }
                } else if (bundle.getString("notify_call_room") != null) {
                    // A call notification copies the caller's name, type and id into
                    // Chat2Application, clears current_chat_sess and joins the given room.
                    // joinRoom also covers the cases where signaling is not yet connected or does
                    // not exist.
                    showAdProgress(false, getString(R.string.waiting_to_connect));

                    Chat2Application.callUserName = bundle.getString("notify_call_username");
                    Chat2Application.callType = bundle.getString("notify_call_type");
                    Chat2Application.callUserId = bundle.getString("notify_call_userid");
                    current_chat_sess = "";

                    String ext_room = bundle.getString("notify_call_room");
                    joinRoom(ext_room);
                }

                // getIntent() keeps returning this same intent, so the notification extras are
                // removed to keep a later onResume from handling them again.
                getIntent().removeExtra("notify_text_from_id");
                getIntent().removeExtra("notify_call_userid");
                getIntent().removeExtra("notify_call_username");
                getIntent().removeExtra("notify_call_type");
                getIntent().removeExtra("notify_call_room");
            }
            if (!isBundleExist) {
                // Link parameters are q1 for the room, q2 for the chat id, q3 for the intended
                // user and q4 for the call type. A parameter is read only if its name appears in
                // the raw query string.
                Uri target = getIntent().getData();
                String ext_room = "";
                String ext_chat_id = "";
                String ext_my_id = "";
                String ext_call_type = "";
                if (target != null && target.getQuery() != null) {
                    if (target.getQuery().contains("q1")) {
                        ext_room = target.getQueryParameter("q1");
                    }
                    if (target.getQuery().contains("q2")) {
                        ext_chat_id = target.getQueryParameter("q2");
                    }
                    if (target.getQuery().contains("q3")) {
                        ext_my_id = target.getQueryParameter("q3");
                    }
                    if (target.getQuery().contains("q4")) {
                        ext_call_type = target.getQueryParameter("q4");
                    }
                }
                // All four values must be non-empty, and q3 must equal my_id. For example,
                // ?q1=r&q2=c&q3=<my_id>&q4=audio joins room r as a voice call from c; any q4 other
                // than "audio" is treated as video.
                if (!ext_room.equals("") && !ext_chat_id.equals("") && !ext_my_id.equals("") && !ext_call_type.equals("")) {
                    if (ext_my_id.equals(my_id)) {
                        Chat2Application.callUserName = "";
                        Chat2Application.callType = ext_call_type.equals("audio") ? Configure.VOICE : Configure.VIDEO;
                        Chat2Application.callUserId = ext_chat_id;
                        current_chat_sess = "";

                        joinRoom(ext_room);
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new intent the one that getIntent() returns, including in the
        // onResume that follows onNewIntent.
        setIntent(intent);

        if (CommonUtilities.isLogin()) {
            Bundle bundle = intent.getExtras();
            // current_chat_sess is cleared whenever a logged-in user receives a new intent, even
            // one without chat extras.
            current_chat_sess = "";

            // chat_members, chat_ip, chat_code and is_blocked are optional and fall back to "",
            // "", "" and "0"; the four checked extras are required.
            if (bundle != null && bundle.getString("chat_id") != null
                    && bundle.getString("chat_name") != null
                    && bundle.getString("chat_avatar") != null
                    && bundle.getString("is_group") != null) {
                current_chat_name = bundle.getString("chat_name");
                current_chat_avatar = bundle.getString("chat_avatar");
                current_chat_members = bundle.getString("chat_members", "");
                // An empty avatar falls back to the default avatar link.
                if (TextUtils.isEmpty(current_chat_avatar)) {
                    current_chat_avatar = Configure.DEFAULT_AVATAR_LINK;
                }
                chat_code = bundle.getString("chat_code", "");
                current_chat_is_blocked = bundle.getString("is_blocked", "0");
                // Only the string "1" marks a group; any other value makes it a one-to-one chat.
                current_chat_is_group = bundle.getString("is_group", "0").equals("1");

                // A missing chat_ip becomes an empty string, which hides the action bar subtitle
                // in openChatBox.
                openChatBox(bundle.getString("chat_id", ""), bundle.getString("chat_ip", ""));

                // Every chat extra is removed, including chat_userid, which this method does not
                // read.
                getIntent().removeExtra("chat_id");
                getIntent().removeExtra("chat_avatar");
                getIntent().removeExtra("chat_ip");
                getIntent().removeExtra("chat_name");
                getIntent().removeExtra("chat_members");
                getIntent().removeExtra("chat_userid");
                getIntent().removeExtra("is_blocked");
                getIntent().removeExtra("is_group");
                getIntent().removeExtra("chat_code");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On phones, leaving the screen closes the sliding menu at once, without animation.
        if (!isTablet && getSlidingMenu().isMenuShowing()) { getSlidingMenu().showContent(false); }
    }

    @Override
    protected void onDestroy() {
        // Both sound ids are unloaded before the pool is released, and then reset to 0.
        if (Chat2Application.soundPool != null) {
            Chat2Application.soundPool.unload(Chat2Application.kSoundRing);
            Chat2Application.soundPool.unload(Chat2Application.kSoundBeep);
            Chat2Application.soundPool.release();

            Chat2Application.kSoundRing = 0;
            Chat2Application.kSoundBeep = 0;
        }
        // The static flags are reset even when no pool existed.
        Chat2Application.soundPool = null;
        Chat2Application.appIsRunning = false;

        CommonUtilities.disableWakeDevice();
        // Signaling is disconnected and its delegate removed, then the field is set to null. Every
        // guard in this class that tests signaling for null then sees no connection. All of this
        // happens before super.onDestroy.
        if (Chat2Application.signaling != null) {
            Chat2Application.signaling.disconnectSocket();
            Chat2Application.signaling.removeDelegate();
            Chat2Application.signaling = null;
        }

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Both popups are dismissed, since their anchors move when the configuration changes.
        if (myMenu != null) {
            dismissMenu(myMenu);
        }
        if (clientMenu != null) {
            dismissMenu(clientMenu);
        }

        if (CommonUtilities.isLogin()) {
            // The sliding menu width is set again: toDip(slidingMenuWidth) on tablets, the full
            // layoutWidth on phones.
            getSlidingMenu().setBehindWidth(isTablet ? CommonUtilities.toDip(slidingMenuWidth, myContext) : layoutWidth);
        }
        // Because the carousel adapter returns POSITION_NONE, this makes the ViewPager rebuild
        // every page for the new configuration.
        mSlideAdapter.notifyDataSetChanged();
        changeMessageLayoutSize();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    // ********************************************************************
    // **** Chat application
    // ********************************************************************
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * This is the share code of the current group. It is set by onNewIntent and by group rows in
     * renderRooms, and read by shareGroupCode.
     */
    private String chat_code;

    /**
     * An empty chat_id does nothing. Otherwise the method sets the header title and subtitle,
     * rebuilds clientMenu for this chat, brings the chat content into view on phones, and finally
     * calls showMessages.
     */
    private void openChatBox(String chat_id, String chat_ip) {
        if (chat_id.length() != 0) {
            if (actionbarClientTitle != null && actionbarClientSubtitle != null) {
                actionbarClientTitle.setText(current_chat_name);
                if (chat_ip.length() > 0) {
                    actionbarClientSubtitle.setVisibility(View.VISIBLE);
                    actionbarClientSubtitle.setText(chat_ip);
                } else {
                    actionbarClientSubtitle.setVisibility(View.GONE);
                }
            }

            // The block item's label flips to the unblock text when current_chat_is_blocked is
            // "1".
            String block = getString(R.string.block_user);
            if (current_chat_is_blocked.equals("1")) {
                block = getString(R.string.unblock_user);
            }

            // The user is the group owner only when the group info has a group_userid equal to
            // my_id. If reading the info throws a JSONException, the user is not treated as owner.
            boolean isGroupOwner = false;
            try {
                JSONObject groupInfo = mFrag.getGroupInfo(chat_id);
                if (groupInfo.has("group_userid") && groupInfo.getString("group_userid").equals(my_id)) {
                    isGroupOwner = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            DroppyMenuPopup.Builder clientMenuBuilder = new DroppyMenuPopup.Builder(this, btnClientMenu);
            clientMenuBuilder.setXOffset(0).setYOffset(actionbarHeight + CommonUtilities.toDip(10, myContext));

            // This header item is not clickable, so it is not one of the entries the switch below
            // handles.
            DroppyMenuItem menuItem = new DroppyMenuItem(getString(R.string.you_are_chatting_with, current_chat_name));
            menuItem.setClickable(false);
            clientMenuBuilder.addMenuItem(menuItem).addSeparator();

            // The click handler matches ids 0 to 4, so the order in which items are added must
            // stay in step with its cases. For a one-to-one chat the order is video, voice, block
            // or unblock, reload, delete.
            if (!current_chat_is_group) {
                DroppyMenuItem menuItem1 = new DroppyMenuItem(getString(R.string.video_chat));
                menuItem1.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_camera));
                clientMenuBuilder.addMenuItem(menuItem1).addSeparator();

                DroppyMenuItem menuItem2 = new DroppyMenuItem(getString(R.string.voice_chat));
                menuItem2.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_phone));
                clientMenuBuilder.addMenuItem(menuItem2).addSeparator();

                DroppyMenuItem menuItem3 = new DroppyMenuItem(block);
                menuItem3.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_block));
                clientMenuBuilder.addMenuItem(menuItem3).addSeparator();

                DroppyMenuItem menuItem4 = new DroppyMenuItem(getString(R.string.reload));
                menuItem4.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_reload));
                clientMenuBuilder.addMenuItem(menuItem4).addSeparator();

                DroppyMenuItem menuItem5 = new DroppyMenuItem(getString(R.string.delete_conversation));
                menuItem5.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_delete));
                clientMenuBuilder.addMenuItem(menuItem5);
            } else {
                // For a group the order is share code, members, reload, exit. An owner gets exit
                // in position 3 and edit in position 4; anyone else gets exit as the last item in
                // position 3.
                DroppyMenuItem menuItem1 = new DroppyMenuItem(getString(R.string.share_group_code));
                menuItem1.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_share));
                clientMenuBuilder.addMenuItem(menuItem1).addSeparator();

                DroppyMenuItem menuItem2 = new DroppyMenuItem(getString(R.string.members_of_group));
                menuItem2.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_group));
                clientMenuBuilder.addMenuItem(menuItem2).addSeparator();

                DroppyMenuItem menuItem3 = new DroppyMenuItem(getString(R.string.reload));
                menuItem3.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_reload));
                clientMenuBuilder.addMenuItem(menuItem3).addSeparator();

                DroppyMenuItem menuItem4 = new DroppyMenuItem(getString(R.string.exit_group));
                menuItem4.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_exitgroup));
                // menuItem4 is reused. For an owner, the exit item is added here and the variable
                // is then replaced by the edit item, which the addMenuItem call after this block
                // appends.
                if (isGroupOwner) {
                    clientMenuBuilder.addMenuItem(menuItem4).addSeparator();

                    menuItem4 = new DroppyMenuItem(getString(R.string.edit_group));
                    menuItem4.setIcon(ContextCompat.getDrawable(myContext, R.drawable.menu_editgroup));
                }
                clientMenuBuilder.addMenuItem(menuItem4);
            }

            clientMenu = clientMenuBuilder.triggerOnAnchorClick(false)
                .setOnClick(new DroppyClickCallbackInterface() {
                    @Override
                    public void call(View v, int id) {
                        // Each case picks its action from current_chat_is_group, the same flag
                        // that chose the item list above, so a position means a different action
                        // in each kind of chat.
                        switch (id) {
                            case 0:
                                if (!current_chat_is_group) callClient(GardaFenSignaling.GardaFenCallType.GardaFenCallTypeVIDEO);
                                else shareGroupCode();
                                break;
                            case 1:
                                if (!current_chat_is_group) callClient(GardaFenSignaling.GardaFenCallType.GardaFenCallTypeAUDIO);
                                else openMembersOfGroup();
                                break;
                            case 2:
                                if (!current_chat_is_group) blockUser();
                                else reloadMessages();
                                break;
                            case 3:
                                if (!current_chat_is_group) reloadMessages();
                                else exitGroup();
                                break;
                            case 4:
                                if (!current_chat_is_group) deleteConversation();
                                else editGroup();
                                break;
                        }
                    }
                })
                .build();

            // On phones the content slides into view, with animation, so the chosen chat is
            // visible.
            if (!isTablet) { getSlidingMenu().showContent(true); }

            showMessages(chat_id);
        }
    }

    /**
     * Does nothing when rows or mFrag is null. The rest runs on the UI thread: it clears the room
     * list, rebuilds it from rows and, when isOpenChat is set, chooses a chat to open.
     * isRetrievedData is reset for live data, and also for any data while signaling is
     * disconnected.
     */
    public void renderRooms(final JSONArray rows, final boolean isOpenChat, final boolean isCache) {
        if (rows != null && mFrag != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mFrag != null) {
                        mFrag.clientAdapter.clear();
                        if (!isCache) mFrag.isRetrievedData = false;
                        if (Chat2Application.signaling != null && !Chat2Application.signaling.isConnected()) {
                            mFrag.isRetrievedData = false;
                        }
                    }

                    String chat_id = "";
                    String chat_name = "";
                    String chat_members = "";
                    String chat_ip = "";
                    String chat_avatar = "";
                    String is_blocked = "";
                    String is_group = "";
                    boolean isExist = false;
                    // The chat to open is matched against the saved CURRENT_CHAT_ID preference,
                    // read once before the loop.
                    String saved_chat_id = CommonUtilities.getString(Configure.CURRENT_CHAT_ID, myContext);

                    ArrayList<MenuListAdapter.MenuItemClient> menuItems = new ArrayList<>();
                    for (int i = 0; i < rows.length(); i++) {
                        try {
                            // Each element is re-parsed as a JSONObject. A row that fails to parse
                            // or lacks a key is skipped by the catch, and no list item is added
                            // for it.
                            JSONObject row = new JSONObject(rows.getString(i));

                            String avatar = row.getString("user_avatar");
                            if (TextUtils.isEmpty(avatar)) {
                                avatar = Configure.DEFAULT_AVATAR_LINK;
                            }
                            String group_avatar = row.getString("group_avatar");
                            if (TextUtils.isEmpty(group_avatar)) {
                                group_avatar = Configure.DEFAULT_GROUP_AVATAR_LINK;
                            }
                            menuItems.add(new MenuListAdapter.MenuItemClient(row.getString("room_id"), row.getString("user_id"), row.getString("user_name"), avatar, row.getString("user_ip"), row.getString("last_msg"), row.getString("last_msg_date"), row.getString("is_blocked"), row.getString("is_group"), row.getString("user_room"), row.getString("group_name"), group_avatar, row.getString("group_code")));
                            if (isOpenChat) {
                                // With nothing saved, the first row that parses becomes the saved
                                // chat: its room_id if it is a group, its user_id otherwise.
                                if (saved_chat_id.length() == 0) {
                                    saved_chat_id = row.getString("is_group").equals("1") ? row.getString("room_id") : row.getString("user_id");
                                    CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, saved_chat_id, myContext);
                                }

                                // Groups are matched by room_id and one-to-one rows by user_id.
                                // The loop does not stop at a match, so the last matching row
                                // wins. If the saved id is 42 and both a group with room_id 42 and
                                // a user with user_id 42 are listed, the later of the two is
                                // opened.
                                if ((row.getString("is_group").equals("1") && row.getString("room_id").equals(saved_chat_id)) || (row.getString("is_group").equals("0") && row.getString("user_id").equals(saved_chat_id))) {
                                    if (row.getString("is_group").equals("1")) {
                                        chat_id = row.getString("room_id");
                                        chat_name = row.getString("group_name");
                                        chat_members = row.getString("user_room");
                                        // chat_code is set only by a group row (this match or
                                        // the first-row fallback below); a one-to-one chat
                                        // leaves the previous value in place.
                                        if (row.has("group_code") && row.getString("group_code") != null) {
                                            chat_code = row.getString("group_code");
                                        }

                                        chat_ip = "";
                                        chat_avatar = group_avatar;
                                    } else {
                                        chat_id = row.getString("user_id");
                                        chat_name = row.getString("user_name");
                                        chat_members = "";

                                        chat_ip = row.getString("user_ip");
                                        chat_avatar = avatar;
                                    }

                                    is_blocked = row.getString("is_blocked");
                                    is_group = row.getString("is_group");
                                    isExist = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // The parsed items are handed to the fragment in one call before it is
                    // notified below.
                    mFrag.updateAll(menuItems);

                    // When the saved id matches no row, for example after a conversation was
                    // removed, the first row is opened instead and its id becomes the saved chat.
                    if (isOpenChat && !isExist && rows.length() > 0) {
                        try {
                            JSONObject row = new JSONObject(rows.getString(0));

                            String avatar = row.getString("user_avatar");
                            if (TextUtils.isEmpty(avatar)) {
                                avatar = Configure.DEFAULT_AVATAR_LINK;
                            }
                            String group_avatar = row.getString("group_avatar");
                            if (TextUtils.isEmpty(group_avatar)) {
                                group_avatar = Configure.DEFAULT_GROUP_AVATAR_LINK;
                            }

                            is_group = row.getString("is_group");
                            if (is_group.equals("1")) {
                                chat_id = row.getString("room_id");
                                chat_name = row.getString("group_name");
                                chat_members = row.getString("user_room");
                                if (row.has("group_code") && row.getString("group_code") != null) {
                                    chat_code = row.getString("group_code");
                                }

                                chat_ip = "";
                                chat_avatar = group_avatar;
                            } else {
                                chat_id = row.getString("user_id");
                                chat_name = row.getString("user_name");
                                chat_members = "";

                                chat_ip = row.getString("user_ip");
                                chat_avatar = avatar;
                            }
                            is_blocked = row.getString("is_blocked");
                            CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, chat_id, myContext);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    mFrag.clientAdapter.notifyDataSetChanged();

                    // A chat opens only when both its id and its name are non-empty, so a matching
                    // row with an empty name opens nothing.
                    if (isOpenChat && chat_id.length() > 0 && chat_name.length() > 0) {
                        current_chat_name = chat_name;
                        current_chat_avatar = chat_avatar;
                        current_chat_members = chat_members;
                        if (TextUtils.isEmpty(current_chat_avatar)) {
                            current_chat_avatar = Configure.DEFAULT_AVATAR_LINK;
                        }
                        current_chat_is_blocked = is_blocked;
                        current_chat_is_group = is_group.equals("1");

                        openChatBox(chat_id, chat_ip);
                    }
                }
            });
        }
    }
    /**
     * Requests the live room list only when there is internet, the user is logged in, the
     * fragment's adapter exists and signaling is connected. The room name is built from the stored
     * UID.
     */
    public void getRoomClients(final boolean isOpenChat) {
        if (cd.isConnectingToInternet() && CommonUtilities.isLogin() && mFrag.clientAdapter != null && Chat2Application.signaling != null && Chat2Application.signaling.isConnected()) {
            Chat2Application.signaling.getRoomClients(CommonUtilities.generateRoomName(CommonUtilities.getString(Configure.UID, Chat2Application.getInstance())), 50, 0, new GardaFenSignaling.GetMessagesCallback() {
                @Override
                public void onMessagesRetrieved(JSONArray data) {
                    // A usable reply is a one-element array whose element is the array of rows.
                    // Any other shape, including "[null]", only hides the please-wait text.
                    if (data.length() == 1 && !data.toString().equals("[null]")) {
                        try {
                            JSONArray rows = data.getJSONArray(0);
                            renderRooms(rows, isOpenChat, false);

                            // The cache is written only for a non-empty list, so an empty reply
                            // leaves the previous cache in place for the next connectToSocket.
                            if (rows.length() > 0) {
                                CommonUtilities.saveRoomClientsCache(rows);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (txtPleaseWaitTC != null) txtPleaseWaitTC.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
    /**
     * Works like getRoomClients but without the internet check. Its rows are drawn into the same
     * room list and saved to the blocked-users cache.
     */
    public void getBlockedUsers(final boolean isOpenChat) {
        if (CommonUtilities.isLogin() && mFrag.clientAdapter != null && Chat2Application.signaling != null && Chat2Application.signaling.isConnected()) {
            Chat2Application.signaling.getBlockedUsers(CommonUtilities.generateRoomName(CommonUtilities.getString(Configure.UID, Chat2Application.getInstance())), 50, 0, new GardaFenSignaling.GetMessagesCallback() {
                @Override
                public void onMessagesRetrieved(JSONArray data) {
                    if (data.length() == 1 && !data.toString().equals("[null]")) {
                        try {
                            JSONArray rows = data.getJSONArray(0);
                            renderRooms(rows, isOpenChat, false);

                            if (rows.length() > 0) {
                                CommonUtilities.saveBlockedUsersCache(rows);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (txtPleaseWaitTC != null) txtPleaseWaitTC.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }
    /**
     * Returns true only for SUCCESS. A resolvable error also shows Google's dialog with request
     * code 9000, and the method still returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        boolean available;
        if (resultCode != ConnectionResult.SUCCESS) {
            available = false;
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
        } else {
            available = true;
        }
        return available;
    }

    /**
     * Shows the cached rooms first, then asks the server only if already connected; otherwise the
     * list is loaded in GardaFenDidConnected.
     */
    private void connectToSocket() {
        // The cached rows are drawn with isOpenChat and isCache both set. renderRooms does nothing
        // when the cache loads as null.
        if (CommonUtilities.isLogin()) {
            JSONArray rows = CommonUtilities.loadRoomClientsCache();
            renderRooms(rows, true, true);

            if (Chat2Application.signaling != null && Chat2Application.signaling.isConnected()) {
                getRoomClients(true);
            }

            establishSignaling();
        }
    }

    /**
     * Shows the waiting indicator, then joins the room at once when signaling is connected.
     * Otherwise it stores the room in notify_room and starts signaling. The success callback posts
     * an empty runnable.
     */
    private void joinRoom(String room) {
        if (Chat2Application.signaling != null) {
            showAdProgress(false, getString(R.string.waiting_to_connect));

            if (!Chat2Application.signaling.isConnected()) {
                notify_room = room;

                establishSignaling();
            } else {
                Chat2Application.signaling.joinRoom(room, new GardaFenSignaling.SuccessCallback() {
                    @Override
                    public void OnSuccess(boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });
            }
        } else {
            // Signaling is made by ConnectTask; GardaFenDidConnected joins the room once connected.
            notify_room = room;
        }
    }

    /**
     * Tablets only; on phones nothing is resized. The chat view gets layoutWidth minus
     * toDip(slidingMenuWidth), so if layoutWidth is 1200 and the menu converts to 400, the chat
     * view is 800 wide. The login view gets the full layoutWidth.
     */
    private void changeMessageLayoutSize() {
        if (isTablet && viewMain != null && viewMain.getVisibility() == View.VISIBLE) {
            mainLayout.getLayoutParams().width = layoutWidth - CommonUtilities.toDip(slidingMenuWidth, myContext);
            mainLayout.requestLayout();
            viewMain.getLayoutParams().width = mainLayout.getLayoutParams().width;
            viewMain.requestLayout();
        } else if (isTablet && viewLogin != null && viewLogin.getVisibility() == View.VISIBLE) {
            mainLayout.getLayoutParams().width = layoutWidth;
            mainLayout.requestLayout();
            viewLogin.getLayoutParams().width = mainLayout.getLayoutParams().width;
            viewLogin.requestLayout();
        }
    }

    private RelativeLayout mainLayout;
    private LinearLayout viewLogin;
    private RelativeLayout viewMain;
    private LoginMemeCircularViewPagerAdapter mSlideAdapter;

    /**
     * ADJUST_PAN keeps the login layout from resizing when the keyboard appears. The action bar is
     * hidden and the menu is put away: tablets show only content, phones cannot slide. Both lists
     * are then emptied.
     */
    private void showLogin() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (getSupportActionBar() != null) { getSupportActionBar().hide(); }
        if (isTablet) {
            getSlidingMenu().showContent(false);
        } else {
            getSlidingMenu().setSlidingEnabled(false);
        }

        // This dereferences mFrag, so it needs the fragment to exist whenever the login view is
        // shown.
        resetMainDataSetChanged();
        viewMain.setVisibility(View.GONE);
        viewLogin.setVisibility(View.VISIBLE);
    }

    /**
     * ADJUST_RESIZE lets the window shrink above the keyboard in the chat view. The action bar is
     * shown and refreshed, phones can slide again, and the menu width follows the same rule as
     * onConfigurationChanged.
     */
    private void showMain() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if (getSupportActionBar() != null) { getSupportActionBar().show(); }
        updateMyActionBar();
        if (!isTablet) {
            getSlidingMenu().setSlidingEnabled(true);
        }
        getSlidingMenu().setBehindWidth(isTablet ? CommonUtilities.toDip(slidingMenuWidth, myContext) : layoutWidth);

        viewLogin.setVisibility(View.GONE);
        viewMain.setVisibility(View.VISIBLE);
    }

    /**
     * The room list and the message list are each cleared and notified, and each is skipped when
     * its adapter is null.
     */
    private void resetMainDataSetChanged() {
        if (mFrag.clientAdapter != null) {
            mFrag.clientAdapter.clear();
            mFrag.clientAdapter.notifyDataSetChanged();
        }
        if (chatAdapter != null) {
            chatAdapter.clear();
            chatAdapter.notifyDataSetChanged();
        }
    }

    // ********************************************************************
    // **** Actionbar
    // ********************************************************************
    private RelativeLayout headerLeft, headerRight;
    /**
     * myMenu is built once in onCreate, while clientMenu is rebuilt for every chat in openChatBox.
     */
    private DroppyMenuPopup clientMenu, myMenu;
    private ImageButton btnClientMenu;
    private TextView actionbarMyTitle, actionbarMySubtitle;
    private ImageView actionbarMyAvatar;
    private TextView actionbarClientTitle, actionbarClientSubtitle;

    /**
     * Runs only for a logged-in user once the header views exist. The subtitle reads DOMAIN_NAME,
     * then "/", then the stored nicename. The avatar is loaded with Glide using the application
     * context and a circle crop.
     */
    public void updateMyActionBar() {
        if (CommonUtilities.isLogin() && actionbarMyTitle != null) {
            actionbarMyTitle.setText(CommonUtilities.getString(Configure.DISPLAY_NAME, myContext));

            String title = Configure.DOMAIN_NAME + "/" + CommonUtilities.getString(Configure.USER_NICENAME, myContext);
            actionbarMySubtitle.setText(title);

            Glide.with(getApplicationContext()).load(CommonUtilities.getImageUrl(CommonUtilities.getString(Configure.AVATAR, myContext), "thumbs")).apply(RequestOptions.circleCropTransform()).into(actionbarMyAvatar);
        }
    }

    private static void dismissMenu(DroppyMenuPopup menu) {
        // Droppy's dismiss throws on a popup that is no longer shown, so only a shown one is dismissed.
        if (menu != null && menu.getMenuView() != null && menu.getMenuView().isShown()) { menu.dismiss(false); }
    }

    /**
     * The two popups are kept mutually exclusive: showing one dismisses the other.
     */
    private void showMyMenu() {
        if (clientMenu != null) { dismissMenu(clientMenu); }
        if (myMenu != null) { myMenu.show(); }
    }

    private void showClientMenu() {
        if (myMenu != null) { dismissMenu(myMenu); }
        if (clientMenu != null) { clientMenu.show(); }
    }

    /**
     * Runs only when signaling is connected and no call is in progress. The call details are
     * copied into Chat2Application and isChatBusy is set. A failed reply clears isChatBusy on the
     * UI thread; a successful one leaves it set.
     */
    private void callClient(GardaFenSignaling.GardaFenCallType mtCallType) {
        if (Chat2Application.signaling != null && Chat2Application.signaling.isConnected() && !Chat2Application.isChatBusy) {
            String toId = current_chat_id;
            // The room is built from the caller's own UID, in the same way as the room name in
            // getRoomClients.
            String room = CommonUtilities.generateRoomName(CommonUtilities.getString(Configure.UID, myContext));
            Chat2Application.callUserAvatar = current_chat_avatar;
            Chat2Application.callUserId = current_chat_id;
            Chat2Application.callUserName = current_chat_name;
            Chat2Application.callType = mtCallType.equals(GardaFenSignaling.GardaFenCallType.GardaFenCallTypeVIDEO) ? Configure.VIDEO : Configure.VOICE;
            Chat2Application.isChatBusy = true;

            Chat2Application.signaling.callTo(toId, current_chat_name, my_id, CommonUtilities.getString(Configure.UID, myContext), CommonUtilities.getString(Configure.DISPLAY_NAME, myContext), CommonUtilities.getString(Configure.AVATAR, myContext), mtCallType, room, new GardaFenSignaling.SuccessCallback() {
                @Override
                public void OnSuccess(final boolean success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!success) {
                                Chat2Application.isChatBusy = false;
                            }
                        }
                    });
                }
            });

            // The remote call notification is sent right after callTo is issued, before its reply
            // arrives.
            String msg = getString(R.string.call_from, Chat2Application.callType, CommonUtilities.getString(Configure.DISPLAY_NAME, myContext));
            sendRemoteNotification("call", msg, room);
        }
    }

    /**
     * These four openers each call gotoPage with no JSON argument.
     */
    private void openSettings() {
        gotoPage("UserSettingsActivity", false, null);
    }
    private void openCreateGroup() {
        gotoPage("GroupCreateActivity", false, null);
    }
    private void openJoinGroup() {
        gotoPage("GroupJoinActivity", false, null);
    }
    private void openFiles() {
        gotoPage("FilesActivity", false, null);
    }

    /**
     * Runs only when signaling is connected and the user confirms. An unblock reply switches the
     * list to the chat users view; a block reply switches it to the blocked users view; either way
     * phones then open the sliding menu.
     */
    private void blockUser() {
        if (Chat2Application.signaling.isConnected()) {
            String block = getString(R.string.block);
            if (current_chat_is_blocked.equals("1")) {
                block = getString(R.string.unblock);
            }
            alert.showConfirmDialog(myContext, "", getString(R.string.are_you_sure_you_want_to_this_user, block), new Callable<Void>() {
                @Override
                public Void call() {
                    if (current_chat_is_blocked.equals("1")) {
                        Chat2Application.signaling.unblockUser(current_chat_id, new GardaFenSignaling.GetMessagesCallback() {
                            @Override
                            public void onMessagesRetrieved(JSONArray data) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFrag.openBlockedUsers();
                                        if (!isTablet) getSlidingMenu().showMenu(false);
                                    }
                                });
                            }
                        });
                    } else {
                        Chat2Application.signaling.blockUser(current_chat_id, new GardaFenSignaling.GetMessagesCallback() {
                            @Override
                            public void onMessagesRetrieved(JSONArray data) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mFrag.openChatUsers();
                                        if (!isTablet) getSlidingMenu().showMenu(false);
                                    }
                                });
                            }
                        });
                    }
                    return null;
                }
            });
        }
    }

    /**
     * After the user confirms, the server deletes the conversation. The reply reloads the chat and
     * clears the saved CURRENT_CHAT_ID, so the next render with isOpenChat set falls back to the
     * first room.
     */
    private void deleteConversation() {
        if (Chat2Application.signaling.isConnected()) {
            alert.showConfirmDialog(myContext, "", getString(R.string.are_you_sure_you_want_to_delete_this_conversation), new Callable<Void>() {
                @Override
                public Void call() {
                    Chat2Application.signaling.deleteConversation(current_chat_id, new GardaFenSignaling.GetMessagesCallback() {
                        @Override
                        public void onMessagesRetrieved(JSONArray data) {
                            // reloadMessages moves its own work onto the UI thread, so it can be
                            // called from this callback.
                            reloadMessages();
                            CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, "", myContext);
                        }
                    });
                    return null;
                }
            });
        }
    }

    /**
     * A null or empty code does nothing. Otherwise the text containing the code is offered to any
     * ACTION_SEND handler through a chooser.
     */
    private void shareGroupCode() {
        if (chat_code != null && chat_code.length() != 0) {
            String msg = getResources().getString(R.string.please_use_this_code, chat_code);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share_this_via)));
        }
    }

    private void reloadMessages() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The id is copied and current_chat_id is cleared before anything else. The room
                // list is then refreshed without opening a chat, and this chat's message cache is
                // deleted before showMessages loads it again.
                if (!TextUtils.isEmpty(current_chat_id)) {
                    String chat_id = current_chat_id;
                    current_chat_id = "";
                    getRoomClients(false);

                    CommonUtilities.deleteMessagesCache(chat_id);
                    showMessages(chat_id);
                }
            }
        });
    }

    private void openMembersOfGroup() {
        Intent intent = new Intent(myContext, GroupMembersActivity.class);
        intent.putExtra("current_chat_id", current_chat_id);
        // The members screen is started as a new task and receives the current chat id.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void exitGroup() {
        alert.showConfirmDialog(myContext, "", getString(R.string.are_you_sure_you_want_to_exit_from_this_group), new Callable<Void>() {
            @Override
            public Void call() {
                String nextAdminId = "", nextAdminName = "";
                // Only when the user is the first id in the comma-separated member list is a next
                // admin chosen: the first other non-empty id. For members "7,9,12" with my_id "7"
                // it is "9"; for "9,7" none is chosen. nextAdminName is always sent as an empty
                // string.
                if (current_chat_members.length() > 0 && current_chat_members.split(",")[0].equals(my_id)) {
                    String[] members = current_chat_members.split(",");
                    for (String user_id : members) {
                        if (!TextUtils.isEmpty(user_id) && !user_id.equals(my_id)) {
                            nextAdminId = user_id;
                            break;
                        }
                    }
                }

                Chat2Application.signaling.exitGroup(current_chat_id, CommonUtilities.getString(Configure.DISPLAY_NAME, myContext), nextAdminId, nextAdminName, new GardaFenSignaling.ChatGroupCallback() {
                    @Override
                    public void onChatGroup(Object data) {
                        // Only a reply equal to "success" refreshes the room list and opens a chat
                        // again.
                        if (data.equals("success")) {
                            getRoomClients(true);
                        }
                    }
                });
                return null;
            }
        });
    }

    /**
     * Like openMembersOfGroup, this passes the current chat id and starts the screen as a new
     * task.
     */
    private void editGroup() {
        Intent intent = new Intent(myContext, GroupEditActivity.class);
        intent.putExtra("current_chat_id", current_chat_id);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Sends the stored login and password with the version-check action. Failures are ignored.
     * Only a 200 reply with a non-empty body is parsed.
     */
    private void checkLastVersion() {
        ServerManager manager = new ServerManager();

        manager.setAction("mtapi_check_last_version");
        manager.setUsername(CommonUtilities.getString(Configure.USER_LOGIN, myContext));
        manager.setPassword(CommonUtilities.getString(Configure.PW, myContext));

        manager.serverRequest(null, new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                if (statusCode == 200) {
                    if (responseString.length() > 0) {
                        try {
                            JSONObject row = new JSONObject(responseString);
                            // Beyond android_version, the reply must also contain msg. Without it,
                            // getString throws into the outer catch before the update check runs.
                            if (row.has("android_version")) {
                                String package_name = getApplicationContext().getPackageName();
                                try {
                                    String curVersion = getPackageManager().getPackageInfo(package_name, 0).versionName;
                                    String newVersion = row.getString("android_version");

                                    if (row.has("talk_time")) {
                                        CommonUtilities.saveString(Configure.TALK_TIME, row.getString("talk_time"), myContext);
                                    }
                                    // An "invalid user" message resets the stored user info; the
                                    // version comparison still runs afterwards.
                                    if (row.getString("msg").equals("invalid user")) {
                                        CommonUtilities.resetUserInfo();
                                    }
                                    // app_update compares the installed and the published version.
                                    // If it returns true, the user is prompted and sent to the
                                    // store's details page for this package.
                                    if (app_update(curVersion, newVersion)) {
                                        alert.showAlertDialogWithCallback(myContext, "", getString(R.string.download_new_version_of_the_app), true, new Callable<Void>() {
                                            @Override
                                            public Void call() throws Exception {
                                                String package_name = getApplicationContext().getPackageName();
                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_name));
                                                startActivity(intent);
                                                return null;
                                            }
                                        });
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * Once the base class has handled the connection, the live room list is fetched and a chat is
     * opened from it.
     */
    @Override
    public void GardaFenDidConnected(String sessionId) {
        super.GardaFenDidConnected(sessionId);
        getRoomClients(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On phones, Back first closes an open sliding menu and consumes the key. Otherwise finish
        // is called and the key still reaches super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isTablet && getSlidingMenu().isMenuShowing()) {
                getSlidingMenu().toggle();
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Each slide is a drawable resource id, turned into a UserLoginFragment.
     */
    private class LoginMemeCircularViewPagerAdapter extends BaseCircularViewPagerAdapter<Integer> {
        LoginMemeCircularViewPagerAdapter(FragmentManager fragmentManager, ArrayList<Integer> slides) {
            super(fragmentManager, slides);
        }
        @Override
        protected Fragment getFragmentForItem(Integer resourceId) {
            return UserLoginFragment.newInstance(resourceId);
        }
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every page as changed, so
            // notifyDataSetChanged rebuilds all of them.
            return POSITION_NONE;
        }
    }
    /**
     * The Boolean parameters are not read. The only background work is connectToSocket, and there
     * is no onPostExecute.
     */
    private class ConnectTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Boolean... connect) {
            connectToSocket();
            return null;
        }
    }
}
