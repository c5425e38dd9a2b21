/*
 * An immutable pair of an HTTP header's name and value; RemoteEndpoint builds its Authorization
 * bearer headers from it.
 */
package com.calrilor.safernet.tools;

/**
 * One HTTP header, name and value.
 */
public class Header {

    private final String name;
    private final String value;

    public Header(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
