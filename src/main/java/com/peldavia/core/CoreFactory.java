package com.peldavia.core;

/**
 * Entry point to the two singletons of the core: the functions and the preferences.
 */
public class CoreFactory {

    public static void create() {
        Funcs();
        Prefs();
    }

    public static FunctionsHandler Funcs() {
        return FunctionsHandler.getInstance();
    }

    public static Configuration Prefs() {
        return Configuration.getInstance();
    }
}
