/*
 * Turns JSON text, readers or streams into AbstractNode trees, and parses a JSON array into
 * Object[] through JsonParser. Node parsing goes through one shared instance that reuses Parser
 * objects from a pool of up to 30, locking the pool on each access. Every failure while the result
 * is built is rethrown as SQLException with code 270336. A result that is not a node is wrapped in
 * JsonArray, and collected values are attached to the returned node.
 */
package com.dorlafen.json.parser;

import com.dorlafen.global.LinkedValueList;
import com.dorlafen.global.SQLState;
import com.dorlafen.json.AbstractNode;
import com.dorlafen.json.JsonArray;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.SQLException;

public class ParserFactory  {
	public static Object[] parseArray(String jsonExpr) throws SQLException{
		JsonParser parser = new JsonParser();
		parser.parse(jsonExpr);
		try {
			// Only getResult is inside the try, so only its failures are converted to
			// SQLException.
			return (Object[])parser.getResult().value;
		} catch (Throwable e) {
			throw SQLState.SQLException(e, 270336);
		}
	}
	
	public static AbstractNode parse(String jsonExpr, boolean unicodeMode, boolean verbose)throws SQLException {
		return instance.parseString(jsonExpr, unicodeMode, verbose);
	}
	
	public static AbstractNode parseStream(InputStream jsonStream, boolean unicodeMode, boolean verbose) throws SQLException{
		return instance.parseInputStream(jsonStream, unicodeMode, verbose);
	}
	
	private static ParserFactory instance = new ParserFactory();
	private LinkedValueList pool = new LinkedValueList();
	
	/**
	 * A parser returned while 30 are already pooled is not kept.
	 */
	protected void release(Parser inst){
		LinkedValueList pool = this.pool;
		if (pool!=null){
			synchronized(pool){
				if(pool.size()<30){
					pool.add(inst);
				}
			}
		}
	}
	
	/**
	 * Reuses the first pooled parser, or creates one when the pool is empty.
	 */
	private Parser acquire(){
		LinkedValueList pool = this.pool;
		if (pool!=null){
			synchronized(pool){
				if (pool.size()>0){
					return (Parser)pool.removeFirst();
				}
			}
		}
		return new Parser();
	}
	
	public AbstractNode parseString(String jsonExpr, boolean unicodeMode, boolean verbose) throws SQLException{
		StringReader reader = new StringReader(jsonExpr);
		AbstractNode node = parseReader(reader, unicodeMode, verbose);
		// The source text is cached only when unicodeMode is false.
		if (!unicodeMode)node.setCachedText(jsonExpr);
		return node;
		
	}
	
	public AbstractNode parseReader(Reader reader, boolean unicodeMode, boolean verbose)  throws SQLException{
		Parser parser =  acquire();
		parser.setInput(reader, unicodeMode, verbose);
		try{
			Object result = parser.getResult().value;
			AbstractNode node = null;
			if (result instanceof AbstractNode){
				node = (AbstractNode)result;
			}else{
				node = new JsonArray(result);
			}
			// Values still collected after the parse go to the root node.
			parser.transferStack(node);
			return node;
		} catch (Throwable e) {
			throw SQLState.SQLException(e, 270336);
		} finally{
			if (parser!=null){
				// Runs even when parsing fails, so the parser goes back to the pool either way.
				release(parser);
			}
		}
		
	}
	
	public AbstractNode parseInputStream(InputStream jsonStream, boolean unicodeMode, boolean verbose)  throws SQLException{
		Parser parser =  acquire();
		parser.setInputStream(jsonStream, unicodeMode, verbose);
		try{
			Object result = parser.getResult().value;
			AbstractNode node = null;
			if (result instanceof AbstractNode){
				node = (AbstractNode)result;
			}else{
				node = new JsonArray(result);
			}
			parser.transferStack(node);
			return node;
		} catch (Throwable e) {
			throw SQLState.SQLException(e, 270336);
		} finally{
			if (parser!=null){
				release(parser);
			}
		}
	}
	
	
	
}
