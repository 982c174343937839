/*
 * Implements a D-pad-driven channel menu: a HorizontalPicker of category names sits above a
 * RecyclerView of channel rows. Callers supply names with setCategories, addCategory and
 * removeCategory, and rows with setChannels. Picker selections are reported to
 * ChannelMenuListener.onCategorySelected. dispatchKeyEvent sends left and right to the picker and
 * up and down to the list, where focus wraps from one end of the list to the other.
 * savedCategoryIndex remembers the category of the last clicked channel so that hide can return
 * the picker to it, and rows are looked up by a view tag equal to the channel's hashCode.
 */
package com.lorranix.ngplayer.ui.view;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.model.Channel;
import com.lorranix.ngplayer.ui.adapter.BaseChannelAdapter;
import com.lorranix.ngplayer.ui.adapter.ChannelLockedAdapter;
import com.lorranix.ngplayer.ui.adapter.DefaultChannelAdapter;
import com.lorranix.ngplayer.ui.adapter.ProgressPayload;
import com.wefika.horizontalpicker.HorizontalPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

public class ChannelMenu extends LinearLayout {

    /**
     * The listener is null-checked in the picker callbacks, show and hide, but not in the adapter
     * click callbacks, so it must be set before any row can be clicked.
     */
    public interface ChannelMenuListener {
        void onShown();

        void onChannelSelected(Channel selected);

        void onCategorySelected(String category);

        void onHidden();

        void onChannelOptionsRequested(Channel selected);

        void onFavoriteToggled(Channel selected);
    }

    @Bind(R.id.channel_layout_channels_list)
    RecyclerView mRecyclerView;
    @Bind(R.id.picker)
    HorizontalPicker picker;
    @Bind(R.id.picker_left_arrow)
    View leftArrow;
    @Bind(R.id.picker_right_arrow)
    View rightArrow;

    private BaseChannelAdapter adapter;
    private Channel currentChannel;
    private ChannelMenuListener listener;
    private ArrayList<Channel> channels;
    /**
     * This is the picker index of the category the last clicked channel came from. hide restores
     * it, and insertions and removals shift it so that it keeps naming the same category.
     */
    private int savedCategoryIndex;
    /**
     * Holds the time in ms of the last accepted up or down press, used for throttling. It is reset
     * to 0 on key-up so the next press passes at once.
     */
    private long lastKeyEventTime = 0;
    /**
     * This is a position among the laid-out child views, not an adapter position. prepareShow
     * captures it and restoreFocus reapplies it.
     */
    private int focusedChildIndex;
    /**
     * True while a scroll-to-end-and-focus listener is pending. It stops repeated edge presses
     * from stacking more listeners.
     */
    private boolean scrolling;

    public ChannelMenu(Context context) {
        super(context);
        // isInEditMode is true in a layout preview, where init is skipped, so no views, picker or
        // adapter exist.
        if (!isInEditMode()) {
            init(context);
        }
    }

