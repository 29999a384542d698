package com.gardafen.chat2co;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.gardafen.chat2co.utils.CommonUtilities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Side-menu fragment that shows either chat rooms or blocked users, and keeps the adapter updated
 * as messages arrive.
 */
public class MenuListFragment extends Fragment {
    protected RecyclerView mRecyclerView;
    public MenuListAdapter clientAdapter;
    /**
     * Set when a list is requested. While it is true, both open methods do nothing.
     * onActivityCreated clears it.
     */
    public boolean isRetrievedData;
    private Button btn_chat_users;
    private Button btn_blocked_users;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btn_chat_users = (Button) getActivity().findViewById(R.id.btn_chat_users);
        btn_blocked_users = (Button) getActivity().findViewById(R.id.btn_blocked_users);

        btn_chat_users.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChatUsers();
            }
        });

        btn_blocked_users.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openBlockedUsers();
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frame_menu_recyclerview, container, false);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);

        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(v.getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        clientAdapter = new MenuListAdapter((Activity) v.getContext(), new ArrayList<MenuListAdapter.MenuItemClient>());
        // Stable ids come from MenuListAdapter.getItemId. This must be set before the adapter is
        // attached.
        clientAdapter.setHasStableIds(true);
        mRecyclerView.setAdapter(clientAdapter);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Starts in rooms mode: the rooms button is disabled and the blocked button is enabled.
        btn_chat_users.setEnabled(false);
        btn_blocked_users.setEnabled(true);
        isRetrievedData = false;
    }

    public void openChatUsers() {
        if (!isRetrievedData) {
            isRetrievedData = true;
            btn_blocked_users.setEnabled(true);
            btn_chat_users.setEnabled(false);

            // Renders the cached list first, then asks MainActivity to fetch fresh data.
            JSONArray rows = CommonUtilities.loadRoomClientsCache();
            ((MainActivity) getActivity()).renderRooms(rows, false, true);
            ((MainActivity) getActivity()).getRoomClients(false);
        }
    }

    public void openBlockedUsers() {
        if (!isRetrievedData) {
            isRetrievedData = true;
            btn_blocked_users.setEnabled(false);
            btn_chat_users.setEnabled(true);

            JSONArray rows = CommonUtilities.loadBlockedUsersCache();
            ((MainActivity) getActivity()).renderRooms(rows, false, true);
            ((MainActivity) getActivity()).getBlockedUsers(false);
        }
    }

    public void updateAll(ArrayList<MenuListAdapter.MenuItemClient> menuItems) {
        clientAdapter.addAll(menuItems);
    }

    /**
     * Updates the row for a chat when a message arrives, or adds a new row. Direct chats match on
     * user_id and groups on room_id, and is_group must agree in both cases. String arguments are
     * dereferenced, so they must not be null.
     */
    public void updateClientAdapter(String text, String room_id,
                                    String fromName, String fromAvatar, String fromEncryptId, String fromIP, String time, String isBlocked,
                                    String isGroup, String user_room, String group_name, String group_avatar, String group_code,
                                    boolean isInsert) {
        if (clientAdapter != null) {
            boolean isExist = false;

            for (int i = 0; i < clientAdapter.getItemCount(); i++) {
                MenuListAdapter.MenuItemClient item = clientAdapter.getItem(i);

                if ((item != null && item.user_id != null && item.user_id.equals(fromEncryptId) && item.is_group.equals(isGroup) && item.is_group.equals("0")) ||
                        (item != null && item.room_id != null && item.room_id.equals(room_id) && item.is_group.equals(isGroup) && item.is_group.equals("1"))) {
                    isExist = true;

                    // A match below the top is moved to the top. A merged copy is inserted at 0,
                    // then the old object is removed. Empty arguments keep the old name, avatar,
                    // IP, blocked flag and group fields. The room, user id, user_room and
                    // group_code always come from the old row.
                    if (i > 0) {
                        clientAdapter.insert(new MenuListAdapter.MenuItemClient(item.room_id, item.user_id, fromName.length() > 0 ? fromName : item.user_name, fromAvatar.length() > 0 ? fromAvatar : item.user_avatar, fromIP.length() > 0 ? fromIP : item.user_ip, text, time, isBlocked.length() > 0 ? isBlocked : item.is_blocked, item.is_group, item.user_room, group_name.length() > 0 ? group_name : item.group_name, group_avatar.length() > 0 ? group_avatar : item.group_avatar, item.group_code), 0);
                        clientAdapter.remove(item);
                    } else {
                        if (!TextUtils.isEmpty(fromName)) {
                            item.user_name = fromName;
                        }

                        if (!TextUtils.isEmpty(fromAvatar)) {
                            item.user_avatar = fromAvatar;
                        }

                        if (!TextUtils.isEmpty(fromIP)) {
                            item.user_ip = fromIP;
                        }

                        if (isBlocked.length() > 0) {
                            item.is_blocked = isBlocked;
                        }

                        if (!TextUtils.isEmpty(group_name)) {
                            item.group_name = group_name;
                        }

                        if (!TextUtils.isEmpty(group_avatar)) {
                            item.group_avatar = group_avatar;
                        }

                        item.last_msg = text;
                        item.last_msg_date = time;
                    }

                    clientAdapter.notifyDataSetChanged();
                    break;
                }
            }

            // An unknown chat goes on top when isInsert is true, and is appended otherwise.
            if (!isExist) {
                if (isInsert) {
                    clientAdapter.insert(new MenuListAdapter.MenuItemClient(room_id, fromEncryptId, fromName, fromAvatar, fromIP, text, time, isBlocked, isGroup, user_room, group_name, group_avatar, group_code), 0);
                } else {
                    clientAdapter.add(new MenuListAdapter.MenuItemClient(room_id, fromEncryptId, fromName, fromAvatar, fromIP, text, time, isBlocked, isGroup, user_room, group_name, group_avatar, group_code));
                }
            }
        }
    }

    /**
     * Returns "0" when the user is not in the list.
     */
    public String isBlockedUser(String userId) {
        String is_blocked = "0";

        if (clientAdapter != null) {
            for (int i = 0; i < clientAdapter.getItemCount(); i++) {
                MenuListAdapter.MenuItemClient item = clientAdapter.getItem(i);
                if (item != null && item.user_id.equals(userId)) {
                    is_blocked = item.is_blocked;
                    break;
                }
            }
        }

        return is_blocked;
    }

    /**
     * Falls back to the default avatar link when the user is not in the list.
     */
    public String getUserAvatar(String userId) {
        String avatar = Configure.DEFAULT_AVATAR_LINK;

        if (clientAdapter != null) {
            for (int i = 0; i < clientAdapter.getItemCount(); i++) {
                MenuListAdapter.MenuItemClient item = clientAdapter.getItem(i);
                if (item != null && item.user_id.equals(userId)) {
                    avatar = item.user_avatar;
                    break;
                }
            }
        }

        return avatar;
    }

    /**
     * Returns an empty object when no group row has this room_id.
     */
    public JSONObject getGroupInfo(String chat_id) {
        JSONObject o = new JSONObject();

        try {
            for (int i = 0; i < clientAdapter.getItemCount(); i++) {
                MenuListAdapter.MenuItemClient item = clientAdapter.getItem(i);
                if (item != null && item.room_id != null && item.room_id.equals(chat_id) && item.is_group.equals("1")) {
                    o.put("group_name", item.group_name);
                    o.put("group_avatar", item.group_avatar);
                    o.put("group_userid", item.user_id);
                    o.put("group_members", item.user_room);
                    o.put("group_code", item.group_code);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return o;
    }
}
