package com.dorlafen.json.parser;

import com.dorlafen.parsing.LrParser;
import com.dorlafen.parsing.Token;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ParseStack;
import com.dorlafen.json.AbstractNode;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class Parser extends LrParser
{

	protected static final short[][] actionTable = {				
	};

	protected static final short[][] gotoTable = {				
	};


	protected static final short[][] productionTable = {		
	};

	Lexer lexer = new Lexer();

	public short[][] getActionTable()
	{
		return actionTable;
	}

	public short[][] getGotoTable()
	{
		return gotoTable;
	}

	public short[][] getProductionTable()
	{
		return productionTable;
	}

	protected SemanticActions actions;

	protected void createActions()
	{
		actions = new SemanticActions();
	}

	public Token doAction(
		int act_num,
		LrParser parser,
		ParseStack stack,
		int top)
		throws java.lang.Exception
	{
		return actions.execute(act_num, parser, stack, top);
	}

	public int getEofSymbol()
	{
		return 0;
	}

	public int getStartState()
	{
		return 0;
	}

	public int getErrorSymbol()
	{
		return 0;
	}

	public int getMaxParseDepth()
	{
		return 1;
	}

	public void bindActions() throws Exception
	{
		actions.parser = this;
	}
	
	public Token nextToken() throws Exception {
	    Token token = lexer.nextToken();
	    // tokens of type 14 are collected and attached to the next node instead of being parsed
	    if(token.type==14){
	    	valueStack.add(token.value);
	    	return nextToken();
	    }else{
	    	return token;
	    }
	   
	}
	
	boolean unicodeMode;
	boolean verbose;
	public void setInput(Reader reader, boolean unicodeMode, boolean verbose){
		this.unicodeMode = unicodeMode;
		this.verbose = verbose;
		this.lexer.setReader(reader);
	}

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
			valueStack.clear();
		} catch (UnsupportedEncodingException e) {
			setInput(new InputStreamReader(inputStream), unicodeMode, verbose);;
		} catch (IOException e) {
		}
	}
	
	private ObjectArrayList valueStack = new ObjectArrayList(1);
	protected void transferStack(AbstractNode extraHolder){
		if (valueStack.size()>0){
			extraHolder.setExtra(valueStack);
			valueStack = new ObjectArrayList(1);
		}
	}

}