    public ChannelMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }


    private void init(Context context) {
        View root = inflate(context, R.layout.channel_menu_layout, this);
        // The fields must be bound before setupPicker and setupRecyclerView, because both
        // dereference picker and mRecyclerView.
        ButterKnife.bind(this, root);
        this.setOrientation(LinearLayout.VERTICAL);
        this.setFocusable(true);
        setupPicker();
        setupRecyclerView();
    }


    /**
     * Does nothing when the selection is already at the requested end. A simulated key lets the
     * picker step by itself; the other path sets the index directly and then sends a center press,
     * which makes the picker report its item through the click listener.
     */
    private void moveSelection(boolean toLeft, boolean simulateKeyEvent) {
        if (toLeft) {
            if (picker.getSelectedItem() != 0) {
                // Simulate the physical key press
                if (simulateKeyEvent)
                    picker.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
                    // Or just decrease the value
                else {
                    // The direct step left only happens from index 2 or above: index 3 becomes 2,
                    // while index 1 stays at 1 and item 1 is reported again.
                    if (picker.getSelectedItem() > 1)
                        picker.setSelectedItem(picker.getSelectedItem() - 1);
                    picker.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                }
            }
        } else {
            if (picker.getSelectedItem() != picker.getValues().length - 1) {
                // Also simulate physical press
                if (simulateKeyEvent)
                    picker.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
                // Or just increase
                else {
                    // Stepping right requires at least two values beyond the current index. With 5
                    // values, index 2 becomes 3, but index 3 stays at 3.
                    if (picker.getValues().length > picker.getSelectedItem() + 2)
                        picker.setSelectedItem(picker.getSelectedItem() + 1);
                    picker.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                }
            }
        }
    }

    /**
     * Returns true, meaning consumed, for presses dropped by the throttle and for wrap-around
     * moves. Otherwise it returns the result of LinearLayout's normal dispatch, which moves focus
     * down.
     */
    private boolean handleDownKey(KeyEvent event, long eventTime) {
        boolean result = true;
        // Throttling down key events to the speed of 10 in second
        if (lastKeyEventTime < eventTime - 95) {
            lastKeyEventTime = eventTime;

            // When user hit down key at the bottom of list
            if (isAtBottomEdge()) {
                // When only some items are laid out, the first row has no view yet, so it has to
                // be scrolled into existence before it can take focus.
                if (mRecyclerView.getChildCount() == adapter.getItemCount()) { // cycle list if all children are visible
                    mRecyclerView.getLayoutManager().findViewByPosition(0).requestFocus();
                } else {
                    // While a wrap scroll is still pending, further edge presses are consumed
                    // without adding another listener.
                    if (!scrolling)
                        scrollToFirstAndFocus();
                }
            } else {
                result = super.dispatchKeyEvent(event);
            }
        }
        return result;
    }


    /**
     * Mirrors handleDownKey at the top edge, wrapping focus to the last row under the same
     * throttle.
     */
    private boolean handleUpKey(KeyEvent event, long eventTime) {
        boolean result = true;
        if (lastKeyEventTime < eventTime - 95) {
            lastKeyEventTime = eventTime;
            // When user hit up key at the top of list
            if (isAtTopEdge()) {
                if (mRecyclerView.getChildCount() == adapter.getItemCount()) { // cycle list if all children are visible
                    // findViewByPosition takes an adapter position. Here every item is laid out,
                    // so childCount - 1 is also the last adapter position.
                    mRecyclerView.getLayoutManager().findViewByPosition(mRecyclerView.getChildCount() - 1).requestFocus();
                } else {
                    if (!scrolling)
                        scrollToLastAndFocus();
                }
            } else {
                result = super.dispatchKeyEvent(event);
            }
        }
        return result;
    }

    /**
     * Adds a name only if it is absent. It then tries to keep both the picker selection and
     * savedCategoryIndex on the same names after re-sorting. Null input is ignored; for a
     * duplicate, the values are left as they are but the arrows are still refreshed.
     */
    private void insertCategory(String category) {
        if (category != null) {
            ArrayList<CharSequence> categories = new ArrayList<>(picker.getValues().length + 1);
            categories.addAll(Arrays.asList(picker.getValues()));

            if (!categories.contains(category)) {
                int previouslySelectedCategory = picker.getSelectedItem();

                categories.add(category);

                // Special categories are taken out before sorting and put back at fixed positions
                boolean hasFavorite = categories.remove(getResources().getString(R.string.category_favorites_upper));
                // hasAll is also forced true when Favorites was present, so All is re-added at
                // index 0 whenever Favorites goes back in at index 1.
                boolean hasAll = categories.remove(getResources().getString(R.string.category_all_upper)) || hasFavorite;
                boolean hasLocked = categories.remove(getResources().getString(R.string.category_locked_upper));

                // Sorting categories
                Collections.sort(categories, new Comparator<CharSequence>() {
                    @Override
                    public int compare(CharSequence o1, CharSequence o2) {
                        return ((String) o2).compareTo((String) o1);
                    }
                });

                if (hasAll) {
                    categories.add(0, getResources().getString(R.string.category_all_upper));
                }

                if (!category.equalsIgnoreCase(getResources().getString(R.string.category_locked_upper)) && !hasAll) {
                    previouslySelectedCategory++;
                }

                if (hasFavorite) {
                    categories.add(1, getResources().getString(R.string.category_favorites_upper));
                }

                if (hasLocked) {
                    // Locked is always placed last, after the sorted ordinary names.
                    categories.add(categories.size(), getResources().getString(R.string.category_locked_upper));
                }

                picker.setValues(categories.toArray(new CharSequence[categories.size()]));

                // If current category is greater than one we just added shift them by one
                if (savedCategoryIndex >= categories.indexOf(category)) {
                    savedCategoryIndex++;
                }

                // If the previously selected category is greater than the one we added shift it by one
                // We check for the index to determine if it was shifted
                if (previouslySelectedCategory >= categories.indexOf(category))
                    picker.setSelectedItem(++previouslySelectedCategory);
                    // If it's just ordinary restore the index of previously selected category
                else
                    picker.setSelectedItem(previouslySelectedCategory);
            }
            updateArrows();
        }
    }

    /**
     * Matching is exact and case-sensitive through equals on the picker's value, unlike
     * indexOfCategory, which ignores case. Null always yields false.
     */
    private boolean hasCategory(String category) {
        boolean result = false;
        if (category != null) {
            for (int i = 0; i < picker.getValues().length; i++) {
                if (picker.getValues()[i].equals(category)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Removes the first value equal to the name. This method does not touch the selected index or
     * savedCategoryIndex; callers adjust both afterwards.
     */
    private void removeCategoryFromPicker(String category) {
        if (category != null) {

            ArrayList<CharSequence> categories = new ArrayList<>(picker.getValues().length);
            categories.addAll(Arrays.asList(picker.getValues()));
            categories.remove(category);

            picker.setValues(categories.toArray(new CharSequence[categories.size()]));
            updateArrows();
        }
    }

    /**
     * Performs a case-insensitive lookup. It returns -1 for null or no match, and removeCategory
     * and setCurrentCategory treat -1 as "not present".
     */
    private int indexOfCategory(String category) {
        if (category != null) {
            for (int i = 0; i < picker.getValues().length; i++)
                if (picker.getValues()[i].toString().equalsIgnoreCase(category))
                    return i;
        }
        return -1;
    }

    /**
     * Only a row currently laid out can be found, so a channel that is off screen is left
     * unchanged here. Any color filter is cleared before the filled star is shown and pulsed.
     */
    private void animateFavorite(Channel channel) {
        ImageView favoriteView = findChannelView(channel);
        if (favoriteView != null) {
            favoriteView.clearColorFilter();
            favoriteView.setImageResource(R.drawable.ic_star);
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
            favoriteView.startAnimation(animation);
        }
    }


    /**
     * The hashCode is boxed to Integer because findViewWithTag matches with equals against the
     * stored tag object. Two channels with equal hashCodes resolve to whichever row is found
     * first.
     */
    private ImageView findChannelView(Channel channel) {
        Integer tag = channel.hashCode();
        ImageView favoriteView = null;
        View channelView = this.mRecyclerView.findViewWithTag(tag);
        if (channelView != null) {
            favoriteView = (ImageView) channelView.findViewById(R.id.image_favorite);
        }
        return favoriteView;
    }

    /**
     * The selection and click callbacks share one handler, which reports a name and refreshes the
     * arrows. With no listener set, nothing happens, not even the arrow update.
     */
    private void setupPicker() {
        final HorizontalPicker.OnItemSelected onItemSelected = new HorizontalPicker.OnItemSelected() {
            @Override
            public void onItemSelected(int i) {
                if (listener != null) {
                    // An index inside the values is reported as it is, an index one past the end
                    // reports the last value, and any other index reports value 0. With 3 values,
                    // i = 3 reports value 2.
                    if (i >= 0 && i < picker.getValues().length)
                        listener.onCategorySelected(picker.getValues()[i].toString());
                    else if (i > 0 && i - 1 < picker.getValues().length)
                        listener.onCategorySelected(picker.getValues()[i - 1].toString());
                    else
                        listener.onCategorySelected(picker.getValues()[0].toString());
                    updateArrows();
                }
            }
        };
        picker.setOnItemSelectedListener(onItemSelected);
        // The center presses this class simulates reach the picker's click listener, which reports
        // the selected item the same way.
        picker.setOnItemClickedListener(new HorizontalPicker.OnItemClicked() {
            @Override
            public void onItemClicked(int i) {
                onItemSelected.onItemSelected(i);
            }
        });
        // Keeping the picker unfocusable leaves D-pad focus in the list; the picker only moves
        // when dispatchKeyEvent or the arrow clicks call moveSelection.
        picker.setFocusable(false);
    }

    /**
     * Starts with an empty DefaultChannelAdapter. refreshChannels may later swap in a
     * ChannelLockedAdapter.
     */
    private void setupRecyclerView() {
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(llm);
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getResources().getDrawable(R.drawable.line_divider));
        mRecyclerView.addItemDecoration(decoration);
        adapter = new DefaultChannelAdapter(new ArrayList<Channel>());
        mRecyclerView.setAdapter(adapter);
        // Each new adapter needs its own callbacks, which is why refreshChannels calls
        // setupAdapterListener again after every swap.
        setupAdapterListener();
        RecyclerView.ItemAnimator animator = mRecyclerView.getItemAnimator();
        // Change animations are turned off, so the whole-range notifyItemRangeChanged calls in
        // prepareShow and reloadChannelAdapter rebind rows in place without the change animation.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
    }

    /**
     * The callbacks read the adapter field when a click happens, so positions are resolved against
     * whichever adapter is current at that time.
     */
    private void setupAdapterListener() {
        adapter.setListener(new BaseChannelAdapter.ChannelActionListener() {
            @Override
            public void onChannelClick(View view, int pos) {
                Channel selected = adapter.getItem(pos);
                // Recording the picker index here is what lets hide return to this channel's
                // category after the user browses other categories.
                savedCategoryIndex = picker.getSelectedItem();
                listener.onChannelSelected(selected);
            }

            @Override
            public void onChannelLongClick(View view, int pos) {
                Channel selected = adapter.getItem(pos);
                listener.onChannelOptionsRequested(selected);
            }

            @Override
            public void onFavoriteClick(View view, int pos) {
                Channel selected = adapter.getItem(pos);
                listener.onFavoriteToggled(selected);
            }
        });
    }

    /**
     * Focuses the first laid-out row, which is adapter item 0 only when the list is scrolled to
     * the top. Nothing happens while the menu is not VISIBLE.
     */
    private void focusFirstChild() {
        if (mRecyclerView != null && isVisibleToUser() && mRecyclerView.getChildAt(0) != null)
            mRecyclerView.getChildAt(0).requestFocus();
    }


    private void focusLastChild() {
        if (mRecyclerView != null && isVisibleToUser() && mRecyclerView.getChildCount() > 0) {
            View lastChild = mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1);
            if (lastChild != null)
                lastChild.requestFocus();
        }
    }

    /**
     * If the row is on screen, it is focused and no scroll happens. Otherwise a one-shot listener
     * focuses the row once a scroll brings it into view, and the scrollToPosition below causes
     * that scroll. In touch mode no focus is requested, but the list still scrolls. The index into
     * channels is used as the adapter position, matching setItems(channels) in refreshChannels.
     */
    private void focusCurrentChannel() {
        if (currentChannel != null) {
            if (!isInTouchMode()) {
                View channelView = mRecyclerView.findViewWithTag(currentChannel.hashCode());
                if (channelView != null) {
                    channelView.requestFocus();
                    return;
                } else {
                    // Focus the current channel once it has been scrolled into view
                    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            View channelView = mRecyclerView.findViewWithTag(currentChannel.hashCode());
                            if (channelView != null) {
                                channelView.requestFocus();
                                mRecyclerView.removeOnScrollListener(this);
                            }
                        }
                    };
                    mRecyclerView.addOnScrollListener(onScrollListener);
                }
            }
            if (channels.contains(currentChannel))
                mRecyclerView.getLayoutManager().scrollToPosition(channels.indexOf(currentChannel));
        }
    }

    /**
     * Tells the adapter which channel is current for later binds, then recolors the rows already
     * laid out. The current channel's row gets current colors and every other row gets default
     * colors. When currentChannel is null, every row is reset to the defaults.
     */
    private void refreshCurrentChannel() {
        adapter.setCurrentChannel(currentChannel);
        if (mRecyclerView != null) {
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                View view = mRecyclerView.getChildAt(i);
                if (view.getTag() != null) {
                    if (currentChannel != null && view.getTag().equals(currentChannel.hashCode())) {
                        // A focused row is left alone so that its focused look is not overwritten.
                        if (!view.isFocused()) {
                            adapter.setCurrentColors(view);
                        }
                    } else {
                        adapter.setDefaultColors(view);
                    }
                } else adapter.setDefaultColors(view);
            }
        }
    }

    /**
     * Stores the child index of the row holding focus, or 0 if no row has focus; if more than one
     * row matches, the last one wins.
     */
    private void saveFocusedChild() {
        focusedChildIndex = 0;
        if (mRecyclerView != null) {
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                if (mRecyclerView.getChildAt(i) != null && mRecyclerView.getChildAt(i).hasFocus())
                    focusedChildIndex = i;
            }
        }
    }

    /**
     * Jumps to adapter position 0 and, outside touch mode, focuses the first row once it is laid
     * out. RecyclerView reports a jump through onScrolled after layout, which is why both
     * callbacks check for idle. The listener removes itself and clears scrolling only once child 0
     * shows item 0.
     */
    private void scrollToFirstAndFocus() {
        if (!isInTouchMode()) {
            RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

                private void focusIfIdle(RecyclerView recyclerView) {
                    if (isFirstChannelSelected()) {
                        focusFirstChild();
                        scrolling = false;
                        recyclerView.removeOnScrollListener(this);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (mRecyclerView != null) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) focusIfIdle(recyclerView);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (mRecyclerView != null) {
                        mRecyclerView.stopScroll();
                        if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            focusIfIdle(recyclerView);
                        }
                    }
                }
            };
            mRecyclerView.addOnScrollListener(onScrollListener);
            // scrolling is set only outside touch mode, so in touch mode edge presses are never
            // blocked by it.
            scrolling = true;

        }
        // The jump happens in touch mode as well; only the follow-up focus is skipped.
        mRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Mirrors scrollToFirstAndFocus for the last adapter position, and finishes once the last
     * child shows the last item.
     */
    private void scrollToLastAndFocus() {
        if (!isInTouchMode()) {
            RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

                private void focusIfIdle(RecyclerView recyclerView) {
                    if (isLastChannelSelected()) {
                        focusLastChild();
                        scrolling = false;
                        recyclerView.removeOnScrollListener(this);
                    }
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (mRecyclerView != null) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) focusIfIdle(recyclerView);
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    if (mRecyclerView != null) {
                        mRecyclerView.stopScroll();
                        if (mRecyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            focusIfIdle(recyclerView);
                        }
                    }
                }
            };
            mRecyclerView.addOnScrollListener(onScrollListener);
            scrolling = true;

        }
        mRecyclerView.getLayoutManager().scrollToPosition(adapter.getItemCount() - 1);
    }

    /**
     * True only with at least two items, when the first child has focus and shows adapter item 0.
     * With a single item, both edge checks are false, so up and down use normal dispatch.
     */
    private boolean isAtTopEdge() {
        return mRecyclerView.getLayoutManager().getItemCount() > 1 &&
                mRecyclerView.getChildAt(0).hasFocus() &&
                isFirstChannelSelected();
    }

    /**
     * Compares the first child's tag with the hashCode of adapter item 0, which is true when the
     * list sits at the very top.
     */
    private boolean isFirstChannelSelected() {
        return mRecyclerView.getChildAt(0).getTag().equals(adapter.getItem(0).hashCode());
    }

    private boolean isAtBottomEdge() {
        return mRecyclerView.getLayoutManager().getItemCount() > 1 &&
                mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1).hasFocus() &&
                isLastChannelSelected();
    }

    private boolean isLastChannelSelected() {
        return mRecyclerView.getChildAt(mRecyclerView.getChildCount() - 1).getTag().equals(adapter.getItem(adapter.getItemCount() - 1).hashCode());
    }

    /**
     * Saves the child index that had focus, asks the adapter to rebind every item, and restores
     * focus to that same child index after the next layout with a non-zero size. The listener
     * stays attached through zero-size layouts until a real one arrives.
     */
    private void prepareShow() {
        if (isVisibleToUser())
            saveFocusedChild();
        if (adapter != null) {
            if (mRecyclerView != null && mRecyclerView.getViewTreeObserver() != null)
                mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mRecyclerView != null) {
                            final int width = mRecyclerView.getWidth();
                            final int height = mRecyclerView.getHeight();
                            if (width > 0 && height > 0) { // Wait for initial layout
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }
                                restoreFocus();
                            }
                        }
                    }
                });
            // The rebind is requested after the listener is registered, so the layout it triggers
            // is seen by that listener.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }
    }

    /**
     * The index is a child position, so the same screen slot regains focus even if a different
     * channel now occupies it.
     */
    private void restoreFocus() {
        if (isVisibleToUser() && !isInTouchMode() && mRecyclerView.getChildAt(focusedChildIndex) != null)
            mRecyclerView.getChildAt(focusedChildIndex).requestFocus();
    }

    /**
     * Runs when the last channel of the selected category is removed. It drops that category,
     * adjusts the selection and savedCategoryIndex, and then sends a center press so the new
     * selection is reported.
     */
    private void onCategoryRemoved() {
        int previousIndex = picker.getSelectedItem();
        String currentlySelectedCategory = getCurrentlySelectedCategory();
        removeCategoryFromPicker(currentlySelectedCategory);
        int currentIndex = picker.getSelectedItem();

        if (currentIndex == picker.getValues().length - 1) {
            moveSelection(false, false);
        } else if (currentIndex == 1 && (savedCategoryIndex == 1)) {
            if (hasCategory(getResources().getString(R.string.category_all_upper))) {
                picker.setSelectedItem(0);
                savedCategoryIndex = 0;
            }
        } else {
            // The saved index moves down by one when it pointed past the removed index, so saved 4
            // after removing index 2 becomes 3.
            if ((savedCategoryIndex > 0 && savedCategoryIndex > previousIndex) ||
                    savedCategoryIndex == previousIndex && previousIndex == picker.getValues().length) {
                savedCategoryIndex--;
            }
        }
        picker.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
    }

    /**
     * Hides the left arrow at index 0 and the right arrow at the last index, and hides both when
     * there are fewer than two values. A null picker or null values leaves the arrows unchanged.
     */
    private void updateArrows() {
        if (picker != null && picker.getValues() != null) {
            if (picker.getValues().length > 1) {
                if (picker.getSelectedItem() == 0) {
                    leftArrow.setVisibility(INVISIBLE);
                    rightArrow.setVisibility(VISIBLE);
                } else if (picker.getSelectedItem() == picker.getValues().length -1){
                    leftArrow.setVisibility(VISIBLE);
                    rightArrow.setVisibility(INVISIBLE);
                } else {
                    leftArrow.setVisibility(VISIBLE);
                    rightArrow.setVisibility(VISIBLE);
                }
            } else {
                leftArrow.setVisibility(INVISIBLE);
                rightArrow.setVisibility(INVISIBLE);
            }
        }
    }

    /**
     * Does nothing when there are no channels, so onShown is not reported in that case. Otherwise
     * the menu becomes visible at once. After the first layout with a non-zero size, it focuses
     * the current channel if that channel is in the list, and otherwise the first row.
     */
    public void show() {
        if (channels != null && !channels.isEmpty()) {
            if (mRecyclerView != null && mRecyclerView.getViewTreeObserver() != null)
                mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        final int width = mRecyclerView.getWidth();
                        final int height = mRecyclerView.getHeight();

                        if (width > 0 && height > 0) { // Wait for initial layout
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                            if (currentChannel != null && channels.contains(currentChannel))
                                focusCurrentChannel();
                            else focusFirstChild();
                        }
                    }
                });

            setVisibility(VISIBLE);
            // Raises the menu above its siblings in the parent's drawing order.
            bringToFront();

            if (listener != null)
                listener.onShown();
        }
    }

    /**
     * channels is updated first in both paths. When this was the adapter's only item, the category
     * is removed and the row itself stays in the adapter.
     */
    public void removeChannel(Channel channel) {
        channels.remove(channel);
        if (adapter.getItemCount() == 1) {
            onCategoryRemoved();
        } else
            adapter.removeItem(channel);
    }

    public void addCategory(String id) {
        insertCategory(id);
    }

    /**
     * If the user browsed to another category, the picker is set back to savedCategoryIndex and a
     * center press reports it. onHidden follows in both branches.
     */
    public void hide() {
        if (picker.getSelectedItem() != savedCategoryIndex) {
            setVisibility(GONE);
            picker.setSelectedItem(savedCategoryIndex);
            picker.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        } else {
            setVisibility(INVISIBLE);
            setVisibility(GONE);
        }
        if (listener != null)
            listener.onHidden();
    }

    public void markFavorite(Channel channel) {
        animateFavorite(channel);
    }

    /**
     * Looks up the name case-insensitively and shifts savedCategoryIndex so it keeps naming the
     * same category: saved 3 with index 1 removed becomes 2. The saved index never drops below 0
     * and is reset to 0 when only one value remains.
     */
    public void removeCategory(String category) {
        int index = indexOfCategory(category);
        if (index != -1) {
            removeCategoryFromPicker(category);
            if (savedCategoryIndex >= index) {
                if (savedCategoryIndex > 0)
                    savedCategoryIndex--;
            }
            if (picker.getValues().length == 1) {
                savedCategoryIndex = 0;
            }
            // Shift selected item to the left
            if (picker.getSelectedItem() > index)
                moveSelection(true, false);
        }
    }

    /**
     * Like markFavorite, this only affects a row currently laid out, and it does so without
     * animation.
     */
    public void clearFavorite(Channel channel) {
        ImageView star = findChannelView(channel);
        if (star != null)
            star.setImageResource(R.drawable.ic_star_border);
    }

    public boolean isVisibleToUser() {
        return getVisibility() == VISIBLE;
    }


    /**
     * Chooses the adapter type from the selected category: ChannelLockedAdapter for Locked and
     * DefaultChannelAdapter for anything else. A new adapter is created, and its callbacks
     * attached, only when the type has to change. A null or empty list clears the adapter, and
     * current-channel colors are reapplied at the end.
     */
    public void refreshChannels() {
        if (adapter != null) {
            if (channels != null && !channels.isEmpty()) {
                // A null selected category, meaning the selection is past the end, is treated as
                // not locked.
                if (getResources().getString(R.string.category_locked_upper).equals(getCurrentlySelectedCategory())) {
                    if (adapter instanceof ChannelLockedAdapter) {
                        adapter.setItems(channels);
                    } else {
                        adapter = new ChannelLockedAdapter(new ArrayList<>(channels.size()));
                        mRecyclerView.setAdapter(adapter);
                        adapter.setItems(channels);
                        setupAdapterListener();
                    }
                } else {
                    if (adapter instanceof DefaultChannelAdapter) {
                        adapter.setItems(channels);
                    } else {
                        adapter = new DefaultChannelAdapter(new ArrayList<>(channels.size()));
                        mRecyclerView.setAdapter(adapter);
                        adapter.setItems(channels);
                        setupAdapterListener();
                    }
                }
            } else {
                adapter.clear();
            }
        }
        refreshCurrentChannel();
    }


    /**
     * Left and right presses are consumed here and moved onto the picker, because the picker never
     * takes focus. Up and down go through the throttled edge handlers, and every other key and
     * every key-up uses normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        boolean result = true;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // The throttle only compares differences between these wall-clock readings, so the
            // base they count from does not matter.
            long eventTime = System.currentTimeMillis();
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    result = handleDownKey(event, eventTime);
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    result = handleUpKey(event, eventTime);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    moveSelection(false, true);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    moveSelection(true, true);
                    break;
                default:
                    result = super.dispatchKeyEvent(event);
                    break;
            }
        }
        // Key-up
        else {
            // Reset throttling timer
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)
                lastKeyEventTime = 0;

            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Clears the list, selects and reports the first category through a center press, and sets the
     * saved category back to index 0.
     */
    public void resetSelection() {
        if (adapter != null)
            adapter.clear();
        if (picker != null && picker.getValues() != null && picker.getValues().length > 0) {
            picker.setSelectedItem(0);
            picker.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        savedCategoryIndex = 0;
    }


    public void layoutAndFocus() {
        prepareShow();
    }

    /**
     * The ProgressPayload is passed to the adapter's bind for every row, so the adapter's
     * payload-aware bind decides what to update.
     */
    public void reloadChannelAdapter() {
        if (adapter != null) {
            adapter.notifyItemRangeChanged(0, adapter.getItemCount(), new ProgressPayload());
        }
    }

    /**
     * Returns null only when the selected index equals the value count; with 3 values, index 3
     * gives null.
     */
    public String getCurrentlySelectedCategory() {
        String result = null;
        if (picker.getValues().length != picker.getSelectedItem()) {
            result = picker.getValues()[picker.getSelectedItem()].toString();
        }
        return result;
    }

    @OnClick(R.id.picker_left_arrow)
    void highlightLeft() {
        moveSelection(true, true);
    }

    @OnClick(R.id.picker_right_arrow)
    void highlightRight() {
        moveSelection(false, true);
    }

    /**
     * Replaces all the values as given, without sorting and without adjusting the selection or
     * savedCategoryIndex.
     */
    public void setCategories(ArrayList<CharSequence> categories) {
        picker.setValues(categories.toArray(new CharSequence[categories.size()]));
        updateArrows();
    }

    public void setChannelMenuListener(ChannelMenuListener listener) {
        this.listener = listener;
    }

    /**
     * The list is kept by reference, so removeChannel later removes items from the caller's list.
     * When the menu is visible, the first row is focused after the next layout with a non-zero
     * size. The method then rebuilds the adapter and jumps to the top.
     */
    public void setChannels(ArrayList<Channel> channels) {
        this.channels = channels;
        if (isVisibleToUser()) {
            mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    final int width = mRecyclerView.getWidth();
                    final int height = mRecyclerView.getHeight();

                    if (width > 0 && height > 0) { // Wait for initial layout
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        focusFirstChild();
                    }
                }
            });
        }
        refreshChannels();
        // Scrolling to position 0 makes the deferred focusFirstChild land on the first channel.
        if (adapter != null && channels != null && !channels.isEmpty()) mRecyclerView.getLayoutManager().scrollToPosition(0);
    }

    /**
     * Sets both the picker index and savedCategoryIndex, and does not send a center press. An
     * unknown or null name leaves both unchanged, although the arrows are still refreshed.
     */
    public void setCurrentCategory(String category) {
        if (picker != null && picker.getValues() != null && category != null) {
            int categoryIndex = indexOfCategory(category);
            // Skip category if it's not present
            if (picker.getValues().length > categoryIndex && categoryIndex != -1) {
                picker.setSelectedItem(categoryIndex);
                savedCategoryIndex = categoryIndex;
            }
        }
        updateArrows();
    }

    /**
     * Also recolors the visible rows; passing null resets every row to default colors.
     */
    public void setCurrentChannel(Channel channel) {
        this.currentChannel = channel;
        refreshCurrentChannel();
    }
}
