/*
 * Table-driven LR parser: a subclass supplies the rule, action and goto tables, the scanner and
 * the semantic reduce step, and parse runs the shift-reduce loop over a stack of ParseNodes. A
 * positive action shifts, a negative one reduces, and 0 starts recovery. Recovery unwinds the
 * stack to a state that can shift the getTokenId symbol, buffers four tokens, and drops tokens
 * until a trial parse of the buffer succeeds, then replays them for real. The loop ends only after
 * stop() is called.
 */
package com.dorlafen.parser;

import com.dorlafen.global.ObjectStack;
import com.dorlafen.global.SQLState;

public abstract class LrParser {

	private static final int	LOOKAHEAD			= 4;

	private boolean				stopped				= false;

	private ObjectStack			stack				= new ObjectStack();

	/**
	 * Count of nodes pushed above the start node; it is passed to reduce.
	 */
	private int					stackDepth;

	private short[][]			reduceRules;				//语法规则

	private short[][]			actionTable;

	private short[][]			gotoTable;

	private ParseNode			current;

	/**
	 * Tokens taken from the scanner during recovery; current is the token that follows them.
	 */
	private ParseNode[]			lookahead;

	private int					lookaheadIndex;

	private int getLookaheadSize() {
		return LOOKAHEAD;
	}

	protected abstract short[][] loadReduceRules();

	protected abstract short[][] loadActionTable();

	protected abstract short[][] loadGotoTable();

	protected abstract int getStartState();

	protected abstract int getAcceptSymbol();

	protected abstract int getEofSymbol();

	protected abstract int getTokenId();

	public void stop() {
		stopped = true;
	}

	protected abstract ParseNode reduce(int action, LrParser parser,
			ObjectStack stack, int stackDepth) throws Exception;
	
	protected void onStart() throws Exception {
	}

	protected abstract void initTables() throws Exception;

	public abstract ParseNode scanNext() throws Exception;

	protected void throwSyntaxError(String message, Object onObject)
			throws Exception {
		// When the node has a String value or a known offset, the message is replaced by a
		// location such as " Stopped parse at foo(id12)". The exception carries 172032.
		stop();
		onError(message, onObject);
		if (onObject instanceof ParseNode) {
			ParseNode node = (ParseNode) onObject;
			if ((node.value != null) && (node.value instanceof String)) {
				message = new StringBuffer()
						.append(" Stopped parse at ").append(node.value).append("(id").append(node.symbol)
						.append(")").toString();
			} else if (node.startOffset != -1) {
				message = new StringBuffer()
						.append(" Stopped parse at character ").append(node.startOffset).append("(id")
						.append(node.symbol).append(")").toString();
			}
		}
		throw SQLState.SQLException(new StringBuffer()
				.append("Syntax error: ").append(message).toString(),
				172032);
	}

	protected void onError(String s, Object o) {
	}

	public void notifyError(ParseNode node) {
		onError("Syntax error", node);
	}

	protected void reportRecoveryError(ParseNode node) throws Exception {
		throwSyntaxError("Can't continue parse.", node);
	}

	private final short lookupAction(int state, int symbol) {//查找动作表(action表)
		short[] actions = actionTable[state];
		// Rows hold (symbol, action) pairs. Short rows are scanned in order, and a symbol of -1
		// matches anything; no match yields 0, the error action.
		if (actions.length < 20) {
			int i = 0;
			for (int count = actions.length; i < count; i++) {
				short action;
				if ((action = actions[i++]) == symbol || action == -1)
					return actions[i];
			}

			return 0;
		}
		int min = 0;
		int max;
		// Long rows are binary searched over pairs sorted by symbol, leaving out the last pair,
		// whose action is the default. For 22 entries, max = 21 / 2 - 1 = 9, so pairs 0 to 9 are
		// searched and actions[21] is returned on a miss.
		for (max = (actions.length - 1) / 2 - 1; min <= max;) {
			int pos = (min + max) / 2;
			if (symbol == actions[pos * 2])
				return actions[pos * 2 + 1];
			if (symbol > actions[pos * 2])
				min = pos + 1;
			else
				max = pos - 1;
		}

		return actions[actions.length - 1];
	}

	private final short lookupGoto(int state, int symbol) {//查找goto表
		short[] gotos = gotoTable[state];
		// A state with no goto row, or with no matching pair, gives -1.
		if (gotos == null)
			return -1;
		int i = 0;
		for (int count = gotos.length; i < count; i++) {
			short goTo;
			if ((goTo = gotos[i++]) == symbol || goTo == -1)
				return gotos[i];
		}

		return -1;
	}

	public ParseNode parse() throws Exception {
		ParseNode tree = null;
		reduceRules = loadReduceRules();
		actionTable = loadActionTable();
		gotoTable = loadGotoTable();
		initTables();
		onStart();
		current = scanNext();//取第一个token
		stack.clear();
		// The start node's state comes from the subclass, and stackDepth counts only what is
		// pushed after it.
		stack.push(new ParseNode(0, getStartState()));
		this.stackDepth = 0;
		this.stopped = false;
		do {
			if (stopped)
				break;
			short action = lookupAction(((ParseNode) stack.peek()).state,
					current.symbol);//查找动作表(action表)以确定下一步动作
			if (action > 0) {
				// Actions are stored one above the state because 0 means error, so action 5 shifts
				// into state 4.
				current.state = action - 1;//下标0用空表示，所以要-1
				stack.push(current);//token替身入栈
				stackDepth++;
				current = scanNext();//读下一个token
				continue;
			}
			if (action < 0) {
				// reduce runs before the right-hand side is popped, so it still sees those nodes.
				// Action -3 means rule 2, whose entry [0] is the produced symbol and [1] the
				// number of nodes to pop.
				tree = reduce(-action - 1, this, stack, stackDepth);//语法规则（从规则表中找到reduce动作）
				short reducedSymbol = reduceRules[-action - 1][0];
				short reductions = reduceRules[-action - 1][1];
				for (int i = 0; i < reductions; i++) {
					stack.pop();
					stackDepth--;
				}

				// The goto is looked up from the state exposed after popping.
				tree.state = lookupGoto(((ParseNode) stack.peek()).state,
						reducedSymbol);
				stack.push(tree);
				stackDepth++;
				continue;
			}
			if (action == 0) {
				//遇到语法错误，尝试向前查看几个token后恢复分析
				notifyError(current);
				if (!tryLookaheadParse()) {
					// reportRecoveryError throws through throwSyntaxError unless a subclass
					// overrides it; the stop() after it ends the loop in that case.
					reportRecoveryError(current);
					stop();
				} else {
					tree = (ParseNode) stack.peek();
				}
			}
		} while (true);
		return tree;
	}

