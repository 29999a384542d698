package com.gardafen.chat2co;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.gardafen.sdk.GardaFenSignaling;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the members of one group, identified by the "current_chat_id" intent extra.
 */
public class GroupMembersActivity extends CommonActivity {
    private MyListAdapter adapter;
    private TextView txtListingInfo;

    public @Override
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members);

        if (!CommonUtilities.isLogin()) {
            finish();
            return;
        }

        // The chat id is read once and then removed from the intent. An absent extra becomes the
        // empty string.
        current_chat_id = getIntent().getExtras().getString("current_chat_id", "");
        getIntent().removeExtra("current_chat_id");

        // An empty chat id means there is no group to list.
        if (current_chat_id.length() == 0) {
            finish();
            return;
        }

        getSlidingMenu().setSlidingEnabled(false);

        if (getSupportActionBar() != null) {
            View viewActionBar = View.inflate(myContext, R.layout.actionbar_normal, null);
            getSupportActionBar().setCustomView(viewActionBar);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

            Button btnBack = (Button) viewActionBar.findViewById(R.id.btnBack);
            btnBack.setText(getString(R.string.back));
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            Button btnRight = (Button) viewActionBar.findViewById(R.id.btnRight);
            btnRight.setVisibility(View.GONE);

            TextView lblTitle;
            lblTitle = (TextView) viewActionBar.findViewById(R.id.lblTitle);
            lblTitle.setText(getString(R.string.members_of_group));
        }

        txtListingInfo = (TextView) findViewById(R.id.txtListingInfo);
        txtListingInfo.setVisibility(View.VISIBLE);
        txtListingInfo.setText(getString(R.string.please_wait));
        // This list backs the adapter, and adapter.add writes into it.
        final List<MyItem> myList = new ArrayList<>();
        adapter = new MyListAdapter(myContext, R.layout.row_chat_members, myList);
        // With notify-on-change enabled, each adapter.add refreshes the ListView right away.
        adapter.setNotifyOnChange(true);

        ListView lv = (ListView) findViewById(R.id.listListing);
        lv.setAdapter(adapter);

        getList();
    }

    private void getList() {
        Chat2Application.signaling.listGroup(current_chat_id, new GardaFenSignaling.ChatGroupCallback() {
            @Override
            public void onChatGroup(final Object data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isExist stays false when data is null, when parsing throws, or when the
                        // array is empty. In each of those cases the no-members text is set below.
                        boolean isExist = false;
                        if (data != null) {
                            try {
                                JSONArray ar = new JSONArray(data.toString());
                                for (int i = 0; i < ar.length(); i++) {
                                    isExist = true;

                                    JSONObject o = ar.getJSONObject(i);
                                    // Each row must have both "user_name" and "user_avatar". A
                                    // missing key throws, and that throw ends the loop early.
                                    adapter.add(new MyItem(o.getString("user_name"), o.getString("user_avatar")));
                                }

                                txtListingInfo.setVisibility(View.INVISIBLE);
                            } catch (final JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!isExist) {
                            txtListingInfo.setVisibility(View.VISIBLE);
                            txtListingInfo.setText(getString(R.string.no_members_found));
                        }
                    }
                });
            }
        });
    }

    private class MyItem {
        public String user_name;
        public String user_avatar;

        public MyItem(String user_name, String user_avatar) {
            this.user_name = user_name;
            this.user_avatar = user_avatar;
        }
    }

    public class MyListAdapter extends ArrayAdapter<MyItem> {
        Context mContext;
        int layoutResourceId;
        private List<MyItem> myList;

        public MyListAdapter(Context mContext, int layoutResourceId, List<MyItem> myList) {
            super(mContext, layoutResourceId, myList);
            this.myList = myList;
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
        }

        @Override
        public long getItemId(int position) {
            // MyItem does not override hashCode, so each id comes from object identity. This stays
            // stable for the item's lifetime, which matches hasStableIds.
            return getItem(position).hashCode();
        }

        @Override
        public MyItem getItem(int position) {
            return myList.get(position);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.row_username = (TextView) convertView.findViewById(R.id.row_username);
                holder.row_avatar = (ImageView) convertView.findViewById(R.id.row_avatar);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.row_username.setText(getItem(position).user_name);

            // The avatar key is kept as the ImageView tag. A recycled row already showing the same
            // avatar skips a new Glide load.
            if (holder.row_avatar.getTag() == null || !holder.row_avatar.getTag().equals(getItem(position).user_avatar)) {
                Glide.with(myContext)
                        .load(CommonUtilities.getImageUrl(getItem(position).user_avatar, "thumbs"))
                        .apply(RequestOptions.circleCropTransform())
                        .into(holder.row_avatar);
                holder.row_avatar.setTag(getItem(position).user_avatar);
            }

            return convertView;
        }

        private class ViewHolder {
            TextView row_username;
            ImageView row_avatar;
        }
    }
}
