package com.lorranix.ngplayer.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.nbsp.materialfilepicker.ui.b_2;
import com.lorranix.ngplayer.R;
import com.lorranix.ngplayer.prefs.AppPrefs;
import com.lorranix.ngplayer.ui.adapter.MenuAdapter;
import com.lorranix.ngplayer.ui.fragment.PasswordFragment;
import com.lorranix.ngplayer.ui.fragment.SettingsFragment;
import com.lorranix.ngplayer.ui.fragment.SourcesFragment;
import com.lorranix.ngplayer.util.BrightnessPermissions;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Menu panel holding the Settings, Sources and Password pages in R.id.menu_fragment_container,
 * plus a file browser for picking a playlist. Source changes made inside are stored here and then
 * passed to the listener set through setOnSourceChangeListener.
 */
public class NGMenu extends RelativeLayout implements b_2.a_2,
    SourcesFragment.OnBrowsePlaylistListener, SourcesFragment.OnSourcesChangeListener {

  @Bind(R.id.menu_back_button) ImageButton backButton;
  @Bind(R.id.menu_current_menu_title) TextView currentMenuTitle;
  @Bind(R.id.menu_list) RecyclerView menuList;

  private String rootPath;          // root file path, depends on Android mount points
  private String currentPath; // current file browser path
  private Pattern fileFilter;
  private boolean showHiddenFiles;
  private boolean showFolders;

  private FragmentManager fragmentManager;

  private String playlistPath; // M3U playlist URL
  private String epgPath; // XML EPG path

  private String selectedMenuItem;
  private int selectedIndex = 0; // last selected menu item

  private boolean epgErrorHidden = true;

  private SourcesFragment.OnSourcesChangeListener sourceChangeListener;

  public NGMenu(final Context context) {
    super(context);
    // Setup is skipped in edit mode because it casts the context to AppCompatActivity and reads
    // AppPrefs, which a layout preview cannot supply.
    if (!isInEditMode()) {
      setup(context);
    }
  }

  public NGMenu(final Context context, final AttributeSet set) {
    super(context, set);
    if (!isInEditMode()) {
      setup(context);
    }
  }

  /**
   * Initialize view
   * @param context hosting activity context
   */
  private void setup(Context context) {
    final View rootContainer = inflate(context, R.layout.ng_menu_layout, this);
    ButterKnife.bind(this, rootContainer);

    // The context must be an AppCompatActivity; any other host throws ClassCastException here.
    fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();

    // List order gives the adapter positions stored in selectedIndex. openMenuItem matches these
    // same string resources, so titles here and there must stay identical.
    final ArrayList<String> menuItems = new ArrayList<>();
    menuItems.add(getResources().getString(R.string.menu_item_settings));
    menuItems.add(getResources().getString(R.string.menu_item_sources));
    menuItems.add(getResources().getString(R.string.menu_item_password));

    final AppPrefs prefs = AppPrefs.getInstance();
    playlistPath = prefs.getPlaylistPath();
    epgPath = prefs.getEpgPath();

    final MenuAdapter adapter = new MenuAdapter(menuItems);
    adapter.setClickListener(new MenuAdapter.MenuActionListener() {
      @Override
      public void onMenuItemClick(final View v, final int position, final String title) {
        // The position is stored before the page opens so show() and the password callback can
        // refocus this row later.
        selectedIndex = position;
        openMenuItem(title);
      }
    });

    menuList.setHasFixedSize(true);
    final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    menuList.setLayoutManager(layoutManager);
    final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL);
    final Drawable lineDivider = getResources().getDrawable(R.drawable.line_divider);
    dividerItemDecoration.setDrawable(lineDivider);
    menuList.addItemDecoration(dividerItemDecoration); // draw horizontal lines

    menuList.setAdapter(adapter);

    // Settings opens first, which matches the initial selectedIndex of 0.
    openMenuItem(menuItems.get(0)); // open first menu item by default
  }

  /**
   * Open menu item corresponding to {@code item} title.
   *
   * @param item menu item title
   */
  private void openMenuItem(final String item) {
    // Every page switch hides the back button; only onBrowsePlaylistRequested shows it again.
    backButton.setVisibility(GONE);
    Fragment fragment = null;

    selectedMenuItem = item;
    setTitle(item);

    // Pages are matched by their localized titles. An unknown title only changes the header and
    // leaves the container as it is.
    if (item.equals(getResources().getString(R.string.menu_item_settings))) {
      // A fragment is built only when findFragmentByTag returns null for this class-name tag, so
      // opening the current page again creates nothing.
      if (fragmentManager.findFragmentByTag(SettingsFragment.class.getSimpleName()) == null) {
        fragment = SettingsFragment.newInstance();
      }
    } else if (item.equals(getResources().getString(R.string.menu_item_sources))) {
      if (fragmentManager.findFragmentByTag(SourcesFragment.class.getSimpleName()) == null) {
        // Created from the current playlistPath, epgPath and epgErrorHidden, so a file picked in
        // the browser reaches the page here.
        fragment = SourcesFragment.newInstance(playlistPath, epgPath);
        ((SourcesFragment) fragment).setBrowseListener(this);
        ((SourcesFragment) fragment).setSourcesListener(this);
        ((SourcesFragment) fragment).setErrorsSuppressed(epgErrorHidden);
      }
    } else if (item.equals(getResources().getString(R.string.menu_item_password))) {
      if (fragmentManager.findFragmentByTag(PasswordFragment.class.getSimpleName()) == null) {
        fragment = PasswordFragment.newInstance();
        ((PasswordFragment) fragment).setListener(new PasswordFragment.OnPasswordChangeListener() {
          @Override
          public void onPasswordChanged() {
            // refocus selected menu item
            final View view = menuList.getChildAt(selectedIndex);
            if (view != null) {
              view.requestFocus();
            }
          }
        });
      }
    }
    if (fragment != null) {
      // The tag is the simple class name, the same key the lookups above and
      // refreshSourcesFragment use.
      fragmentManager.beginTransaction().replace(R.id.menu_fragment_container, fragment, fragment.getClass().getSimpleName()).commit();
    }
  }

  /**
   * Open file / directory from file browser
   * @param file target file object
   */
  private void openFile(final File file) {
    // Directories open a new browser and become currentPath, which drives the header title and
    // goBack.
    if (file.isDirectory()) {
      openFileBrowser(file.getPath());
      currentPath = file.getPath();
      updatePathTitle();
      backButton.requestFocus();
    } else if (file.exists() && file.isFile() && file.canRead()) {
      try {
        // A readable file becomes a file URL, e.g. /mnt/usb/list.m3u gives file:/mnt/usb/list.m3u.
        // Missing or unreadable files are ignored, and a failure here is only printed.
        playlistPath = file.toURI().toURL().toString();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        openMenuItem(getResources().getString(R.string.menu_item_sources));
      } catch (final Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Open file browser at the given path and add it to the back stack
   */
  private void openFileBrowser(final String startPath) {
    final b_2 fragment = b_2.a(startPath, fileFilter, showHiddenFiles, showFolders);
    fragment.a(this);
    fragmentManager.beginTransaction().replace(R.id.menu_fragment_container, fragment, b_2.class.getSimpleName())
        .addToBackStack(null)
        .commit();
  }

  /**
   * Set current menu item name
   * @param title new title
   */
  private void setTitle(final String title) {
    currentMenuTitle.setText(title);
  }

  /**
   * Get activity object from context
   * @return hosting activity or null if there is none
   */
  private Activity getActivity() {
    Context context = getContext();
    // The view's context may wrap the activity, so wrappers are unwrapped until an Activity is
    // found. Null comes back when the chain ends first.
    while (context instanceof ContextWrapper) {
      if (context instanceof Activity) {
        return (Activity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  /**
   * Go to the previous menu in backstack or close whole menu.
   */
  private void goBack() {
    if (fragmentManager.getBackStackEntryCount() > 0) {
      fragmentManager.popBackStack();
      // A non-empty currentPath is taken to mean the file browser is showing, so the path and
      // title follow the step back.
      if (currentPath.length() != 0) { // currently in file browser
        currentPath = com.nbsp.materialfilepicker.a.c_2.a(currentPath);
        updatePathTitle();
      }
    } else if (fragmentManager.findFragmentByTag(b_2.class.getSimpleName()) != null) {
      // Leaving the browser returns to the Sources page rather than closing the menu.
      fragmentManager.popBackStackImmediate();
      openMenuItem(getResources().getString(R.string.menu_item_sources));
    } else {
      hide();
    }
  }

  /**
   * Focus at the selected / last active menu item.
   */
  private void focusSelectedItem() {
    // unbind sets menuList to null, and this runs from delayed callbacks. If the stored row is not
    // laid out, the first row gets focus instead.
    if (menuList != null) { // check if menu was destroyed
      final View view = menuList.getChildAt(selectedIndex);
      if (view != null) {
        view.requestFocus();
      } else {
        if (menuList.getChildAt(0) != null) {
          menuList.getChildAt(0).requestFocus();
        }
      }
    }
  }

  /**
   * Set current path to the menu title or Start page / Menu text instead of directory tree
   */
  private void updatePathTitle() {
    // An empty path shows "/". A path under rootPath has that prefix replaced by start_path_name,
    // e.g. "/mnt/usb" shows the start name followed by "/usb". replaceFirst reads rootPath as a
    // regex, which "/mnt" matches literally.
    String path = currentPath.isEmpty() ? "/" : currentPath;
    path = path.startsWith(rootPath) ? path.replaceFirst(rootPath, getResources().getString(R.string.start_path_name)) : path;
    setTitle(path);
  }

  /**
   * Pass the current sources state to SourcesFragment if it is added.
   */
  private void refreshSourcesFragment() {
    final SourcesFragment sourcesFragment = (SourcesFragment) fragmentManager
        .findFragmentByTag(SourcesFragment.class.getSimpleName());
    // Only the flag is pushed; playlistPath and epgPath reach the page only when it is created.
    if (sourcesFragment != null) { // in case if menu was opened on "Sources" page
      sourcesFragment.setErrorsSuppressed(epgErrorHidden);
    }
  }

  /*
   * File browser fragment callback
   */
  @Override
  public void a(final File file) {
    // Opening is deferred 150 ms on the current thread's looper, so fragment changes happen after
    // this callback has returned.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        openFile(file);
      }
    }, 150);
  }

  /*
   * Sources change callback
   */
  @Override
  public void onSourcesChanged(final String playlistUrl, final String epgPath) {
    // Any change hides the EPG load error before the outer listener hears of it.
    playlistPath = playlistUrl;
    this.epgPath = epgPath;
    hideEpgError();
    if (sourceChangeListener != null) {
      sourceChangeListener.onSourcesChanged(playlistUrl, epgPath);
    }
  }

  @Override
  public void onSourcesReset() {
    // Both are cleared, so a newly created SourcesFragment receives null values.
    playlistPath = null;
    epgPath = null;
    hideEpgError();
    if (sourceChangeListener != null) {
      sourceChangeListener.onSourcesReset();
    }
  }

  @Override
  public void onBrowsePlaylistRequested() {
    BrightnessPermissions.requestReadStorage(getActivity(), true);
    // rootPath is both the browser's start and the prefix updatePathTitle replaces, so the header
    // starts as the start-page name.
    rootPath = "/mnt"; // external storage
    currentPath = rootPath;

    // Case-sensitive: "list.m3u" is shown but "list.M3U" is not. Folders stay visible so the user
    // can navigate.
    fileFilter = Pattern.compile(".*\\.m3u$");
    showHiddenFiles = false;
    showFolders = true;

    final b_2 fragment = b_2.a(rootPath, fileFilter, showHiddenFiles, showFolders);
    fragment.a(this);
    fragmentManager.beginTransaction().replace(R.id.menu_fragment_container, fragment, b_2.class.getSimpleName()).commit();

    backButton.setVisibility(VISIBLE);
    updatePathTitle();
    backButton.requestFocus();
  }

  /**
   * Back button clicked
   */
  @OnClick(R.id.menu_back_button)
  void backButtonPressed() {
    goBack();
  }

  /*
   * Menu public methods
   */

  public void show() {
    // take focus away from the screen view
    if (getActivity() != null) {
      final View screen = getActivity().findViewById(R.id.screen);
      if (screen != null) {
        screen.setFocusable(false);
      }
    }
    // If the browser was left open, the Sources page is opened instead, so showing the menu again
    // does not resume inside the browser.
    if (fragmentManager.findFragmentByTag(b_2.class.getSimpleName()) != null) {
      fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      openMenuItem(getResources().getString(R.string.menu_item_sources));
    }
    setVisibility(VISIBLE);
    bringToFront();
    menuList.requestFocus();
    if (menuList.getChildAt(selectedIndex) == null) { // item not available yet, focus it a bit later
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          focusSelectedItem();
        }
      }, 50);
    } else {
      focusSelectedItem();
    }
  }

  public void hide() {
    if (getActivity() != null) {
      // Undoes show(), giving focus back to the screen view.
      final View screen = getActivity().findViewById(R.id.screen);
      if (screen != null) {
        screen.setFocusable(true);
      }
    }
    clearFocus();
    setVisibility(GONE);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    boolean result;
    // Back is consumed on both press and release, so the activity never receives it; goBack runs
    // once, on release.
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      result = true;
      if (event.getAction() == KeyEvent.ACTION_UP) {
        goBack();
      }
    } else {
      result = super.dispatchKeyEvent(event);
    }
    return result;
  }

  public boolean isMenuVisible() {
    return getVisibility() == VISIBLE;
  }

  /**
   * Hide the EPG load error and update SourcesFragment.
   */
  public void hideEpgError() {
    epgErrorHidden = true;
    refreshSourcesFragment();
  }

  /**
   * Show the EPG load error and update SourcesFragment.
   */
  public void showEpgError() {
    epgErrorHidden = false;
    refreshSourcesFragment();
  }

  /**
   * Set listener notified when sources are changed or reset
   * @param listener new listener
   */
  public void setOnSourceChangeListener(final SourcesFragment.OnSourcesChangeListener listener) {
    sourceChangeListener = listener;
  }
}
