/*
 * Shows channels as cards that a lock overlay covers until the PIN is verified. Holders are
 * inflated from card_item_locked_channel with the favorite icon removed. Each full bind ends in
 * bindProgramInfo, which reads AppPrefs at that moment to show or hide the overlay. Clicks and
 * long clicks pass the item view and its adapter position to the shared listener.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.prefs.AppPrefs;

import java.util.ArrayList;

public class ChannelLockedAdapter extends BaseChannelAdapter {

    public ChannelLockedAdapter(ArrayList<Channel> channels) {
        super(channels);
    }

    private void showLockedOverlay(ChannelLockedViewHolder holder) {
        holder.lockedOverlay.setVisibility(View.VISIBLE);
    }

    private void hideLockedOverlay(ChannelLockedViewHolder holder) {
        holder.lockedOverlay.setVisibility(View.GONE);
    }

    @Override
    public BaseChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createLockedViewHolder(parent, viewType);
    }

    /**
     * Checked on each bind, so cards already shown keep their overlay state after the PIN state
     * changes until they are rebound.
     */
    @Override
    void bindProgramInfo(BaseChannelViewHolder holder, Channel channel) {
        if (!AppPrefs.getInstance().isPinVerified()) {
            // The cast holds because onCreateViewHolder only creates ChannelLockedViewHolder.
            showLockedOverlay((ChannelLockedViewHolder) holder);
        } else {
            hideLockedOverlay((ChannelLockedViewHolder) holder);
        }
    }

    public BaseChannelViewHolder createLockedViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_locked_channel, parent, false);
        return new ChannelLockedViewHolder(view);
    }

    static class ChannelLockedViewHolder extends BaseChannelAdapter.BaseChannelViewHolder {
        @Bind(R.id.card_item_locked_overlay)
        RelativeLayout lockedOverlay;

        public ChannelLockedViewHolder(final View itemView) {
            super(itemView);
            // Binds the overlay and, through the base binder that this binder extends, the base
            // fields once more.
            ButterKnife.bind(this, itemView);
            ((ViewGroup) ivFavorite.getParent()).removeView(ivFavorite);


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onChannelClick(itemView, getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null)
                        listener.onChannelLongClick(itemView, getAdapterPosition());

                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }


}
