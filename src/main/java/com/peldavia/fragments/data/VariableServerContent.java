/*
 * Immutable row of one server variable: key, display name and value, plus a default that the
 * server fragment leaves null.
 */
package com.peldavia.fragments.data;

/**
 * Rows of the server variables of the verification document.
 */
public class VariableServerContent {

    public static class ServerVariable {
        public final String key;
        public final String name;
        public final String value;
        public final String defvalue;

        public ServerVariable(String key, String name, String value, String defvalue) {
            this.key = key;
            this.name = name;
            this.value = value;
            this.defvalue = defvalue;
        }
    }
}
