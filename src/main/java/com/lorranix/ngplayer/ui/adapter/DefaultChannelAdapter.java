/*
 * Supplies channel cards for a list built on BaseChannelAdapter, inflating the default card layout
 * and showing each channel's favorite state as a filled or outlined star. Holder creation goes
 * through createChannelViewHolder, so every holder this adapter binds is a
 * DefaultChannelViewHolder. Each holder sends the card's click and long click, plus a click on the
 * star, to the inherited listener along with the card view and the row's adapter position.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.model.Channel;

import java.util.ArrayList;

public class DefaultChannelAdapter extends BaseChannelAdapter {

    public DefaultChannelAdapter(ArrayList<Channel> channels) {
        super(channels);
    }

    private void showFavorite(DefaultChannelViewHolder holder) {
        holder.ivFavorite.setImageResource(R.drawable.ic_star);
    }

    private void showNotFavorite(DefaultChannelViewHolder holder) {
        holder.ivFavorite.setImageResource(R.drawable.ic_star_border);
    }

    @Override
    public BaseChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChannelViewHolder(parent, viewType);
    }

    @Override
    void bindProgramInfo(BaseChannelViewHolder baseHolder, Channel channel) {
        // The cast holds because onCreateViewHolder only returns holders made by
        // createChannelViewHolder.
        DefaultChannelAdapter.DefaultChannelViewHolder holder = (DefaultChannelViewHolder) baseHolder;

        // A channel whose isFavorite() is true shows the filled star; any other shows the outlined
        // star.
        if (channel.isFavorite()) {
            showFavorite(holder);
        }
        else {
            showNotFavorite(holder);
        }

        bindProgress(baseHolder, channel);
    }

    public BaseChannelViewHolder createChannelViewHolder(ViewGroup parent, int type) {
        // attachToRoot is false, so the card comes back unattached and RecyclerView adds it to the
        // parent itself.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_default_channel, parent, false);
        return new DefaultChannelViewHolder(rootView);
    }

    static class DefaultChannelViewHolder extends BaseChannelViewHolder {

        public DefaultChannelViewHolder(final View itemView) {
            super(itemView);
            // The position is read when the click happens rather than captured here, so it follows
            // the row if items move after binding; with no listener set the click does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null)
                        listener.onChannelClick(itemView, getAdapterPosition());
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener != null)
                        listener.onChannelLongClick(itemView, getAdapterPosition());
                    // Returning true consumes the long press, so no ordinary click is delivered
                    // for the same gesture.
                    return true;
                }
            });

            // A tap on the star goes to its own callback instead of the card's click handler.
            ivFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onFavoriteClick(itemView, getAdapterPosition());
                }
            });
        }
    }
}
