/*
 * Table-driven lexer for an XML declaration. It fills an XmlDeclaration with version, encoding and
 * standalone as it reads them. nextToken takes the longest match from the transition tables, runs
 * the action for the accepting state, and either returns a token or continues with the next match.
 * Lexical states chosen by setState pick the start state for the next match. Characters are read
 * through a growable buffer that keeps the current token at its start, and reset prepares the
 * lexer for a new source.
 */
package com.dorlafen.table;

import com.dorlafen.global.CharSource;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.parse.Token;
import com.dorlafen.storage.Slice;
import com.dorlafen.xml.XmlDeclaration;

import java.sql.SQLException;

public class PrologLexer {

    private static final int BUFFER_SIZE = 1024 * 2;

    static final int STATE_ONE = 1;
    private static final int NO_TRANSITION = -1;
    private static final int NO_ACCEPT_STATE = -1;
    private static final int ACTION_NONE = 0;
    private static final int ACTION_ONE = 1;
    private static final int ACTION_TWO = 2;
    private static final int ACTION_FOUR = 4;
    
    /**
     * Both codes are above every char value (65536 and 65537), so they can be passed through
     * CHAR_CLASSES without colliding with real input.
     */
    private final int CHAR_LINE_START = 1 << 16;
    private final int CHAR_EOF = 1 << 16 | 1;
    
  
    protected XmlDeclaration declaration;

	
	private CharSource source;

	
	private int readPos;

	private int limit;

	private int tokenStart;

	private int tokenEnd;

	private char[] buffer;

	private int committed;

	private boolean atLineStart;

	private int parseState;

	{ parseState = STATE_ZERO; }

	private boolean finished = false;
	
	/**
	 * Indexed by lexical state to give the start state of a match: STATE_ZERO starts at 0,
	 * STATE_ONE at 24, and so on up to STATE_SEVEN at 30.
	 */
	private final int [] STATE_OFFSETS = {0, 24, 25, 26, 27, 28, 29, 30};

	private long offset; 

	private final int TOKEN_NONE = 0;
	private final int TOKEN_ONE = 1;

	private String [] ERROR_MESSAGES = {
		"Error: Internal error.\n",
		"Error: Unmatched input.\n"
	};

	/**
	 * Indexed by automaton state; any entry other than ACTION_NONE marks an accepting state.
	 */
	private int [] actionFlags = {
		ACTION_NONE, ACTION_FOUR, ACTION_FOUR, ACTION_FOUR, ACTION_FOUR,
		ACTION_FOUR, ACTION_FOUR, ACTION_FOUR, ACTION_FOUR, ACTION_FOUR,
		ACTION_FOUR, ACTION_FOUR, ACTION_FOUR, ACTION_NONE, ACTION_FOUR,
		ACTION_FOUR, ACTION_NONE, ACTION_FOUR, ACTION_NONE, ACTION_FOUR,
		ACTION_NONE, ACTION_FOUR, ACTION_NONE, ACTION_FOUR, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE,
		ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE, ACTION_NONE
	};

	private static final short[] CHAR_CLASSES = TableHolder.primaryRow;
	
	private static final short[] STATE_CLASSES =
		ByteCodec.decodeTable("eNoVxedaAQAAAMALScgqoZKR0VIaskqJKEne/2l87s9hB2vbA4JCdoXtidgXFRN3ICEpJS3j0JGsYzl5BSdOnSk6V1JWUXWhpq6h6dKVazdutdy51/bg0ZNnHS+6evoGhl69GXn3YezTxNSXmblvPxZ+Lf1Z+d8AwfMMqg==" )[0];

private static final short[][] TRANSITION_TABLE = TableHolder.table;
	/**
	 * Characters consumed by earlier tokens plus the length of the current token.
	 */
	public int getPosition() {
		return this.committed + this.tokenLength();
	}

	
    int charCode;

    { charCode = 0; }

    int currentFlags;

    { currentFlags = 0; }

    int currentState;

    { currentState = 0; }

    int nextState;

    { nextState = 0; }

    int acceptState;

    { acceptState = 0; }

    boolean newToken; 

    int stateFlags;

    { stateFlags = 0; }

    Token token;

    { token = null; }


	/**
	 * Steps back one character. When that moves before a token that starts at buffer position 0,
	 * the buffered characters are pushed back to the source and the buffer is emptied.
	 */
	private void unread() {
		--readPos;
		if (readPos < tokenStart) {
			if (0 == tokenStart) {
				source.pushBack(limit + 1);
				readPos = tokenStart = limit = 0;
			}
			else
				--tokenStart;
			--offset;
		}
		tokenEnd = readPos;
	}

	protected PrologLexer(char[] buf, int po, int len) throws SQLException {
		this();
		reset( new Slice( buf, po, len ) );
	}

	

	protected PrologLexer() {
		buffer = new char[ BUFFER_SIZE ];
	}

