package com.peldavia.objects.impl;

/**
 * A user of the server: name and password; the e-mail is not known to the app.
 */
public class User {
    private final String name;
    private final String password;
    private String email;

    public User(String name, String password) {
        this.name = name;
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public String getEmail() {
        return email;
    }
}
