/*
 * Shows the chat messages of a PDJBoxedUserChatMessages object in a RecyclerView, as either text
 * rows or image rows. getItemViewType picks type 1 or 2 from the message type and the chatImages
 * option, and onCreateViewHolder inflates the matching layout for that type. onBindViewHolder then
 * fills the row by checking the holder's class. Messages are read live through getMessageAt, with
 * no copy held here. Long-pressing a text row hands the whole boxed message group to
 * messageListener.
 */
package com.evnelix.plugdj.ui.adapters;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.evnelix.plugdj.PlugDJ;
import com.evnelix.plugdj.PlugDJInstance;
import com.evnelix.plugdj.R;
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages;
import com.evnelix.plugdj.api.model.PDJChatMessage;
import com.evnelix.plugdj.api.model.PDJUserChatMessage;
import com.evnelix.plugdj.utils.ItemClickListener;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private PDJBoxedUserChatMessages messages;
    private ItemClickListener<PDJBoxedUserChatMessages> messageListener;

    public MessagesAdapter(PDJBoxedUserChatMessages messages, ItemClickListener<PDJBoxedUserChatMessages> messageListener) {
        this.messages = messages;
        this.messageListener = messageListener;
    }

    @Override
    public int getItemViewType(int position) {
        PDJUserChatMessage message = getMessageAt(position);
        // non-text messages are rendered as plain text unless image display is enabled
        if (message.getMessageType() == PDJChatMessage.Message.Type.TEXT
                || (!PlugDJInstance.getCurrent().getAndroidOptions().chatImages)) {
            // For example, an IMAGE message with chatImages off gets type 1, so its message string
            // is shown as text.
            return 1;
        } else if (message.getMessageType() == PDJChatMessage.Message.Type.IMAGE) {
            return 2;
        }
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        RecyclerView.ViewHolder vh = null;
        View v;
        // These case values must match the 1 and 2 returned by getItemViewType.
        switch (type) {
            case 1:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.textchat_item, viewGroup, false);
                vh = new TextMessageViewHolder(v);
                break;
            case 2:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.imagechat_item, viewGroup, false);
                vh = new ImageMessageViewHolder(v);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final PDJUserChatMessage message = getMessageAt(position);
        // The holder class follows from the view type chosen in getItemViewType, so checking the
        // class picks the same branch as checking the type.
        if (viewHolder instanceof TextMessageViewHolder) {
            ((TextMessageViewHolder) viewHolder).messageText.setText(Html.fromHtml(message.getMessage()));
        } else if (viewHolder instanceof ImageMessageViewHolder) {
            final ImageMessageViewHolder imageViewHolder = (ImageMessageViewHolder) viewHolder;
            // Clearing the image and showing the spinner again is needed because a recycled holder
            // may still show the previous message's image.
            imageViewHolder.messageImage.setImageDrawable(null);
            imageViewHolder.progressBar.setVisibility(View.VISIBLE);
            // The message string is used as the image source, and DiskCacheStrategy.ALL keeps both
            // the source data and the decoded result in the disk cache.
            Glide.with(imageViewHolder.itemView.getContext())
                    .load(message.getMessage())
                    .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // The exception can be null, so it is checked first, and returning
                            // false leaves Glide to update the target itself.
                            if (e != null) {
                                e.printStackTrace();
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                            // The spinner is hidden only once the image is ready, and returning
                            // false lets Glide put the drawable into messageImage.
                            imageViewHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                    })
                    .into(imageViewHolder.messageImage);
            PlugDJ.logInfo("image!: '" + message.getMessage() + "'");
        }
    }

    /**
     * Position must be below getItemCount, and each element is cast to PDJUserChatMessage.
     */
    private PDJUserChatMessage getMessageAt(int position) {
        return (PDJUserChatMessage) messages.getChatMessages().get(position);
    }

    @Override
    public int getItemCount() {
        return messages.getChatMessages().size();
    }

    public static class ImageMessageViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public ImageView messageImage;
        public MaterialProgressBar progressBar;

        public ImageMessageViewHolder(View v) {
            super(v);
            this.messageImage = (ImageView) v.findViewById(R.id.chat_message_iv);
            this.progressBar = (MaterialProgressBar) v.findViewById(R.id.progressbar);
            this.itemView = v;
        }

    }

    /**
     * Unlike the static image holder, this holder is an inner class so its long-click lambda can
     * reach the adapter's messages and messageListener.
     */
    public class TextMessageViewHolder extends RecyclerView.ViewHolder {
        public TextView messageText;
        public View itemView;

        public TextMessageViewHolder(View v) {
            super(v);
            this.messageText = (TextView) v.findViewById(R.id.chat_message_tv);
            this.messageText.setOnLongClickListener(view -> {

                // The holder and the whole messages object are passed with a fixed 0 in place of
                // the row position, and returning true consumes the long click.
                messageListener.onItemClick(this, messages, 0);
                return true;
            });
            this.itemView = v;
        }
    }
}
