/*
 * Runs an LR parse of JSON by handing LrParser three static tables and routing each reduction to
 * SemanticActions, whose cases build the result values. Input is set with setInput or
 * setInputStream, which give a reader to the lexer; getResult then runs parse and returns the
 * accepted node. scanNext pulls tokens and moves the value of every symbol-14 token into
 * valueStack instead of returning it. transferStack later attaches those collected values to a
 * node and starts a fresh list. onStart links the actions back to this parser so they can read
 * unicodeMode and verbose and call transferStack.
 */
package com.dorlafen.json.parser;

import com.dorlafen.parser.LrParser;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.json.AbstractNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class Parser extends LrParser
{

	/**
	 * One row per parser state, 31 rows here, the same count as gotoTable.
	 */
	protected static final short[][] actionTable = {				
		{2, 12, 5, 4, 6, 8, 7, 3, 10, 2, 11, 5, 12, 9, 13, 7, -1, 0},
		{-1, -7},
		{6, 25, -1, -11},
		{-1, -6},
		{-1, -3},
		{-1, -8},
		{-1, -5},
		{-1, -2},
		{-1, -4},
		{-1, -9},
		{0, 24, -1, 0},
		{2, 12, 5, 4, 6, 17, 7, 3, 10, 2, 11, 5, 12, 9, 13, 7, -1, -17},
		{3, 23, -1, 0},
		{4, 21, -1, -18},
		{-1, -22},
		{-1, -19},
		{9, 19, -1, -2},
		{-1, -21},
		{2, 12, 5, 4, 6, 8, 7, 3, 10, 2, 11, 5, 12, 9, 13, 7, -1, 0},
		{-1, -15},
		{2, 12, 5, 4, 6, 17, 7, 3, 10, 2, 11, 5, 12, 9, 13, 7, -1, 0},
		{-1, -20},
		{-1, -16},
		{-1, -1},
		{9, 19, -1, 0},
		{8, 31, -1, 0},
		{4, 29, -1, -12},
		{-1, -13},
		{6, 25, -1, 0},
		{-1, -14},
		{-1, -10},
	};

	protected static final short[][] gotoTable = {				
		{1, 5, 2, 9, 6, 10, -1, -1},
		{-1, -1},
		{3, 25, 4, 26, 5, 27, -1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{1, 5, 2, 9, 5, 14, 6, 17, 7, 15, 8, 12, 9, 13, -1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{1, 5, 2, 9, 6, 19, -1, -1},
		{-1, -1},
		{1, 5, 2, 9, 5, 14, 6, 17, 7, 21, -1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{-1, -1},
		{5, 29, -1, -1},
		{-1, -1},
		{-1, -1},
	};


	/**
	 * One row per reduction, 22 rows for the 22 cases of SemanticActions; each row pairs the
	 * symbol the case returns with the count of symbols it reduces, e.g. row 13 {4, 3} matches
	 * case 13 reading top-2 and returning symbol 4.
	 */
	protected static final short[][] productionTable = {		
		{0, 2},
		{6, 1},
		{6, 1},
		{6, 1},
		{6, 1},
		{6, 1},
		{6, 1},
		{6, 1},
		{6, 1},
		{1, 3},
		{3, 0},
		{3, 1},
		{4, 1},
		{4, 3},
		{5, 3},
		{2, 3},
		{8, 0},
		{8, 1},
		{9, 1},
		{9, 3},
		{7, 1},
		{7, 1},
	};

	Lexer lexer = new Lexer();

	protected short[][] loadActionTable()
	{
		return actionTable;
	}

	protected short[][] loadGotoTable()
	{
		return gotoTable;
	}

	protected short[][] loadReduceRules()
	{
		return productionTable;
	}

	/**
	 * Null until initTables runs, yet reduce and onStart both dereference it.
	 */
	protected SemanticActions actions;

	protected void initTables()
	{
		actions = new SemanticActions();
	}

	protected ParseNode reduce(
		int act_num,
		LrParser parser,
		ObjectStack stack,
		int top)
		throws java.lang.Exception
	{
		return actions.execute(act_num, parser, stack, top);
	}

	protected int getStartState()
	{
		return 0;
	}

	protected int getAcceptSymbol()
	{
		return 0;
	}

	protected int getEofSymbol()
	{
		return 0;
	}

	protected int getTokenId()
	{
		return 1;
	}

	protected void onStart() throws Exception
	{
		// Without this link, case 9 of SemanticActions could not read unicodeMode and verbose, and
		// the object, pair and array cases could not call transferStack.
		actions.parser = this;
	}
	
	/** Parses the input set by setInput and returns the accepted node, whose value is the result. */
	public ParseNode getResult() throws Exception {
		return parse();
	}

	/**
	 * Recurses once per consecutive symbol-14 token, so a long run of them deepens the call stack.
	 */
	public ParseNode scanNext() throws Exception {
	    ParseNode token = lexer.nextToken();
	    // tokens of type 14 are collected and attached to the next node instead of being parsed
	    if(token.symbol==14){
	    	valueStack.add(token.value);
	    	return scanNext();
	    }else{
	    	return token;
	    }
	   
	}
	
	/**
	 * Case 9 of SemanticActions reads this flag: when true it builds JsonObject2 with verbose,
	 * otherwise EntryList.
	 */
	boolean unicodeMode;
	boolean verbose;
	public void setInput(Reader reader, boolean unicodeMode, boolean verbose){
		this.unicodeMode = unicodeMode;
		this.verbose = verbose;
		this.lexer.setReader(reader);
	}

	/**
	 * Decodes the stream as UTF-8; if that charset is reported unsupported, it falls back to the
	 * platform default reader.
	 */
	public void setInputStream(InputStream inputStream, boolean unicodeMode, boolean verbose){
		Reader reader = null;
		try {
			reader = new InputStreamReader(inputStream, "UTF-8");
			setInput(reader, unicodeMode, verbose);
			if (inputStream instanceof FileInputStream){
				String encoding = lexer.getEncoding();
				if (encoding!=null && "UTF-8".equalsIgnoreCase(encoding)){
					
				}
			}
			// Drops values collected during a previous parse so they are not attached to this
			// input's nodes.
			valueStack.clear();
		} catch (UnsupportedEncodingException e) {
			setInput(new InputStreamReader(inputStream), unicodeMode, verbose);;
		} catch (IOException e) {
		}
	}
	
	private ObjectArrayList valueStack = new ObjectArrayList(1);
	/**
	 * Hands the list itself to the node and replaces it, so later values never reach an earlier
	 * node; an empty list is kept and nothing is attached.
	 */
	protected void transferStack(AbstractNode extraHolder){
		if (valueStack.size()>0){
			extraHolder.setExtra(valueStack);
			valueStack = new ObjectArrayList(1);
		}
	}

}
