package com.lorranix.ngplayer.ui.adapter;

/**
 * Has no members; holds no state and offers no behaviour.
 */
public class AdapterPlaceholder {
}
