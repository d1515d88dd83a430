package com.peldavia.utils;

import com.peldavia.exceptions.RegularExpressionException;

/**
 * Checks a value against a mask (a regular expression).
 */
public interface RegularExpressionHandler {
    void setMask(String mask) throws RegularExpressionException;

    boolean doMatch(String value);

    void releaseInstance();
}
