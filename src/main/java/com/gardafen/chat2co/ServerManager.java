/*
 * Collects request fields through setters and posts them as a form to Configure.SERVER_SIDE_URL,
 * with the action added to the URL query. serverRequest sends asynchronously through
 * AsyncHttpClient, adding existing image files and a lang value, and reports through the caller's
 * handler. serverRequestSync blocks and returns the body as a string. Both take their fields from
 * queryStringComponents, which skips empty values, and both encrypt every value with AESCrypt
 * except for a fixed list of names. A caller sets the action and the fields it needs, then calls
 * one of the request methods.
 */
package com.gardafen.chat2co;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;
import com.gardafen.chat2co.utils.AESCrypt;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URIBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Fields stay set after a request, so reusing an instance sends them again unless they are
 * overwritten.
 */
public class ServerManager {

    /**
     * Sent in the URL query rather than the body, and never encrypted.
     */
    private String action;
    private String uid;
    private String username;
    private String password;
    private String new_password;
    private String name;
    private String email;
    private String avatar;
    private String device_id;
    private String device_name;
    private String index;
    private String limit;
    private String keyword;
    private String status;
    /**
     * Up to four files, filled through setImageFile. Only serverRequest attaches them, and only if
     * the file exists at send time.
     */
    private File image;
    private File image2;
    private File image3;
    private File image4;
    private String user_login;
    private String user_nicename;
    private String display_name;
    private String website;
    private String about;
    private String os;
    private String regid;
    private String user_id;
    private String message;
    private String act;
    private String caller_type;
    private String room;
    private String from;
    private String from_name;
    private String from_avatar;
    private String time;
    private String emails;
    private String code;
    private String chat_members;

