/*
 * Stand-in for the workflow engine's API: the error a node raises when its parameters are wrong.
 */
package com.hp.ov.activator.mwfm.component;

public class WFConfigException extends Exception {
}
