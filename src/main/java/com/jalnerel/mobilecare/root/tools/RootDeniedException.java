/*
 * Signals denied root; its package-private constructor limits creation to root.tools classes.
 */
package com.jalnerel.mobilecare.root.tools;

public class RootDeniedException extends Exception {

    private static final long serialVersionUID = -8713947214162841310L;

    RootDeniedException(String message) {
        super(message);
    }
}
