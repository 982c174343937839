/*
 * Shows a fixed four-row settings screen: two switch rows for starting after boot and alphabetical
 * sorting, and two text rows for the app version and a serial built from the stored username. Each
 * position is its own view type, so onCreateViewHolder picks the layout and, for switch rows, the
 * preference writer by position, while onBindViewHolder fills in texts and current values by the
 * same position. Switch changes flow from the holder's checked-change callback through a
 * SwitchListener into AppPrefs. Tapping a text row copies its subtitle to the clipboard.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;

import com.lorranix.ngplayer.IPTVApplication;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.util.AppUtils;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemViewType(int position) {
        // Position and view type are the same number, so each row gets a holder built for it, and
        // a recycled holder only returns to its own row.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolderSettings holder = null;
        // Only types 0 to 3 create a holder, matching the four rows from getItemCount; both switch
        // rows use the same layout and differ only in which AppPrefs setter their listener calls.
        switch (viewType) {
            case 0:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_switch, parent, false);
                holder = new ViewHolderSwitch(view, new SwitchListener() {
                    @Override
                    public void onValueChanged(boolean newValue) {
                        AppPrefs.getInstance().setStartAfterBoot(newValue);
                    }
                });
                break;
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_switch, parent, false);
                holder = new ViewHolderSwitch(view, new SwitchListener() {
                    @Override
                    public void onValueChanged(boolean newValue) {
                        AppPrefs.getInstance().setAlphabeticalSort(newValue);
                    }
                });
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_text, parent, false);
                holder = new ViewHolderText(view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_item_text, parent, false);
                holder = new ViewHolderText(view);
                break;
        }
        return holder;
    }

    /**
     * The focus listener is set on each bind; v is the container itself, so findViewById on its
     * own id returns it, and the row background switches between the focused color and
     * transparent.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolderSettings) holder)
                .container
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus)
                            v.findViewById(R.id.preference_container).setBackgroundColor(IPTVApplication.getContext().getResources().getColor(R.color.channel_list_focused_item));
                        else
                            v.findViewById(R.id.preference_container).setBackgroundColor(IPTVApplication.getContext().getResources().getColor(android.R.color.transparent));
                    }
                });
        switch (position) {
            // setChecked fires the switch's checked-change listener when the state actually
            // changes, so binding a different stored value writes that same value back through the
            // row's listener.
            case 0:
                ((ViewHolderSwitch) holder).title.setText(IPTVApplication.getContext().getResources().getString(R.string.settings_start_after_boot));
                ((ViewHolderSwitch) holder).settingsSwitch.setChecked(AppPrefs.getInstance().isStartAfterBoot());
                break;

            case 1:
                ((ViewHolderSwitch) holder).title.setText(IPTVApplication.getContext().getResources().getString(R.string.settings_sort_alphabetically));
                ((ViewHolderSwitch) holder).settingsSwitch.setChecked(AppPrefs.getInstance().isAlphabeticalSort());
                break;

            // Text rows set the container background to transparent on every bind.
            case 2:
                ((ViewHolderText) holder)
                        .title
                        .setText(IPTVApplication.getContext().getResources().getString(R.string.settings_app_version));
                ((ViewHolderText) holder).subTitle.setText("4.4");

                ((ViewHolderText) holder)
                        .container
                        .setBackgroundColor(IPTVApplication.getContext().getResources().getColor(android.R.color.transparent));
                break;
            // The serial shown is the stored username passed through AppUtils.formatSerial.
            case 3:
                ((ViewHolderText) holder).title.setText(IPTVApplication.getContext().getResources().getString(R.string.settings_serial_number));
                ((ViewHolderText) holder).subTitle.setText(AppUtils.formatSerial(AppPrefs.getInstance().getUsername()));

                ((ViewHolderText) holder)
                        .container
                        .setBackgroundColor(IPTVApplication.getContext().getResources().getColor(android.R.color.transparent));
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Fixed count; each position from 0 to 3 needs a matching case in both switches above.
        return 4;
    }

    /**
     * Lets each switch row decide which preference a change is written to.
     */
    private interface SwitchListener {
        void onValueChanged(boolean newValue);
    }

    static class ViewHolderSettings extends RecyclerView.ViewHolder {
        @Bind(R.id.preference_container)
        View container;

        @Bind(R.id.settings_title)
        TextView title;

        ViewHolderSettings(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    static class ViewHolderSwitch extends ViewHolderSettings {
        @Bind(R.id.settings_switch)
        SwitchCompat settingsSwitch;

        /**
         * May be null, in which case switch changes are not passed on.
         */
        SwitchListener listener;

        ViewHolderSwitch(View itemView, SwitchListener listener) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            this.listener = listener;
            // Tapping anywhere on the row flips the switch, which fires onSwitchCheckedChanged and
            // saves the new value.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (settingsSwitch.isChecked())
                        settingsSwitch.setChecked(false);
                    else
                        settingsSwitch.setChecked(true);
                }
            });
        }

        /**
         * Reached through the checked-change listener installed when the holder is bound to its
         * views.
         */
        @OnCheckedChanged(R.id.settings_switch)
        public void onSwitchCheckedChanged(boolean checked) {
            if (listener != null)
                listener.onValueChanged(checked);
        }
    }

    static class ViewHolderText extends ViewHolderSettings {

        @Bind(R.id.settings_subtitle)
        TextView subTitle;

        ViewHolderText(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // The row's title becomes the clip label and its subtitle the copied text, followed by
            // a long toast confirming the copy.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboardManager = (ClipboardManager) IPTVApplication.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText(title.getText().toString(), subTitle.getText().toString());
                    clipboardManager.setPrimaryClip(clipData);

                    Toast.makeText(IPTVApplication.getContext(), IPTVApplication.getContext().getString(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
