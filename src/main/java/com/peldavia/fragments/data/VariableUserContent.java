/*
 * Immutable row of one user variable: key, display name and value, plus a default that the user
 * fragment leaves null.
 */
package com.peldavia.fragments.data;

/**
 * Rows of the user variables of the verification document.
 */
public class VariableUserContent {

    public static class UserVariable {
        public final String key;
        public final String name;
        public final String value;
        public final String defvalue;

        public UserVariable(String key, String name, String value, String defvalue) {
            this.key = key;
            this.name = name;
            this.value = value;
            this.defvalue = defvalue;
        }
    }
}
