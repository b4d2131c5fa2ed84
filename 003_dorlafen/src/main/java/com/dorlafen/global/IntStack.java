/*
 * Last-in-first-out stack of ints held in an array, with top indexing the newest element and -1
 * meaning empty; push doubles the array when full, and pop and peek throw on an empty stack.
 */
package com.dorlafen.global;

/**
 *   Provides an efficient single threaded stack implementation of ints.
 *
 */

public final class IntStack{

  private int[] elements;

  /**
   * Index of the top element, so size is top + 1 and a new stack starts at -1.
   */
  private int top;

  public IntStack(){
    this(10);
  }

  public IntStack(int capacity){
    elements = new int[capacity];
    top = -1;
  }

  public int pop(){
    if (top >= 0)
      return elements[top--];
    else
      throw new ArrayIndexOutOfBoundsException("stack underflow");
  }

  public int peek(){
    if (top >= 0)
      return elements[top];
    else
      throw new ArrayIndexOutOfBoundsException("stack underflow");
  }

  public boolean isEmpty(){
    return top < 0;
  }

  public void push(int item){
    if (top + 1 < elements.length)
      elements[++top] = item;
    else{
      // Math.max keeps a zero-capacity stack growing: 0 * 2 is 0, so it grows to 1 instead.
      resize(Math.max(1, elements.length * 2));
      elements[++top] = item;
    }
  }

  public void resize(int newLength){
    if (newLength != elements.length){
      int[] newElements = new int[newLength];
      System.arraycopy(elements,0,newElements,0,Math.min(elements.length,newLength));
      elements = newElements;
    }
  }

  public void clear(){
    top = -1;
  }
  
  public int size(){
  	return top + 1;
  }

}