	private boolean tryLookaheadParse() throws Exception {
		if (!rollBackStack())
			return false;
		fillLookahead();
		// While the trial parse fails, drops the oldest buffered token and reads one more.
		// Recovery fails once the oldest buffered token is the EOF symbol.
		for (; !runPreParse(); shiftLookahead())
			if (lookahead[0].symbol == getEofSymbol())
				return false;

		parseWithErrorCheck();
		return true;
	}

	protected boolean canShift() {
		return lookupAction(((ParseNode) stack.peek()).state, getTokenId()) > 0;
	}

	private boolean rollBackStack() {
		long endOffset = ((ParseNode) stack.peek()).endOffset;
		long startOffset = ((ParseNode) stack.peek()).startOffset;
		// Pops until the top state can shift the getTokenId symbol. startOffset ends as the start
		// of the deepest popped node, so the pushed node spans everything discarded. An emptied
		// stack means recovery fails.
		while (!canShift()) {
			startOffset = ((ParseNode) stack.pop()).startOffset;
			stackDepth--;
			if (stack.isEmpty())
				return false;
		}

		short action = lookupAction(((ParseNode) stack.peek()).state,
				getTokenId());
		ParseNode node = new ParseNode(getTokenId(), startOffset, endOffset);
		node.state = action - 1;
		stack.push(node);
		stackDepth++;
		return true;
	}

	private void fillLookahead() throws Exception {
		lookahead = new ParseNode[getLookaheadSize()];
		// Moves current and the next three tokens into the buffer, leaving current as the fifth
		// token.
		for (int i = 0; i < getLookaheadSize(); i++) {
			lookahead[i] = current;
			current = scanNext();
		}

		lookaheadIndex = 0;
	}

	private ParseNode currentLookahead() {
		return lookahead[lookaheadIndex];
	}

	private boolean advanceLookahead() {
		lookaheadIndex++;
		// Returns false once all four buffered tokens are consumed.
		return lookaheadIndex < getLookaheadSize();
	}

	protected void shiftLookahead() throws Exception {
		for (int i = 1; i < getLookaheadSize(); i++)
			lookahead[i - 1] = lookahead[i];

		lookahead[getLookaheadSize() - 1] = current;
		current = scanNext();
		lookaheadIndex = 0;
	}

	private boolean runPreParse() throws Exception {
		// Runs the trial on a StateStack, which reads states from the real stack but never changes
		// it. It returns true once every buffered token shifts or a reduce by the getAcceptSymbol
		// rule is reached, and false on an error action.
		StateStack parseStack = new StateStack(stack);
	    while (true)
	    {

	      short action = lookupAction(
	        parseStack.peekState(), 
	        currentLookahead().symbol);
	      if (action == 0) {//发现了语法错误
	        break;
	      }
	      if (action > 0)
	      {
	        parseStack.pushState(action - 1);

	        if (!advanceLookahead()) {
	          return true;
	        }
	        continue;
	      }
	      if (-action - 1 == getAcceptSymbol())
	      {
	    	  return true;
	      }
	      short reducedSymbol = reduceRules[(-action - 1)][0];
	      short reductions = reduceRules[(-action - 1)][1];
	      for (int i = 0; i < (int)reductions; i++) {
	        parseStack.popState();
	      }
	      parseStack.pushState(lookupGoto(parseStack.peekState(), reducedSymbol));
	    }
	    return false;
	  }

	private void parseWithErrorCheck() throws Exception {
		ParseNode tree = null;
		// Replays the buffered tokens on the real stack with real reductions, returning after the
		// fourth shift; the main loop then continues with current.
		this.lookaheadIndex = 0;
		while (!stopped) {
			short action = lookupAction(((ParseNode) stack.peek()).state,
					currentLookahead().symbol);
			if (action > 0) {
				currentLookahead().state = action - 1;
				stack.push(currentLookahead());
				stackDepth++;
				if (advanceLookahead()) {
					continue;
				}
				return;
			}
			if (action < 0) {
				tree = reduce(-action - 1, this, stack, stackDepth);
				short reducedSymbol = reduceRules[-action - 1][0];
				short reductions = reduceRules[-action - 1][1];
				for (int i = 0; i < reductions; i++) {
					stack.pop();
					stackDepth--;
				}

				tree.state = lookupGoto(((ParseNode) stack.peek()).state,
						reducedSymbol);
				stack.push(tree);
				stackDepth++;
				continue;
			}
			if (action == 0) {
				// tree is null if no reduction happened here, and then the message gets no
				// location.
				throwSyntaxError("Syntax error", tree);
				return;
			}
		}
		return;
	}
}
