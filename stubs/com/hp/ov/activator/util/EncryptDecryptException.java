/*
 * Stand-in for the workflow engine's API: raised when a text cannot be decrypted.
 */
package com.hp.ov.activator.util;

public class EncryptDecryptException extends Exception {

    public EncryptDecryptException(String message, Throwable cause) {
        super(message, cause);
    }
}
