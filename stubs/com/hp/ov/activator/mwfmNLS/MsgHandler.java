/*
 * Stand-in for the workflow engine's API: message lookup. There is no message catalogue here, so
 * every message is its default text.
 */
package com.hp.ov.activator.mwfmNLS;

public class MsgHandler {

    public static String getString(String id, String defaultText) {
        return defaultText;
    }
}
