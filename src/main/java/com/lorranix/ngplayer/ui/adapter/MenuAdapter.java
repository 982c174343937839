/*
 * Lists menu titles as focusable cards that report clicks with their position and title. Each bind
 * installs a focus listener that paints the container and arrow in focus colors, or back to the
 * light side and white. onViewAttachedToWindow repeats the focused paint for a card that already
 * holds focus when attached. Titles come from the adapter's own list, and clicks go to one static
 * listener shared by every instance.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.graphics.Color;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.prefs.AppPrefs;

import java.util.ArrayList;

/**
 * Extends ModelListAdapter without type arguments, so holders arrive as RecyclerView.ViewHolder
 * and are cast to ViewHolder.
 */
public class MenuAdapter extends ModelListAdapter {

    private static MenuActionListener listener;
    /**
     * The same list is passed to the superclass. Its elements are assumed to be Strings; any other
     * type fails when bindMenuItem assigns titles.get(position).
     */
    private ArrayList<String> titles;

    public MenuAdapter(ArrayList titles) {
        super(titles);
        this.titles = titles;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMenuItem((ViewHolder) holder, position);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Paints only a card that has focus. An unfocused card keeps the colors bindMenuItem left.
        applyFocusColors((ViewHolder) holder);
    }

    public void applyFocusColors(ViewHolder holder) {
        if (holder.cardView.hasFocus()) {
            holder.menuContainer.setBackgroundColor(IPTVApplication.getContext().getResources().getColor(R.color.channel_list_focused_item));
            holder.menuArrow.setColorFilter(IPTVApplication.getContext().getResources().getColor(R.color.color_accent));
        }
    }

    public void bindMenuItem(ViewHolder holder, int position) {
        // A new listener is created on each bind and replaces the previous one. It looks views up
        // from v rather than from the holder, so it paints whichever card fires.
        holder.cardView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.findViewById(R.id.menu_item_container).setBackgroundColor(
                            IPTVApplication.getContext().getResources().getColor(R.color.channel_list_focused_item));
                    ((ImageView) v.findViewById(R.id.menu_item_arrow)).setColorFilter(
                            IPTVApplication.getContext().getResources().getColor(R.color.color_accent));
                } else {
                    // Unfocused cards use the channel list's light-side color, the same color
                    // BaseChannelAdapter uses for a card's default left side.
                    v.findViewById(R.id.menu_item_container).setBackgroundColor(
                            IPTVApplication.getContext().getResources().getColor(R.color.channel_list_light_side));
                    ((ImageView) v.findViewById(R.id.menu_item_arrow)).setColorFilter(Color.WHITE);
                }
            }
        });

        if (AppPrefs.getInstance().getUsername() == null)
            throw new RuntimeException("NUM");

        String title = titles.get(position);

        holder.menuTitle.setText(title);
        holder.itemView.setFocusable(true);
        // The arrow starts white on every bind. A card bound while focused gets the accent color
        // only from the attach or focus callbacks.
        holder.menuArrow.setColorFilter(Color.WHITE);
    }

    public void setClickListener(MenuActionListener clickListener) {
        // Assigns the static field, so setting it on one adapter changes it for every adapter.
        this.listener = clickListener;
    }

    public interface MenuActionListener {
        void onMenuItemClick(View view, int position, String title);
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item_menu, parent, false);
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @Bind(R.id.menu_item_card_view)
        CardView cardView;
        @Bind(R.id.menu_item_container)
        RelativeLayout menuContainer;
        @Bind(R.id.menu_item_title)
        TextView menuTitle;
        @Bind(R.id.menu_item_arrow)
        ImageView menuArrow;

        public ViewHolder(final View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The title is read from the TextView at click time, so it reflects this
                        // holder's last bind. The position may be NO_POSITION while the data is
                        // changing.
                        listener.onMenuItemClick(itemView, getAdapterPosition(), menuTitle.getText().toString());
                    }
                }
            });
        }
    }

}
