/*
 * Base adapter that keeps its own list of items and sends RecyclerView change notifications when
 * items are replaced, removed or cleared.
 */
package com.lorranix.ngplayer.ui.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final ArrayList<T> items;

    public ModelListAdapter(ArrayList<T> items) {
        // Copies the given list so later changes to the caller's list don't reach the adapter.
        this.items = new ArrayList<>(items);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int positionOf(T ch) {
        return items.indexOf(ch);
    }

    public void setItems(List<T> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void removeItem(T item) {
        // The position is taken before removal because indexOf can no longer find the item
        // afterwards.
        int pos = positionOf(item);
        items.remove(item);

        notifyItemRemoved(pos);
    }

    public T getItem(int pos) {
        return items.get(pos);
    }

    public ArrayList<T> getItems() {
        // Returns the backing list itself, so edits made through it skip the change notifications.
        return items;
    }

    public void clear() {
        int size = getItemCount();
        if (items != null)
            items.clear();
        notifyItemRangeRemoved(0, size);
    }

}
