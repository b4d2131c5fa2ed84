/*
 * Declares a chain link that carries a payload and a priority.
 */
package com.dorlafen.storage;

public abstract interface Linkable
{
  public abstract void setNext(Linkable next);

  public abstract void setPriority(int priority);

  public abstract Object getPayload();
}
