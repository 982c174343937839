/*
 * Shows the settings list. onCreateView inflates the layout and binds the RecyclerView field, then
 * setupRecyclerView gives it a vertical LinearLayoutManager, a divider decoration and a new
 * SettingsAdapter. newInstance takes no arguments, so every instance starts the same way.
 */
package com.lorranix.ngplayer.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.ui.adapter.SettingsAdapter;

public class SettingsFragment extends Fragment {

    @Bind(R.id.settings_recycler_view)
    RecyclerView settingsRecyclerView;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    private void setupRecyclerView() {
        SettingsAdapter settingsAdapter = new SettingsAdapter();
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself on updates.
        settingsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        settingsRecyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // Replaces the default divider with the app's line_divider drawable between vertical
        // items.
        itemDecoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        settingsRecyclerView.addItemDecoration(itemDecoration);
        settingsRecyclerView.setAdapter(settingsAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The field must be bound here, because setupRecyclerView dereferences it.
        ButterKnife.bind(this, view);

        setupRecyclerView();

        return view;
    }
}
