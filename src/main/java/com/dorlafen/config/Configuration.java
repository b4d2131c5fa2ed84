package com.dorlafen.config;

/**
 * A source of named settings (the connection properties: storage.Session).
 */
public interface Configuration {

    /** The value of the setting, or null when it is not set. */
    String getProperty(String name);
}