	/**
	 * Must run before nextToken, since it installs the source and clears every position. The
	 * lexical state returns to STATE_ZERO.
	 */
	public void reset( CharSource source ) {
		this.source = source;
		offset = 0L;
		readPos = tokenStart = tokenEnd = limit = committed = 0;
		atLineStart = true;
		parseState = STATE_ZERO;
	}

	private void setState(int ndx) {
		parseState = ndx;
	}

	/**
	 * Serves characters from the buffer and refills it when exhausted. Refilling first compacts,
	 * then grows the buffer if needed. CHAR_EOF is returned once the source reports -1.
	 */
	private int readChar() throws SQLException {
		if ( readPos < limit )
			return buffer[readPos++];
		else { 
			// Slides the current token to the front of the buffer so freed space can be refilled.
			// offset advances by the shifted amount so absolute positions stay correct.
			if ( 0 != tokenStart ) {
				offset += tokenStart;
				int sp = tokenStart;
				int dp = 0;
				while ( sp < limit )
					buffer[dp++] = buffer[sp++];
				tokenEnd -= tokenStart;
				tokenStart = 0;
				readPos = limit = dp;
				int ni = source.read( buffer, limit, buffer.length - limit );
				if ( -1 == ni )
					return CHAR_EOF;
				limit += ni;
			}
			// A full buffer doubles in size (2048, then 4096, …), so a token longer than the
			// buffer is never cut off.
			while ( readPos >= limit ) {
				if ( readPos >= buffer.length )
					buffer = growBuffer( buffer) ;
				int ni = source.read( buffer, limit, buffer.length - limit );
				if ( -1 == ni )
					return CHAR_EOF;
				limit += ni;
			}
			return buffer[readPos++];
		}
	}

	/**
	 * Drops a trailing "\n" and then a trailing "\r", so a token ending in "\r\n" loses both.
	 */
	private void trimLineEnding() {
		if ( tokenEnd > tokenStart && '\n' == buffer[tokenEnd - 1] )
			--tokenEnd;
		if ( tokenEnd > tokenStart && '\r' == buffer[tokenEnd - 1] )
			--tokenEnd;
	}

	/**
	 * Adds the finished token's length to committed and starts the next token at the read
	 * position.
	 */
	private void commitToken() {
		committed += readPos - tokenStart;
		tokenStart = readPos;
	}

	private void markTokenEnd() {
		tokenEnd = readPos;
	}

	/**
	 * Restores the read position to the last accepted end. A token ending in a line break, or in
	 * either of the two other listed characters, makes the next match start at line start.
	 */
	private void rewindToTokenEnd() {
		readPos = tokenEnd;
		atLineStart = tokenEnd > tokenStart && ('\r' == buffer[tokenEnd - 1] || 
				'\n' == buffer[tokenEnd - 1] || '\u07ec' == buffer[tokenEnd - 1] || '\u07ed' == buffer[tokenEnd - 1]);
	}

	private String getLexeme() {
		return new String( buffer, tokenStart , tokenLength() );
	}

	private String getLexemeAt( int pos, int length ) {
		return new String( buffer, tokenStart + pos, length );
	}

	private int tokenLength() {
		return tokenEnd - tokenStart;
	}

	/**
	 * Returns a buffer twice as long with the old contents at the same indices.
	 */
	private char[] growBuffer(char[] src) {
		char[] result = new char[2 * src.length];
		for (int ndx = 0; ndx < src.length; ndx++) {
			result[ndx] = src[ndx]; // better would be arraycopy()
		}
		return result;
	}

	private void fail(int msg, boolean fatal) {
		throw new Error(ERROR_MESSAGES[msg]);
	}

