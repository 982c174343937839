/*
 * Binds NGMenu's list, title text and back button to its fields and sends back-button clicks to
 * backButtonPressed; unbind clears those field references.
 */
package com.lorranix.ngplayer.ui.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.lorranix.ngplayer.R;

public class NGMenu$$ViewBinder<T extends NGMenu> implements ButterKnife.ViewBinder<T> {
    @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = (View) finder.findRequiredView(source, R.id.menu_list, "field 'menuList'");
        target.menuList = finder.castView(view, R.id.menu_list, "field 'menuList'");
        view = (View) finder.findRequiredView(source, R.id.menu_current_menu_title, "field 'currentMenuTitle'");
        target.currentMenuTitle = finder.castView(view, R.id.menu_current_menu_title, "field 'currentMenuTitle'");
        // One view serves both the backButton field and the click handler, so the listener is
        // attached to this same found view.
        view = (View) finder.findRequiredView(source, R.id.menu_back_button, "field 'backButton' and method 'backButtonPressed'");
        target.backButton = finder.castView(view, R.id.menu_back_button, "field 'backButton'");
        // DebouncingOnClickListener collapses clicks arriving before the previous one has been
        // handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.backButtonPressed();
            }
        });
    }

    /**
     * Only the fields are nulled; the click listener from bind stays on the button view.
     */
    @Override public void unbind(T target) {
        target.menuList = null;
        target.currentMenuTitle = null;
        target.backButton = null;
    }
}
