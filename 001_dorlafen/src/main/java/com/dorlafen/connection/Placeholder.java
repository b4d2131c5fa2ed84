/*
 * Empty class with no fields or methods.
 */
package com.dorlafen.connection;

public class Placeholder {
}