    /**
     * Returns null without sending when cd reports no connection, after showing a short toast;
     * callers check for null to undo their progress UI. A null cd skips the connectivity check
     * entirely.
     */
    public RequestHandle serverRequest(ConnectionDetector cd, TextHttpResponseHandler responseHandler) {

        RequestHandle reqHandle = null;

        if (cd != null && !cd.isConnectingToInternet()) {
            Context context = Chat2Application.getInstance();
            Toast.makeText(context, context.getResources().getString(R.string.please_connect_to_working_internet_connection), Toast.LENGTH_SHORT).show();
        } else {

            RequestParams reqParams = new RequestParams();
            LinkedList<BasicNameValuePair> components = queryStringComponents();

            try {

                AESCrypt aes = new AESCrypt();

                for (BasicNameValuePair tmpNameValue : components) {
                    // Values whose name is in this list are sent as they are, and all others are
                    // replaced by their AESCrypt ciphertext. Example: index "0" goes out as "0",
                    // while email goes out encrypted.
                    if (tmpNameValue.getName().equals("index") || tmpNameValue.getName().equals("limit") || tmpNameValue.getName().equals("idx") || tmpNameValue.getName().equals("size")
                            || tmpNameValue.getName().equals("fromdate") || tmpNameValue.getName().equals("todate") || tmpNameValue.getName().equals("timezone"))
                        reqParams.put(tmpNameValue.getName(), tmpNameValue.getValue());
                    else
                        reqParams.put(tmpNameValue.getName(), aes.encrypt(tmpNameValue.getValue()));
                }

                // lang is never encrypted, and it is not added if encryption threw earlier.
                reqParams.put("lang", Chat2Application.language);

            } catch (Exception e) {
                // If encryption throws partway, the fields added so far are kept and the request
                // is still sent with them.
                e.printStackTrace();
            }

            // A missing file is skipped rather than failing the request. Because exists() is
            // checked first, FileNotFoundException arises only if the file disappears in between.
            if (image != null && image.exists()) try {
                reqParams.put("image", image);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (image2 != null && image2.exists()) try {
                reqParams.put("image2", image2);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (image3 != null && image3.exists()) try {
                reqParams.put("image3", image3);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (image4 != null && image4.exists()) try {
                reqParams.put("image4", image4);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            AsyncHttpClient client = new AsyncHttpClient();
            client.setTimeout(30000); // Timeout Limit
            client.setUserAgent("Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            // Both request methods send Configure.GEN_KEY in a mypass header.
            client.addHeader("mypass", Configure.GEN_KEY);

            // The action is concatenated into the URL without encoding; all other fields go in the
            // POST body. The returned handle can be used to cancel the request.
            reqHandle = client.post(Configure.SERVER_SIDE_URL + "?action=" + action, reqParams, responseHandler);
        }
        return reqHandle;
    }

    /**
     * Blocking variant that performs network I/O on the calling thread, so it cannot run on
     * Android's main thread. It returns the raw body without decrypting it, and returns an empty
     * string on any failure. It does no connectivity check and sends neither images nor lang.
     */
    public String serverRequestSync() {

        String feedBackData = "";
        try {

            AESCrypt aes = new AESCrypt();

            LinkedList<BasicNameValuePair> components = queryStringComponents();

            List<NameValuePair> nameValuePairs = new ArrayList<>();

            for (BasicNameValuePair tmpNameValue : components) {
                // This plain-text list duplicates the one in serverRequest. Changing one without
                // the other makes the two methods encode the same field differently.
                if (tmpNameValue.getName().equals("index") || tmpNameValue.getName().equals("limit") || tmpNameValue.getName().equals("idx") || tmpNameValue.getName().equals("size")
                        || tmpNameValue.getName().equals("fromdate") || tmpNameValue.getName().equals("todate") || tmpNameValue.getName().equals("timezone"))
                    nameValuePairs.add(new BasicNameValuePair(tmpNameValue.getName(), tmpNameValue.getValue()));
                else
                    nameValuePairs.add(new BasicNameValuePair(tmpNameValue.getName(), aes.encrypt(tmpNameValue.getValue())));
            }

            URIBuilder myuri = new URIBuilder(Configure.SERVER_SIDE_URL + "?action=" + action);

            HttpClient httpclient = HttpClientBuilder.create().build();

            HttpPost httppost = new HttpPost(myuri.build());

            // The form entity percent-encodes the values, ciphertext included.
            UrlEncodedFormEntity entityParams = new UrlEncodedFormEntity(nameValuePairs);
            httppost.setEntity(entityParams);

            httppost.addHeader("Content-Type", "application/x-www-form-urlencoded");
            httppost.addHeader("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
            httppost.addHeader("mypass", Configure.GEN_KEY);

            //Execute HTTP Post Request
            HttpResponse response = httpclient.execute(httppost);

            HttpEntity entity = response.getEntity();

            // The whole body is read as a string using the charset the response declares, or
            // ISO-8859-1 if it declares none.
            feedBackData = EntityUtils.toString(entity);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return feedBackData;
    }

    /**
     * Builds name/value pairs in a fixed order from fields that are neither null nor empty, so
     * unset fields are left out rather than sent blank. A few wire names differ from the field
     * names: user_login is sent as ulog, user_nicename as unn, display_name as dn and chat_members
     * as members. Image files are not included here.
     */
    private LinkedList<BasicNameValuePair> queryStringComponents() {

        LinkedList<BasicNameValuePair> params = new LinkedList<>();
        if (!TextUtils.isEmpty(uid)) params.add(new BasicNameValuePair("uid", uid));
        if (!TextUtils.isEmpty(username))
            params.add(new BasicNameValuePair("username", username));
        if (!TextUtils.isEmpty(password))
            params.add(new BasicNameValuePair("password", password));
        if (!TextUtils.isEmpty(new_password))
            params.add(new BasicNameValuePair("new_password", new_password));
        if (!TextUtils.isEmpty(name)) params.add(new BasicNameValuePair("name", name));
        if (!TextUtils.isEmpty(email)) params.add(new BasicNameValuePair("email", email));
        if (!TextUtils.isEmpty(avatar)) params.add(new BasicNameValuePair("avatar", avatar));
        if (!TextUtils.isEmpty(device_id))
            params.add(new BasicNameValuePair("device_id", device_id));
        if (!TextUtils.isEmpty(device_name))
            params.add(new BasicNameValuePair("device_name", device_name));
        if (!TextUtils.isEmpty(index)) params.add(new BasicNameValuePair("index", index));
        if (!TextUtils.isEmpty(limit)) params.add(new BasicNameValuePair("limit", limit));
        if (!TextUtils.isEmpty(keyword)) params.add(new BasicNameValuePair("keyword", keyword));
        if (!TextUtils.isEmpty(status)) params.add(new BasicNameValuePair("status", status));
        if (!TextUtils.isEmpty(user_login))
            params.add(new BasicNameValuePair("ulog", user_login));
        if (!TextUtils.isEmpty(user_nicename))
            params.add(new BasicNameValuePair("unn", user_nicename));
        if (!TextUtils.isEmpty(display_name))
            params.add(new BasicNameValuePair("dn", display_name));
        if (!TextUtils.isEmpty(website))
            params.add(new BasicNameValuePair("website", website));
        if (!TextUtils.isEmpty(about)) params.add(new BasicNameValuePair("about", about));
        if (!TextUtils.isEmpty(os)) params.add(new BasicNameValuePair("os", os));
        if (!TextUtils.isEmpty(regid)) params.add(new BasicNameValuePair("regid", regid));
        if (!TextUtils.isEmpty(user_id))
            params.add(new BasicNameValuePair("user_id", user_id));
        if (!TextUtils.isEmpty(message)) params.add(new BasicNameValuePair("message", message));
        if (!TextUtils.isEmpty(act)) params.add(new BasicNameValuePair("act", act));
        if (!TextUtils.isEmpty(caller_type))
            params.add(new BasicNameValuePair("caller_type", caller_type));
        if (!TextUtils.isEmpty(room)) params.add(new BasicNameValuePair("room", room));
        if (!TextUtils.isEmpty(from)) params.add(new BasicNameValuePair("from", from));
        if (!TextUtils.isEmpty(from_name))
            params.add(new BasicNameValuePair("from_name", from_name));
        if (!TextUtils.isEmpty(from_avatar))
            params.add(new BasicNameValuePair("from_avatar", from_avatar));
        if (!TextUtils.isEmpty(time)) params.add(new BasicNameValuePair("time", time));
        if (!TextUtils.isEmpty(emails)) params.add(new BasicNameValuePair("emails", emails));
        if (!TextUtils.isEmpty(code)) params.add(new BasicNameValuePair("code", code));
        if (!TextUtils.isEmpty(chat_members))
            params.add(new BasicNameValuePair("members", chat_members));

        return params;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setNewPassword(String new_password) {
        this.new_password = new_password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public void setDeviceName(String device_name) {
        this.device_name = device_name;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public void setLimit(String limit) {
        this.limit = limit;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * image_no picks one of four slots, and any other number is ignored. A null path makes File's
     * constructor throw NullPointerException; whether the file exists is checked only at send
     * time.
     */
    public void setImageFile(String path, int image_no) {
        switch (image_no) {
            case 1:
                image = new File(path);
                break;
            case 2:
                image2 = new File(path);
                break;
            case 3:
                image3 = new File(path);
                break;
            case 4:
                image4 = new File(path);
                break;
        }
    }

    public void setUserLogin(String user_login) {
        this.user_login = user_login;
    }

    public void setUserNicename(String user_nicename) {
        this.user_nicename = user_nicename;
    }

    public void setDisplayName(String display_name) {
        this.display_name = display_name;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setOS(String os) {
        this.os = os;
    }

    public void setRegID(String regid) {
        this.regid = regid;
    }

    public void setUserId(String user_id) {
        this.user_id = user_id;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAct(String act) {
        this.act = act;
    }

    public void setCallerType(String caller_type) {
        this.caller_type = caller_type;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setFromName(String from_name) {
        this.from_name = from_name;
    }

    public void setFromAvatar(String from_avatar) {
        this.from_avatar = from_avatar;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setChatMembers(String chat_members) {
        this.chat_members = chat_members;
    }
}
