/*
 * Holds one lazily created shared handler whose compiled Pattern is replaced by each setMask.
 * releaseInstance drops only the static reference, so the next getInstance builds a fresh handler
 * with no pattern.
 */
package com.peldavia.utils.impl;

import com.peldavia.exceptions.RegularExpressionException;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * java.util.regex implementation of the handler; a singleton until releaseInstance.
 */
public class RegularExpressionHandler implements com.peldavia.utils.RegularExpressionHandler {
    private static RegularExpressionHandler instance = null;
    private Pattern pattern;

    private RegularExpressionHandler() {
    }

    public static RegularExpressionHandler getInstance() {
        if (instance == null) {
            instance = new RegularExpressionHandler();
        }
        return instance;
    }

    @Override
    public void setMask(String mask) throws RegularExpressionException {
        try {
            pattern = Pattern.compile(mask);
        } catch (PatternSyntaxException e) {
            // Only the message is passed on; since the assignment never ran, the previous pattern
            // stays in place.
            throw new RegularExpressionException(e.getMessage());
        }
    }

    /** The whole value must match the mask. */
    @Override
    public boolean doMatch(String value) {
        // matches() needs the whole value to fit the mask: ^INV-[0-9]+$ accepts INV-1234 but
        // rejects ABC-1234.
        return pattern.matcher(value).matches();
    }

    @Override
    public void releaseInstance() {
        instance = null;
    }
}
