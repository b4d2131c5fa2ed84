/*
 * Callback that receives values one at a time, then finish.
 */
package com.dorlafen.sql;

public abstract interface ResultHandler
{
  public abstract void handle(Object value);

  public abstract void finish();
}
