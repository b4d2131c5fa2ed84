package com.dorlafen.global;

/**
 * Placeholder payload that expires a given number of seconds after it is made.
 */
public class ExpiringValue {

    private final long expiresAt;

    public ExpiringValue(int maxAgeSeconds) {
        this.expiresAt = System.currentTimeMillis() + maxAgeSeconds * 1000L;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
