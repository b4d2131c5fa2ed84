/*
 * Keeps LR states for the parser's trial runs without touching the real stack. States pushed
 * during the trial go to pendingStates. When those run out, states of the real ParseNodes are read
 * starting at index size()-1 and moving down, without popping them.
 */
package com.dorlafen.parser;

import com.dorlafen.global.IntQueue;
import com.dorlafen.global.ObjectStack;

public final class StateStack {

	private ObjectStack			stack;

	private IntQueue			pendingStates;

	private int					index;

	public StateStack(ObjectStack objectstack) {
		this.stack = objectstack;
		pendingStates = new IntQueue();
		index = objectstack.size() - 1;
		pushChildStates();
	}

	private void pushChildStates() {
		// Pulls the next lower real node only when nothing is pending; an index below 0 means the
		// real stack is used up.
		if (!hasPending() && index >= 0) {
			ParseNode node = (ParseNode) stack.get(index);
			index--;
			pushState(node.state);
		}
	}

	public void pushState(int state) {
		pendingStates.add(state);
	}

	public boolean hasPending() {
		return pendingStates.hasNext();
	}

	public int peekState() {
		return pendingStates.peek();
	}

	public void popState() {
		pendingStates.remove();
		pushChildStates();
	}

}
