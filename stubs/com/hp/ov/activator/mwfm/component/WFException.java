/*
 * Stand-in for the workflow engine's API: the error a node raises to its host.
 */
package com.hp.ov.activator.mwfm.component;

public class WFException extends Exception {

    public WFException(String message) {
        super(message);
    }
}
