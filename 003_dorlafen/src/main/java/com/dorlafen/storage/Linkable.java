package com.dorlafen.storage;

/**
 * Implementations are chained through setNext; priority and payload belong to each node.
 */
public abstract interface Linkable
{
  public abstract void setNext(Linkable paramLinkable);

  public abstract void setPriority(int paramInt);

  public abstract Object getPayload();
}
