/*
 * Binds channel rows for a RecyclerView: logo, title, the current program's times and progress,
 * and a countdown to the next program, while subclasses add their own extras through
 * bindProgramInfo. Each card is tagged with its channel's hashCode, and the one shared focus
 * listener compares that tag with currentChannelHash to choose focused, current or default side
 * colors. onViewRecycled clears the tag, logo and colors so a reused card starts plain. A
 * ProgressPayload update reruns only bindProgress, which refreshes times and progress without
 * reloading the logo.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.model.Program;
import com.lorranix.ngplayer.time.TimeUtil;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Channels are read back through getItems(). Subclasses supply holder creation and
 * bindProgramInfo.
 */
public abstract class BaseChannelAdapter extends ModelListAdapter<Channel, BaseChannelAdapter.BaseChannelViewHolder> {

    /**
     * Static so the static holder classes, which cannot see instance fields, can reach it. It is
     * shared by every adapter instance.
     */
    static ChannelActionListener listener;
    /**
     * Boxed so that null can mean no current channel.
     */
    private Integer currentChannelHash;

    // Swallows touches so the progress bar cannot be dragged by the user
    private View.OnTouchListener blockTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            return true;
        }
    };
    /**
     * Resolved once in the constructor from the application context instead of on every bind or
     * focus change.
     */
    private int lightSideColor;
    private int darkSideColor;
    private int focusedColor;
    private int currentColor;

    public BaseChannelAdapter(ArrayList<Channel> channels) {
        super(channels);

        lightSideColor = IPTVApplication.getContext().getResources().getColor(R.color.channel_list_light_side);
        darkSideColor = IPTVApplication.getContext().getResources().getColor(R.color.channel_list_dark_side);
        focusedColor = IPTVApplication.getContext().getResources().getColor(R.color.channel_list_focused_item);
        currentColor = IPTVApplication.getContext().getResources().getColor(R.color.channel_list_current_item);
    }

    /**
     * One instance is shared by all cards. When a card loses focus it gets the current-channel
     * colors only if its tag matches currentChannelHash; otherwise it gets the default light and
     * dark sides.
     */
    private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                setFocusedColors(v);
            } else {
                if (currentChannelHash != null && currentChannelHash.equals(v.getTag()))
                    setCurrentColors(v);
                else
                    setDefaultColors(v);
            }
        }
    };

    /**
     * cardLayout must contain both side views. If findViewById finds either one missing, the call
     * on it throws.
     */
    private void setSideColors(View cardLayout, int left, int right) {
        cardLayout.findViewById(R.id.card_item_left_side).setBackgroundColor(left);
        cardLayout.findViewById(R.id.card_item_right_side).setBackgroundColor(right);
    }

    public void setDefaultColors(View v) {
        setSideColors(v, lightSideColor, darkSideColor);
    }

    public void setFocusedColors(View v) {
        setSideColors(v, focusedColor, focusedColor);
    }

    public void setCurrentColors(View v) {
        setSideColors(v, currentColor, currentColor);
    }

    /**
     * Only stores the hash. Cards already on screen get the new colors only when they are rebound
     * or lose focus.
     */
    public void setCurrentChannel(Channel channel) {
        if (channel != null)
            currentChannelHash = channel.hashCode();
        else
            currentChannelHash = null;
    }

    @Override
    public void onViewRecycled(BaseChannelViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the tag stops a reused card from matching the old channel. Clearing the
        // drawable drops the old logo before Picasso loads the next one. Resetting the colors is
        // what gives non-current cards their default sides, because onBindViewHolder only ever
        // paints the current channel.
        if (holder.cardView.getTag() != null) {
            holder.cardView.setTag(null);
        }
        holder.ivPicture.setImageDrawable(null);
        setDefaultColors(holder.cardView);
    }

    @Override
    public void onBindViewHolder(BaseChannelViewHolder holder, int position) {
        Channel channel = getItems().get(position);
        // Set before the color check below, which reads it back. The focus listener reads it later
        // as well.
        holder.cardView.setTag(channel.hashCode());
        holder.cardView.setOnFocusChangeListener(focusChangeListener);

        // blockTouchListener returns true, so the SeekBar never receives drags.
        holder.seekBarProgress.setOnTouchListener(blockTouchListener);

        // Upper-cases with the default locale. If getName returns null, this throws.
        holder.tvTitle.setText(channel.getName().toUpperCase());
        // Picasso shows the placeholder icon until the logo arrives. When this ImageView is
        // reused, Picasso cancels its earlier request so a slow old logo cannot overwrite the new
        // one.
        Picasso.with(holder.ivPicture.getContext())
                .load(channel.getLogo())
                .placeholder(R.drawable.ic_channel)
                .into(holder.ivPicture);
        holder.itemView.setFocusable(true);
        bindProgress(holder, channel);
        // Only the current channel is recolored here. Other cards rely on the reset in
        // onViewRecycled for their default colors.
        if (currentChannelHash != null && currentChannelHash.equals(holder.cardView.getTag()))
            setCurrentColors(holder.cardView);
        // Runs after the shared fields are filled, so a subclass's changes are applied on top of
        // them.
        bindProgramInfo(holder, channel);
    }

    @Override
    public void onBindViewHolder(BaseChannelViewHolder holder, int position, List<Object> payloads) {
        // An empty payload list means a full rebind. An ProgressPayload payload refreshes only
        // the times and progress, and other payload objects are ignored.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Several payloads may arrive together. Each ProgressPayload triggers its own
            // bindProgress, so duplicates only repeat the same refresh.
            for (Object object : payloads) {
                if (object instanceof ProgressPayload) {
                    bindProgress(holder, getItems().get(position));
                }
            }
        }
    }

    /**
     * Hook run at the end of every full bind. ChannelLockedAdapter uses it to show or hide the
     * lock overlay.
     */
    abstract void bindProgramInfo(BaseChannelViewHolder holder, Channel channel);

    /**
     * Clears the next-program views so a reused card keeps no text from its previous channel.
     * INVISIBLE keeps the icons' space in the layout.
     */
    void resetNext(BaseChannelViewHolder holder) {
        holder.ivNext.setVisibility(View.INVISIBLE);
        holder.ivTimerCircle.setVisibility(View.INVISIBLE);
        holder.tvNextProgram.setText(null);
        holder.tvNextProgramCategory.setText(null);
        holder.tvNextProgramCounter.setText(null);
    }

    /**
     * Hides the bar and blanks the current-program texts. The bar's progress value is left
     * unchanged but is not visible.
     */
    void resetProgress(BaseChannelViewHolder holder) {
        holder.seekBarProgress.setVisibility(View.INVISIBLE);
        holder.tvCurrentProgram.setText(null);
        holder.tvCurrentProgramCategory.setText(null);
        holder.tvCurrentProgramBegin.setText(null);
        holder.tvCurrentProgramEnd.setText(null);
    }

    /**
     * Also the only work done for a ProgressPayload, so every time-dependent field is set here.
     */
    void bindProgress(BaseChannelViewHolder holder, Channel channel) {
        Program current = channel.getCurrentProgram();
        Program next = channel.getNextProgram();
        if (current != null) {
            holder.tvCurrentProgram.setText(current.getTitle());
            holder.seekBarProgress.setVisibility(View.VISIBLE);
            holder.tvCurrentProgramCategory.setText(current.getCategory());
            holder.tvCurrentProgramBegin.setText(TimeUtil.formatClockTime(current.getStartAt()));
            holder.tvCurrentProgramEnd.setText(TimeUtil.formatClockTime(current.getStopAt()));

            // Start and stop are treated as epoch seconds, so the clock is converted from
            // milliseconds. Example: start 1000, stop 4600 and now 2800 give (2800 - 1000) / 3600
            // * 100 = 50. The value is negative before the start and above 100 after the stop. The
            // int cast truncates toward zero, and SeekBar clamps the result to its range.
            double progress = (System.currentTimeMillis() / 1000.0 - current.getStartAt())
                    / (current.getStopAt() - current.getStartAt()) * 100;

            holder.seekBarProgress.setProgress((int) progress);
        } else {
            resetProgress(holder);
        }

        if (next != null) {

            holder.ivNext.setVisibility(View.VISIBLE);
            holder.ivTimerCircle.setVisibility(View.VISIBLE);
            holder.tvNextProgram.setText(next.getTitle());
            holder.tvNextProgramCategory.setText(next.getCategory());
            // Seconds until the next program, using integer division of the clock. Example: start
            // 5000 at now 4100 gives 900, which formatDuration turns into the text placed in
            // time_remaining. A start already passed gives a negative count.
            String counter = IPTVApplication.getContext().getString(R.string.time_remaining,
                    TimeUtil.formatDuration(next.getStartAt() - (System.currentTimeMillis() / 1000)));
            holder.tvNextProgramCounter.setText(counter);
        } else {
            resetNext(holder);
        }
    }

    /**
     * Writes the static field through the instance, so the last call from any adapter sets the
     * listener for all of them.
     */
    public void setListener(ChannelActionListener listener) {
        this.listener = listener;
    }

    /**
     * Positions come from getAdapterPosition, which can be RecyclerView.NO_POSITION while the
     * adapter's data is changing.
     */
    public interface ChannelActionListener {
        void onChannelClick(View view, int position);

        void onChannelLongClick(View view, int position);

        void onFavoriteClick(View view, int position);
    }

    /**
     * The fields are filled by the matching binder during the constructor and are null again after
     * unbind.
     */
    static class BaseChannelViewHolder extends RecyclerView.ViewHolder {
        @Bind(R.id.channel_item_card_view)
        CardView cardView;
        @Bind(R.id.text_view_channel_title)
        TextView tvTitle;
        @Bind(R.id.text_view_channel_current_program)
        TextView tvCurrentProgram;
        @Bind(R.id.text_view_channel_current_program_category)
        TextView tvCurrentProgramCategory;
        @Bind(R.id.text_view_channel_next_program_category)
        TextView tvNextProgramCategory;
        @Bind(R.id.text_view_channel_current_program_begin)
        TextView tvCurrentProgramBegin;
        @Bind(R.id.text_view_channel_current_program_end)
        TextView tvCurrentProgramEnd;
        @Bind(R.id.text_view_channel_next_program)
        TextView tvNextProgram;
        @Bind(R.id.text_view_channel_next_program_counter)
        TextView tvNextProgramCounter;
        @Bind(R.id.image_view_channel_picture)
        ImageView ivPicture;
        @Bind(R.id.image_next)
        ImageView ivNext;
        @Bind(R.id.image_timer_circle)
        ImageView ivTimerCircle;
        @Bind(R.id.seekBar_channel_current_program_progress)
        SeekBar seekBarProgress;
        @Bind(R.id.image_favorite)
        ImageView ivFavorite;

        public BaseChannelViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }


}
