/*
 * Extends the settings binding with the switch: the base binder fills container and title first,
 * then the switch is found, stored, and given a checked-change listener that passes each new state
 * to the holder's onSwitchCheckedChanged.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife.Finder;

import com.lorranix.ngplayer.R;

public class SettingsAdapter$ViewHolderSwitch$$ViewBinder<T extends SettingsAdapter.ViewHolderSwitch> extends SettingsAdapter$ViewHolderSettings$$ViewBinder<T> {
  @Override public void bind(final Finder finder, final T target, Object source) {
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.settings_switch, "field 'settingsSwitch' and method 'onSwitchCheckedChanged'");
    target.settingsSwitch = finder.castView(view, R.id.settings_switch, "field 'settingsSwitch'");
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override public void onCheckedChanged(
          CompoundButton button,
          boolean checked
      ) {
        target.onSwitchCheckedChanged(checked);
      }
    });
  }

  @Override public void unbind(T target) {
    // The base unbind clears container and title before the switch field is released.
    super.unbind(target);

    target.settingsSwitch = null;
  }
}
