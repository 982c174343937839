package com.lorranix.ngplayer.ui.adapter;

/**
 * Payload that makes a channel row refresh only its programme times and progress.
 */
public class ProgressPayload {
}
