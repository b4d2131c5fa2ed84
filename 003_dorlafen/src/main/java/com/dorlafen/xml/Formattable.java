package com.dorlafen.xml;

/**
 * Returns a formatted string; each implementation decides what append means.
 */
public interface Formattable {
  public String format(boolean append);
}
