/*
 * Checked exception that can carry an optional detail message.
 */
package com.lorranix.ngplayer.exception;

public class MessageException extends Exception {
    public MessageException() {
    }

    public MessageException(String msg) {
        super(msg);
    }
}
