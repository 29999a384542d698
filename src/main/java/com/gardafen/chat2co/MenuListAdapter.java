package com.gardafen.chat2co;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.gardafen.chat2co.utils.CommonUtilities;
import com.vdurmont.emoji.EmojiParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the chat list in the side menu. Each row shows either a group or a direct chat, chosen by
 * is_group.
 */
class MenuListAdapter extends RecyclerView.Adapter<MenuListAdapter.MyItemHolder> {
    private Activity context;
    private final List<MenuItemClient> menuList;
    private int lastSelectedItemPosition;

    MenuListAdapter(Activity context, List<MenuItemClient> menuList) {
        this.context = context;
        this.menuList = menuList;
        this.lastSelectedItemPosition = 0;
    }

    public void clear() {
        this.menuList.clear();
    }

    @Override
    public MyItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_menu, parent, false);
        MyItemHolder viewHolder = new MyItemHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyItemHolder holder, final int position) {
        // When is_group is "1", the row shows the group's name, avatar and room_id. For any other
        // value, it shows the user's fields and user_id.
        MenuItemClient menuItem = menuList.get(position);

        String name;
        String avatar;
        String chat_id;

        if (menuItem.is_group.equals("1")) {
            name = menuItem.group_name;
            avatar = menuItem.group_avatar;
            chat_id = menuItem.room_id;
        } else {
            name = menuItem.user_name;
            avatar = menuItem.user_avatar;
            chat_id = menuItem.user_id;
        }

        holder.row_username.setText(CommonUtilities.fromHtml(name));

        // The avatar key is kept in the view tag, so a rebound holder showing the same avatar does
        // not reload it.
        if (holder.row_avatar.getTag() == null || !holder.row_avatar.getTag().equals(avatar)) {
            Glide.with(context)
                    .load(CommonUtilities.getImageUrl(avatar, "thumbs"))
                    .apply(RequestOptions.circleCropTransform())
                    .into(holder.row_avatar);
            holder.row_avatar.setTag(avatar);
        }

        // An empty date clears the text, so a recycled holder shows no date of its previous row.
        if (!TextUtils.isEmpty(menuItem.last_msg_date)) {
            holder.row_last_msg_date.setText(menuItem.last_msg_date);
        } else {
            holder.row_last_msg_date.setText("");
        }

        String message = menuItem.last_msg;
        message = EmojiParser.parseToUnicode(message);
        holder.row_last_msg.setText(message);

        // Highlights the row whose id matches the saved current chat and records its position, so
        // selectClient can clear that highlight later.
        if (CommonUtilities.getString(Configure.CURRENT_CHAT_ID, context).equals(chat_id)) {
            lastSelectedItemPosition = position;
            holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.contents_highlight));
        } else {
            holder.itemView.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public long getItemId(int position) {
        // This is the stable id used with setHasStableIds. It hashes room_id joined to user_id.
        // For example, room "12" with user "7" hashes "127". A null field joins as the text
        // "null".
        return (menuList.get(position).room_id + menuList.get(position).user_id).hashCode();
    }

    @Override
    public int getItemCount() {
        return menuList == null ? 0 : menuList.size();
    }

    MenuItemClient getItem(int i) {
        return menuList != null ? menuList.get(i) : null;
    }

    class MyItemHolder extends RecyclerView.ViewHolder {
        private TextView row_username;
        private TextView row_last_msg;
        private CustomTextViewTimer row_last_msg_date;
        private ImageView row_avatar;

        private MyItemHolder(final View v) {
            super(v);
            v.setClickable(true);
            row_username = (TextView) v.findViewById(R.id.row_username);
            row_last_msg = (TextView) v.findViewById(R.id.row_last_msg);
            row_avatar = (ImageView) v.findViewById(R.id.row_avatar);
            row_last_msg_date = (CustomTextViewTimer) v.findViewById(R.id.row_last_msg_date);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click that arrives while the holder has no adapter position is ignored.
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        selectClient(position);
                    }
                }
            });
        }
    }

    /**
     * Opens the chosen chat. It rebinds the old and new rows so the highlight moves, then starts
     * MainActivity with that chat's details.
     */
    private void selectClient(int position) {
        // Rebinding both rows repaints them. onBindViewHolder then sets the highlight from the
        // newly saved chat id.
        if (position != lastSelectedItemPosition) {
            notifyItemChanged(lastSelectedItemPosition);
            notifyItemChanged(position);
        }

        ((MainActivity) context).messagesContainer.setAlpha(0f);

        final MenuItemClient item = menuList.get(position);

        String chat_id;
        String chat_name;
        String chat_ip;
        String chat_avatar;
        String chat_members;
        String chat_code;

        // Groups pass room_id, their member list and their code. Direct chats pass user_id with an
        // empty member list and an empty code. chat_ip is always empty.
        if (item.is_group.equals("1")) {
            chat_id = item.room_id;
            chat_name = item.group_name;
            chat_ip = "";
            chat_avatar = item.group_avatar;
            chat_members = item.user_room;
            chat_code = item.group_code;
        } else {
            chat_id = item.user_id;
            chat_name = item.user_name;
            chat_ip = "";
            chat_avatar = item.user_avatar;
            chat_members = "";
            chat_code = "";
        }

        //Remember the selected chat
        CommonUtilities.saveString(Configure.CURRENT_CHAT_ID, chat_id, Chat2Application.getInstance());

        final Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("chat_id", chat_id);
        intent.putExtra("chat_name", chat_name);
        intent.putExtra("chat_code", chat_code);
        intent.putExtra("chat_members", chat_members);
        intent.putExtra("chat_ip", chat_ip);
        intent.putExtra("chat_avatar", chat_avatar);
        intent.putExtra("is_blocked", item.is_blocked);
        intent.putExtra("is_group", item.is_group);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    void insert(MenuItemClient menuItem, int index) {
        this.menuList.add(index, menuItem);
    }

    void add(MenuItemClient menuItem) {
        this.menuList.add(menuItem);
    }

    void addAll(ArrayList<MenuItemClient> menuItems) {
        this.menuList.addAll(menuItems);
    }

    void remove(MenuItemClient menuItem) {
        this.menuList.remove(menuItem);
    }

    /**
     * One menu row. is_group is "1" for a group, and for a group the group_* and user_room fields
     * apply.
     */
    final static class MenuItemClient {
        String room_id;
        String user_id;
        String user_name;
        String user_avatar;
        String user_ip;
        String last_msg;
        String last_msg_date;
        String is_blocked;
        String is_group;
        String user_room;
        String group_name;
        String group_avatar;
        String group_code;

        MenuItemClient(String room_id, String user_id, String user_name, String user_avatar, String user_ip,
                       String last_msg, String last_msg_date, String is_blocked, String is_group,
                       String user_room, String group_name, String group_avatar, String group_code) {
            this.room_id = room_id;
            this.user_id = user_id;
            this.user_name = user_name;
            this.user_avatar = user_avatar;
            this.user_ip = user_ip;
            this.last_msg = last_msg;
            this.last_msg_date = last_msg_date;
            this.is_blocked = is_blocked;
            this.is_group = is_group;
            this.user_room = user_room;
            this.group_name = group_name;
            this.group_avatar = group_avatar;
            this.group_code = group_code;
        }
    }
}
