/*
 * Two static checks on strings that callers run before using text input: one for present text and
 * one for a run of ASCII digits.
 */
package com.tellabex.rgbwcontroller.h;

/**
 * Checks on keys, names, addresses and input text.
 */
public class KeyValidator {

    /**
     * True for a string that holds text: not null and not empty.
     */
    public static boolean isValid(String text) {
        return text != null && !text.isEmpty();
    }

    /**
     * True when the text is a whole number made of digits only, e.g. "300"; "-1" and "1.5" are not.
     */
    public static boolean isNumeric(String text) {
        // The text must not be null, because matches is called on it, so check it with isValid
        // first; the empty string fails because the pattern needs at least one digit.
        return text.matches("[0-9]+");
    }
}
