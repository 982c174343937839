/*
 * Connects the four menu card fields to their views by id for MenuAdapter.ViewHolder and nulls
 * them on unbind. Each lookup is required, so a layout missing one of the ids fails at bind with
 * the field named in the message. The cast gives cardView, menuContainer, menuTitle and menuArrow
 * their declared types.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.view.View;

import butterknife.ButterKnife;

import com.lorranix.ngplayer.R;

public class MenuAdapter$ViewHolder$$ViewBinder<T extends MenuAdapter.ViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.menu_item_card_view, "field 'cardView'");
    target.cardView = finder.castView(view, R.id.menu_item_card_view, "field 'cardView'");
    view = finder.findRequiredView(source, R.id.menu_item_container, "field 'menuContainer'");
    target.menuContainer = finder.castView(view, R.id.menu_item_container, "field 'menuContainer'");
    view = finder.findRequiredView(source, R.id.menu_item_title, "field 'menuTitle'");
    target.menuTitle = finder.castView(view, R.id.menu_item_title, "field 'menuTitle'");
    view = finder.findRequiredView(source, R.id.menu_item_arrow, "field 'menuArrow'");
    target.menuArrow = finder.castView(view, R.id.menu_item_arrow, "field 'menuArrow'");
  }

  @Override public void unbind(T target) {
    target.cardView = null;
    target.menuContainer = null;
    target.menuTitle = null;
    target.menuArrow = null;
  }
}
