/*
 * Binds a list of ChatMessage objects to RecyclerView rows. A message that is a single http(s)
 * link to a .jpg, .jpeg or .png is shown as an image loaded with Glide, which opens the link when
 * tapped; any other message is shown as a text bubble. Each bind first places and colors the row
 * by sender, then fills in the content, a status line and a date header. The list is held by
 * reference and changed in place by the add, insert and clear methods, none of which notify the
 * RecyclerView, so callers must do that.
 */
package com.gardafen.chat2co;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.gardafen.chat2co.utils.CommonUtilities;

import java.util.ArrayList;
import java.util.List;

class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MyItemHolder> {
	private final List<ChatMessage> chatMessages;
	private Activity context;

	ChatAdapter(Activity context, List<ChatMessage> chatMessages) {
		this.context = context;
		this.chatMessages = chatMessages;
	}

	public void clear() {
		chatMessages.clear();
	}

	@Override
	public MyItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message,
				parent, false);
		MyItemHolder viewHolder = new MyItemHolder(v);

		return viewHolder;
	}

	@Override
	public void onBindViewHolder(ChatAdapter.MyItemHolder holder, int position) {
		final ChatMessage chatMessage = chatMessages.get(position);
		boolean myMsg = chatMessage.getIsme();
		// This must run before the image branch, because it reinstalls and tints the bubble
		// background on every bind and the image branch then removes it. This way a recycled
		// holder never keeps the previous row's background.
		setAlignment(holder, myMsg);

		// Appending "" turns a null message into the text "null", so the contains calls below do
		// not throw.
		final String msg = chatMessage.getMessage() + "";

		if (!msg.contains(" ") &&
				(msg.indexOf("http://") == 0 || msg.indexOf("https://") == 0) &&
				(msg.contains(".jpg") || msg.contains(".jpeg") || msg.contains(".png"))) {
			holder.row_photo.setVisibility(View.VISIBLE);
			holder.txtMessage.setVisibility(View.GONE);
			// image messages are shown without the bubble background
			holder.contentWithBG.setBackground(null);

			// The tag holds the URL last loaded into this ImageView, so rebinding a recycled
			// holder to the same message skips a new Glide request.
			if (holder.row_photo.getTag() == null || !holder.row_photo.getTag().equals(msg)) {
				RequestBuilder<Drawable> requestBuilder = Glide.with(context).load(msg);
				final boolean myMsgCopy = myMsg;
				// The scale type is chosen once the image has loaded. Own portrait images (for
				// example 300 wide by 600 high) use FIT_END, own landscape or square images use
				// CENTER_CROP, and others' images use FIT_START. Returning false lets Glide still
				// set the result itself.
				requestBuilder.listener(new RequestListener<Drawable>() {
					@Override
					public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						return false;
					}

					@Override
					public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						if (myMsgCopy) {
							if (resource.getIntrinsicHeight() > resource.getIntrinsicWidth()) {
								holder.row_photo.setScaleType(ImageView.ScaleType.FIT_END);
							} else {
								holder.row_photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}
						} else {
							holder.row_photo.setScaleType(ImageView.ScaleType.FIT_START);
						}
						return false;
					}
				}).into(holder.row_photo);
				holder.row_photo.setTag(msg);
			}

			holder.row_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(chatMessage.getMessage()));
					context.startActivity(browserIntent);
				}
			});
		} else {
			// This restores the visibility that the image branch may have changed on a recycled
			// holder.
			holder.content.setVisibility(View.VISIBLE);
			holder.row_photo.setVisibility(View.GONE);
			holder.txtMessage.setVisibility(View.VISIBLE);

			holder.txtMessage.setText(msg);
		}

		String time = CommonUtilities.getTime(chatMessage.getDateSent());

		if (myMsg) {
			// For own messages, an isRead of "Y" adds the read label above the time. Otherwise any
			// isDelivered value except "N" adds the delivered label, and that includes an unset
			// one, since the getter returns "" for null.
			if (chatMessage.getIsRead().equals("Y")) {
				time = context.getString(R.string.read) + "\n" + time;
			} else if (!chatMessage.getIsDelivered().equals("N")) {
				time = context.getString(R.string.delivered) + "\n" + time;
			}
		} else {
			// For others' messages in a group, the sender name goes above the time. An unset flag
			// reads as "0", so no name is shown.
			if(chatMessage.getIsGroup().equals("Y")){
				time = chatMessage.getFrom() + "\n" + time;
			}
		}

		holder.txtInfo.setText(time);

		// The header appears only when this item's formatted date differs from the previous
		// item's, so a run of same-day messages shows it once. Item 0 compares against an empty
		// string.
		String date_before = "";

		if (position > 0) {
			date_before = CommonUtilities.getDate(chatMessages.get(position - 1).getDateSent());
		}

		String date_current = CommonUtilities.getDate(chatMessage.getDateSent());

		if (date_before.equals(date_current)) {
			holder.txtDate.setVisibility(View.GONE);
		} else {
			holder.txtDate.setVisibility(View.VISIBLE);
			holder.txtDate.setText(date_current);
		}
	}

	@Override
	public long getItemId(int position) {
		// The id is built from the item's content, not its position, by hashing dateSent, fromId
		// and message joined as text.
		return (this.chatMessages.get(position).getDateSent() + this.chatMessages.get(position).getFromId() + this.chatMessages.get(position).getMessage()).hashCode();
	}

	@Override
	public int getItemCount() {
		return (null != this.chatMessages ? this.chatMessages.size() : 0);
	}

	ChatMessage getItem(int position) {
		return (null != this.chatMessages ? this.chatMessages.get(position) : null);
	}

	void insertAll(int location, ArrayList<ChatMessage> messages) {
		this.chatMessages.addAll(location, messages);
	}

	void addAll(ArrayList<ChatMessage> messages) {
		this.chatMessages.addAll(messages);
	}

	public void add(ChatMessage chatMessage) {
		this.chatMessages.add(chatMessage);
	}

	public void add(List<ChatMessage> alMessages) {
		this.chatMessages.addAll(alMessages);
	}

	/**
	 * Own messages sit at the end side with a blue-tinted bubble and white text. Others' messages
	 * sit at the start side with a light grey bubble. On API 14 and up, START and END are used so
	 * the layout mirrors in right-to-left locales.
	 */
	@SuppressLint({"RtlHardcoded", "InlinedApi"})
	private void setAlignment(MyItemHolder holder, boolean isMe) {
		int r = Gravity.RIGHT;
		int l = Gravity.LEFT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			r = Gravity.END;
			l = Gravity.START;
		}
		if (isMe) {
			holder.contentWithBG.setBackgroundResource(R.drawable.in_message_bg);
			LinearLayout.LayoutParams layoutParams =
					(LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			layoutParams.gravity = r;
			holder.contentWithBG.setLayoutParams(layoutParams);
			holder.contentWithBG.getBackground().setColorFilter(Color.argb(255, 49, 140, 210), PorterDuff.Mode.SRC_IN);

			RelativeLayout.LayoutParams lp =
					(RelativeLayout.LayoutParams) holder.content.getLayoutParams();
			{
				// The opposite rule is cleared with 0 before the new one is set, because a
				// recycled holder may still carry the rule from the other sender's layout.
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_END);
				}
			}
			holder.content.setLayoutParams(lp);

			holder.txtMessage.setTextColor(Color.WHITE);
			holder.txtMessage.setLinkTextColor(Color.rgb(225, 225, 225));

			layoutParams =
					(LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParams.gravity = r | Gravity.CENTER_VERTICAL;
			holder.txtInfo.setLayoutParams(layoutParams);
			holder.txtInfo.setGravity(r);
			holder.txtInfo.setTextColor(Color.rgb(49, 140, 210));

			// The children are detached first, because a View that still has a parent cannot be
			// added again. In this order the status line comes before the bubble; for others'
			// messages it comes after.
			holder.content.removeAllViews();
			holder.content.addView(holder.txtInfo, 0);
			holder.content.addView(holder.contentWithBG, 1);

		} else {
			holder.contentWithBG.setBackgroundResource(R.drawable.out_message_bg);
			LinearLayout.LayoutParams layoutParams =
					(LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
			layoutParams.gravity = l;
			holder.contentWithBG.setLayoutParams(layoutParams);
			holder.contentWithBG.getBackground().setColorFilter(Color.argb(255, 225, 225, 225), PorterDuff.Mode.SRC_IN);

			RelativeLayout.LayoutParams lp =
					(RelativeLayout.LayoutParams) holder.content.getLayoutParams();
			{
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
				lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
					lp.addRule(RelativeLayout.ALIGN_PARENT_START);
				}
			}
			holder.content.setLayoutParams(lp);

			holder.txtMessage.setTextColor(ContextCompat.getColor(context, R.color.contents_text));
			holder.txtMessage.setLinkTextColor(ContextCompat.getColor(context, R.color.black_444));

			layoutParams =
					(LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
			layoutParams.gravity = l | Gravity.CENTER_VERTICAL;
			holder.txtInfo.setLayoutParams(layoutParams);
			holder.txtInfo.setGravity(l);
			holder.txtInfo.setTextColor(ContextCompat.getColor(context, R.color.black_444));
			holder.content.removeAllViews();
			holder.content.addView(holder.contentWithBG, 0);
			holder.content.addView(holder.txtInfo, 1);
		}
	}


	/**
	 * The casts here, together with those in setAlignment, require content to be a LinearLayout
	 * whose parent is a RelativeLayout.
	 */
	class MyItemHolder extends RecyclerView.ViewHolder {
		private TextView txtMessage;
		private TextView txtInfo;
		private ImageView row_photo;
		private LinearLayout content;
		private LinearLayout contentWithBG;
		private TextView txtDate;

		private MyItemHolder(View v) {
			super(v);
			txtMessage = (TextView) v.findViewById(R.id.txtMessage);
			txtInfo = (TextView) v.findViewById(R.id.txtInfo);
			row_photo = (ImageView) v.findViewById(R.id.row_photo);
			content = (LinearLayout) v.findViewById(R.id.content);
			contentWithBG = (LinearLayout) v.findViewById(R.id.contentWithBackground);
			txtDate = (TextView) v.findViewById(R.id.txtDate);
		}
	}
}
