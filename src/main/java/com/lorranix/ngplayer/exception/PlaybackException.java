/*
 * Checked exception without message or fields, signalling failure by type.
 */
package com.lorranix.ngplayer.exception;

public class PlaybackException extends Exception {
}