	/**
	 * Returns the next token, or null at end of input. The longest match wins: every accepting
	 * state reached records its end. When no transition exists, reading rewinds to that end and
	 * the accepting state's action runs. An action that returns null discards the match and
	 * scanning continues.
	 */
	public Token nextToken() throws SQLException {
		// initialize
		currentFlags = ACTION_FOUR;
		currentState = STATE_OFFSETS[parseState];
		acceptState = NO_ACCEPT_STATE;
		newToken = true;
		commitToken();
		stateFlags = actionFlags[currentState];
		if (ACTION_NONE != stateFlags) {
			acceptState = currentState;
			markTokenEnd();
		}
		// do matching
		for (;;) {
			// A match beginning at line start first consumes the pseudo character CHAR_LINE_START
			// before any real input.
			if (newToken && atLineStart)
				charCode = CHAR_LINE_START;
			else
				charCode = readChar();
			nextState = TRANSITION_TABLE[STATE_CLASSES[currentState]][
			                               CHAR_CLASSES[charCode]];
			// End of input ends lexing only at a token boundary; inside a partial match it goes
			// through the no-transition path.
			if ((CHAR_EOF == charCode) && true == newToken)
				break;
			if (NO_TRANSITION != nextState) {
				currentState = nextState;
				newToken = false;
				stateFlags = actionFlags[currentState];
				if (ACTION_NONE != stateFlags) {
					acceptState = currentState;
					markTokenEnd();
				}
				continue;
			}
			// No accepting state was reached since the match began, so the input cannot be
			// tokenized.
			if (NO_ACCEPT_STATE == acceptState) {
				throw new Error("Lexical Error: Unmatched Input.");
			}
			currentFlags = actionFlags[acceptState];
			if (0 != (ACTION_TWO & currentFlags)) {
				trimLineEnding();
			}
			rewindToTokenEnd();
			// do action
			if (acceptState < 80) {
				// Actions are grouped by twenties: for example, accept state 21 gives 21 / 20 = 1
				// and goes to actionGroup1, while states 0 to 19 fall to actionGroup0.
				switch (acceptState / 20) {
				case STATE_ONE:
					token = actionGroup1();
					break;
				case STATE_TWO:
					token = actionGroup2();
					break;
				case STATE_THREE:
					token = actionGroup3();
					break;
				default:
					token = actionGroup0();
				}
				if (null != token) {
					return token;
				}
			} else {
				fail(TOKEN_NONE, false);
			}
			// Starts a fresh match after a discarded token, using the start state of the possibly
			// changed lexical state.
			newToken = true;
			currentState = STATE_OFFSETS[parseState];
			nextState = NO_TRANSITION;
			acceptState = NO_ACCEPT_STATE;
			commitToken();
			stateFlags = actionFlags[currentState];
			if (ACTION_NONE != stateFlags) {
				acceptState = currentState;
				markTokenEnd();
			}
		}
		// return end-of-file
		return  null;
	}

	/**
	 * Actions for accept states 0 to 19. They return tokens 2 or 1, throw XQST0090 for malformed
	 * declarations, or record a declaration field and switch the lexical state.
	 */
	private Token actionGroup0() throws SQLException {
		switch (acceptState) 
		{
		case 2:
			return new Token(2);
		case 3:
			// Gives back the last character to the next match and begins a new declaration. This
			// must happen before states 9 to 12 write into declaration.
			unread();
			declaration = new XmlDeclaration();
			setState(STATE_ONE);
			break;
		case 4:
			throw SQLState.
			SQLException(
					"err:XQST0090 XML Declaration is not well-formed",
					787202);
		case 5:
			return new Token(1);
		case 6:
			setState(STATE_TWO);
			break;
		case 7:
			setState(STATE_FOUR);
			break;
		case 8:
			setState(STATE_SIX);
			break;
		case 9:
			// Strips the first and last character of the match: a five-character match such as
			// 'x.y' with its two quotes yields getLexemeAt(1, 3), the three inner characters.
			declaration.version = getLexemeAt(1, tokenLength() - 2);
			setState(STATE_THREE);
			break;
		case 10:
			declaration.encoding = getLexemeAt(1, tokenLength() - 2);
			setState(STATE_FIVE);
			break;
		case 11:
			// The standalone value is stored as a Boolean object, which leaves it null when the
			// declaration does not give it.
			declaration.standalone = Boolean.FALSE;
			setState(STATE_SEVEN);
			break;
		case 12:
			declaration.standalone = Boolean.TRUE;
			setState(STATE_SEVEN);
			break;
		case 14:
			return new Token(2);
		case 15:
			throw SQLState.
			SQLException(
					"err:XQST0090 XML Declaration is not well-formed",
					787202);
		case 17:
			throw SQLState.
			SQLException(
					"err:XQST0090 XML Declaration is not well-formed",
					787202);
		case 19:
			throw SQLState.
			SQLException(
					"err:XQST0090 XML Declaration is not well-formed",
					787202);
		default:
			break;
		}
		return null;
	}

	/**
	 * Actions for accept states 20 to 39, where states 21 and 23 reject the declaration.
	 */
	private Token actionGroup1() throws SQLException {
		switch (acceptState) {
		case 21:
			throw SQLState.
			SQLException(
					"err:XQST0090 XML Declaration is not well-formed",
					787202);
		case 23:
			throw SQLState.
			SQLException(
					"err:XQST0090 XML Declaration is not well-formed",
					787202);
		default:
			break;
		}
		return null;
	}

	private Token actionGroup2() throws SQLException {
		switch (acceptState) 
		{
		default:
			break;
		}
		return null;
	}

	private Token actionGroup3() throws SQLException {
		switch (acceptState) 
		{
		default:
			break;
		}
		return null;
	}

	static final int STATE_FIVE = 5;
	static final int STATE_FOUR = 4;
	static final int STATE_ZERO = 0;
	static final int STATE_SIX = 6;
	static final int STATE_THREE = 3;
	static final int STATE_TWO = 2;
	static final int STATE_SEVEN = 7;
}
