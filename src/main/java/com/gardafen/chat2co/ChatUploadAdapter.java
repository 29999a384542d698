/*
 * Feeds a ListView with file transfers in progress, each row showing a message and a progress bar.
 * update turns the bytes sent into a whole percentage and stores it on the item, or removes the
 * item once it reaches 100. When that removal empties the list, a toast reports that the files
 * were downloaded or uploaded, depending on the finished item's action.
 */
package com.gardafen.chat2co;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class ChatUploadAdapter extends BaseAdapter {
    private final List<ChatUpload> chatUpload;
    private Activity context;

    public ChatUploadAdapter(Activity context, List<ChatUpload> chatUpload) {
        this.context = context;
        this.chatUpload = chatUpload;
    }

    @Override
    public int getCount() {
        return (null != this.chatUpload ? this.chatUpload.size() : 0);
    }

    @Override
    public ChatUpload getItem(int position) {
        return (null != this.chatUpload ? this.chatUpload.get(position) : null);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({"InflateParams", "InlinedApi"})
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatUpload item = getItem(position);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder = null;

        if (null == convertView) {
            convertView = inflater.inflate(R.layout.list_item_chat_upload, null);
            viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        // A recycled row already carries its holder in its tag, and a freshly inflated row got one
        // just above, so this read works for both.
        viewHolder = (ViewHolder) convertView.getTag();

        String message = item.getMessage() + "";

        viewHolder.txtMessage.setText(message);
        viewHolder.progress.setProgress(Math.round(item.getProgress()));

        return convertView;
    }

    public void add(ChatUpload chatUpload) {
        this.chatUpload.add(chatUpload);
    }

    public void add(List<ChatUpload> alUploads) {
        this.chatUpload.addAll(alUploads);
    }

    /**
     * Removes only the first item whose id matches, then refreshes the list. An unknown id changes
     * nothing.
     */
    public void removeById(String id) {
        for (int i = 0; i < this.chatUpload.size(); i++) {
            if (this.chatUpload.get(i).getId().equals(id)) {
                this.chatUpload.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void update(String id, int sent, long filesize) {
        for (int i = 0; i < this.chatUpload.size(); i++) {
            if (this.chatUpload.get(i).getId().equals(id)) {
                ChatUpload item = this.chatUpload.get(i);

                // Multiplying by 100L keeps the product in long, and the divisor is at least 1, so
                // a size of zero cannot divide by zero. The division truncates: 1000 of 3000 bytes
                // gives 33. With a filesize of 0, any sent value of 1 or more counts as complete.
                float percentage = ((sent * 100L) / Math.max(filesize, 1));

                if (percentage >= 100) {
                    String action = this.chatUpload.get(i).getAction();
                    this.chatUpload.remove(i);
                    notifyDataSetChanged();

                    if (this.chatUpload.size() == 0) {
                        if (action.equals("download")) {
                            Toast.makeText(this.context, this.context.getString(R.string.the_files_have_been_downloaded), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this.context, this.context.getString(R.string.the_files_have_been_uploaded), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Below 100 only the item changes and no refresh is requested here. The bar
                    // shows the new value the next time getView runs.
                    item.setProgress(percentage);
                }

                break;
            }
        }
    }

    private ViewHolder createViewHolder(View v) {
        ViewHolder holder = new ViewHolder();
        holder.txtMessage = (TextView) v.findViewById(R.id.txtMessage);
        holder.progress = (ProgressBar) v.findViewById(R.id.progress);
        return holder;
    }

    private static class ViewHolder {
        public TextView txtMessage;
        public ProgressBar progress;
    }
}
