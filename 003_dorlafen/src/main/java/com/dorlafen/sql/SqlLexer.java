package com.dorlafen.sql;

import com.dorlafen.parse.Token;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.CharSource;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.table.XmlSource;

import java.math.BigDecimal;
import java.sql.SQLException;

public class SqlLexer
{
    private static final int BUFFER_SIZE = 0x1000;
    private final int INVALID_STATE = -1;
    private final int NO_STATE = -1;
    private final int FLAG_NONE = 0x0;
    private final int FLAG_ACCEPT = 0x1;
    private final int FLAG_RETRACT = 0x2;
    private final int FLAG_NOT_FOUND = 0x4;
    private final int START_OF_LINE = 0x10000;
    private final int END_OF_INPUT = 0x10001;
    private CharArrayBuffer commentBuffer = new CharArrayBuffer();
    private CharArrayBuffer textBuffer = new CharArrayBuffer();

    StatementParser parser = null;

    private static final Number parseNumber(String theString)
    {
        Number result;

        // if we're within the precision of double, return a double
        if (theString.length() < 18)
            result = new Double(theString);

        // otherwise return a BigDecimal
        else
            result = new BigDecimal(theString);

        return result;
    }

    private static final Number parseDecimal(String theString)
    {
        return new BigDecimal(theString);
    }

    private CharSource input;

    // the array that holds the portion of the text stream
    // currently in the buffer
    private char[] buffer;

    // cursor is the current character at lookahead zero
    // limit is the character at the end of input
    //
    // [0] [1] [2] [3] [4] [5] [6] [7] [8] [9] [a] [b] [c] [d] [e] [f]
    //  ^            ^           ^
    //  |            |           |
    //  |            |           +---- end of input
    //  |            +---- current character at lookahead 0
    //  +---- beginning of current token
    private int tokenStart;
    private int cursor;
    private int limit;
    private int tokenEnd;

    // the file offset of the first character in the buffer.  all
    // file offsets are relative to this value.
    private long streamOffset;
    private boolean atLineStart;
    private int lexState;
    private boolean pending = false;

    static final int LEX_STRING = 1;

    static final int LEX_DEFAULT = 0;

    static final int LEX_LINE_COMMENT = 2;
    static final int LEX_BLOCK_COMMENT = 3;
    private final int[] lexStateStartStates =
    {
        /* LEX_DEFAULT */ 0, /* LEX_STRING */ 20, /* LEX_LINE_COMMENT */ 31,
            /* LEX_BLOCK_COMMENT */ 33,
    };

    private final int KIND_NONE = 0;
    private final int KIND_ONE = 1;

    private void appendTokenText(CharArrayBuffer theBuffer)
    {
        theBuffer.append(buffer, tokenStart, tokenEnd - tokenStart);
    }

    private Token makeToken(int theKind)
    {
        return new Token(theKind);
    }

    private Token makeToken(int theKind, int theProperties)
    {
        return new Token(theKind, streamOffset + tokenStart,
                         streamOffset + tokenEnd, tokenText(), theProperties);
    }

    private Token makeToken(int theKind, Object theValue)
    {
        return new Token(theKind, streamOffset + tokenStart,
                         streamOffset + tokenEnd, theValue);
    }

    private Token makeToken(int theKind, Object theValue, int theProperties)
    {
        return new Token(theKind, streamOffset + tokenStart,
                         streamOffset + tokenEnd, theValue, theProperties);
    }

    private static void appendCharCode(CharArrayBuffer theBuffer, char[] buffer,
                                       int theStart, int theLength,
                                       int theRadix)
    {
        int i;
        int result = 0;

        for (i = 0; i < theLength; i++)
        {
            result = result * theRadix + Character.digit(buffer[theStart + i],
                theRadix);
        }
        theBuffer.append((char)result);
    }

    private String[] errorMessages =
    {
        /* 0 */ "Error: Internal error." + "\n",
        /* 1 */ "Error: Unmatched input." + "\n"
    };

    private int[] stateFlags =
    {
        0, 4, 4, 4, 4, 4, 4, 4, 4, 0, 4, 4, 4, 4, 0, 4, 4, 4, 4, 0, 0, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 0, 4, 0, 4, 4, 4, 0, 4, 4, 4, 4, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static final short[] charClassMap =
        SqlTables.tableOne;

    private static final short[] stateClassMap =
        ByteCodec.decode("eNoVxedaAQAAAMCzZ0ZEKFtWVvbMeP938rk/hwAeXgeFhEVExcQlJKWkvcnIysl7V1D0oaTsU0VVzZdvdQ1NLW0dXT0/+gaGRsZ+TUzNzC38WVpZ29ja2Ts4Ojm7+Hd1c38Co2II6A==")[0];

    private static final short[][] transitionTable =
        SqlTables.tableRows;

    public Token nextToken() throws SQLException
    {
        try
        {
            return scan();
        }
        catch (Error e)
        {
            throw SQLState.SQLException(
                "Lexical error: " +
                new String(buffer, tokenEnd, limit - tokenEnd),
                270336);
        }
    }

    public void setInput(XmlSource table) throws SQLException
    {
        if (!table.isOpen())
            table.open(false, parser.config);
        textBuffer.reset();
        input = null;
        reset(table.getReader());
    }

    public void setReader(CharSource reader) throws SQLException
    {
        textBuffer.reset();
        input = null;
        reset(reader);
    }

    public SqlLexer(StatementParser aParser)
    {
        this();
        parser = aParser;
    }

    protected SqlLexer()
    {
        buffer = new char[BUFFER_SIZE];
    }

    public void reset(CharSource theInput)
    {
        input = theInput;
        streamOffset = 0;
        limit = 0;
        cursor = 0;
        tokenStart = 0;
        tokenEnd = 0;
        atLineStart = true;
        lexState = LEX_DEFAULT;
    }

    private void setLexState(int theState)
    {
        lexState = theState;
    }

    private int readChar() throws SQLException
    {
        // if there is already a character in the buffer
        // just return it
        if (cursor < limit)
        {
            return buffer[cursor++];
        }

        // otherwise, see if we can free space within the buffer
        else
        {
            // if the beginning of the token is not at the beginning
            // of the buffer, shift the token to the beginning of the
            // buffer
            if (0 != tokenStart)
            {
                streamOffset += tokenStart;
                tokenEnd = tokenEnd > tokenStart ? tokenEnd - tokenStart : 0;
                limit -= tokenStart;
                ArrayUtils.copyWithin(buffer, tokenStart, 0, limit);
                tokenStart = 0;
                cursor = limit;

                // read as many characters up to the capacity of the buffer
                int count = input.read(buffer, limit, buffer.length - limit);

                // if no characters were read then this is indeed the end of
                // the input
                if (-1 == count)
                {
                    return END_OF_INPUT;
                }
                // otherwise update the limit
                else
                {
                    limit += count;
                }
            }

            // keep reading until a character is available, growing the
            // buffer when it is full
            while (cursor >= limit)
            {
                if (cursor >= buffer.length)
                    buffer = growBuffer(buffer);
                int count = input.read(buffer, limit, buffer.length - limit);
                if (-1 == count)
                    return END_OF_INPUT;
                else
                {
                    limit += count;
                }
            }
        }

        // fall through only if buffer has a valid character available
        return buffer[cursor++];
    }

    private void trimTrailingNewline()
    {
        if (tokenEnd > tokenStart && '\n' == buffer[tokenEnd - 1])
            --tokenEnd;
        if (tokenEnd > tokenStart && '\r' == buffer[tokenEnd - 1])
            --tokenEnd;
    }

    private void markTokenStart()
    {
        tokenStart = cursor;
    }

    private void markTokenEnd()
    {
        tokenEnd = cursor;
    }

    private void rewindToTokenEnd()
    {
        cursor = tokenEnd;
        atLineStart = tokenEnd > tokenStart &&
            ('\r' == buffer[tokenEnd - 1] || '\n' == buffer[tokenEnd - 1]
             || 0x7EC == buffer[tokenEnd - 1]
             || 0x7ED == buffer[tokenEnd - 1]);
    }

    private String tokenText()
    {
        return new String(buffer, tokenStart, tokenLength());
    }

    private String textAt(int theOffset, int theLength)
    {
        return new String(buffer, tokenStart + theOffset, theLength);
    }

    private int tokenLength()
    {
        return tokenEnd - tokenStart;
    }

    private char[] growBuffer(char[] theBuffer)
    {
        char[] result = new char[theBuffer.length * 2];
        for (int i = 0; i < theBuffer.length; i++)
            result[i] = theBuffer[i];
        return result;
    }

    private void raiseError(int theError, boolean theFlag)
    {
        throw new Error(errorMessages[theError]);
    }

    int currentChar;
    int tokenFlags;
    int state;
    int nextState;
    int lastAcceptState;
    boolean atTokenStart;
    int acceptFlag;
    Token token;

    public Token scan() throws SQLException
    {
        tokenFlags = FLAG_NOT_FOUND;
        state = lexStateStartStates[lexState];
        lastAcceptState = NO_STATE;
        atTokenStart = true;

        markTokenStart();

        // see if starting state for this token is
        // accepting
        acceptFlag = stateFlags[state];
        // if it is, then mark the current token
        // start and end
        if (0 != acceptFlag)
        {
            lastAcceptState = state;
            markTokenEnd();
        }

        while (true)
        {
            // if we're just starting a new token, and it is at
            // the start of a line, then return the start of line
            // character
            if (atTokenStart && atLineStart)
            {
                currentChar = START_OF_LINE;
            }

            // otherwise,  read the next character
            else
            {
                currentChar = readChar();
            }
            nextState = transitionTable[stateClassMap[state]][charClassMap[currentChar]];

            // if we've reached the end of input, and this is the first
            // state that we've visited in the current token, then
            // return a END_OF_INPUT token
            if (END_OF_INPUT == currentChar && true == atTokenStart)
            {
                return makeToken(0);
            }

            // if the next state is valid, then update the parser state
            // (i.e. accumulate the token) and keep going
            else if (NO_STATE != nextState)
            {
                state = nextState;
                atTokenStart = false;
                acceptFlag = stateFlags[state];
                if (0 != acceptFlag)
                {
                    lastAcceptState = state;
                    markTokenEnd();
                }
            }

            // if it is invalid, then see if any of the previously
            // visited symbols were an accepting state.  if not raise
            // an error
            else if (NO_STATE == lastAcceptState)
            {
                throw new Error("Lexical Error: Unmatched Input.");
            }

            // but if we find an accepting state, then we backtrack
            // to the last character of the token and return it
            else
            {
                tokenFlags = stateFlags[lastAcceptState];

                // if the token is retracting, then we trim off the
                // trailing newline that started this line
                if (0 != (FLAG_RETRACT & tokenFlags))
                    trimTrailingNewline();

                // in either case, we need to move the characters we back
                // to the end of the token
                rewindToTokenEnd();

                // and return null or the resulting lexeme
                if (lastAcceptState < 67)
                {
                    switch (lastAcceptState / 20)
                    {
                    case 1:
                        token = runStringActions();
                        break;

                    case 2:
                        token = runCommentActions();
                        break;

                    case 3:
                        token = runPlaceholderActions();
                        break;

                    case 0:
                        token = runLiteralActions();
                        break;
                    }
                    if (token != null)
                    {
                        return token;
                    }
                }
                else
                {
                    raiseError(0, false);
                }

                // if we are not unconditionally returning (e.g. a token that
                // is evaluated and then ignored such as a whitespace token or
                // comment token) then reset the state variables and
                // carry on.
                atTokenStart = true;
                state = lexStateStartStates[lexState];
                nextState = NO_STATE;
                lastAcceptState = NO_STATE;

                markTokenStart();
                acceptFlag = stateFlags[state];
                if (0 != acceptFlag)
                {
                    lastAcceptState = state;
                    markTokenEnd();
                }
            }
        }
    }

    private Token runLiteralActions() throws SQLException
    {
        switch (lastAcceptState)
        {
            case 3:

                return makeToken(3, 33);

            case 5:

                return makeToken(3, 31);

            case 7:

                return makeToken(5);

            case 8: // unexpected character
                throw SQLState.SQLException(
                    "Unexpected character encountered (lex state " + lexState +
                    "): '" + tokenText() + "'",
                    270336);

            case 11: // enter string state

                setLexState(LEX_STRING);

                textBuffer.setLength(0);
                break;

            case 12: // enter line comment state

                setLexState(LEX_LINE_COMMENT);

                commentBuffer.setLength(0);
                break;

            case 13: // enter block comment state

                setLexState(LEX_BLOCK_COMMENT);

                commentBuffer.setLength(0);
                break;

            case 14:

                return makeToken(6, parseDecimal(tokenText()));

            case 15:

                return makeToken(6, parseNumber(tokenText()));

            case 16: // boolean

                return makeToken(6, Boolean.TRUE);

            case 18: // boolean

                return makeToken(6, Boolean.FALSE);

            case 19: // decimal

                return makeToken(6, parseDecimal(tokenText()));
            case 6:
                return makeToken(4);
            case 17:
                return makeToken(6);

            case 10:
                return makeToken(6, ValueConverter.convert(tokenText()));
            case 2:
                return makeToken(2, input, 33);
            case 4:
                return makeToken(2, input, 31);
            default:
                break;
        }
        return null;
    }

    private Token runStringActions() throws SQLException
    {
        switch (lastAcceptState)
        {
            case 20: // string character

                appendTokenText(textBuffer);
                break;

            case 21: // closing quote

                setLexState(LEX_DEFAULT);

                return new Token(
                    6, streamOffset + tokenEnd - textBuffer.length() - 1,
                    streamOffset + tokenEnd, textBuffer.toString(),
                    14);
            case 22: // escaped.t

                textBuffer.append('\t');
                break;

            case 23: // escaped.r

                textBuffer.append('\r');
                break;

            case 24: // escaped.n

                textBuffer.append('\n');
                break;

            case 25: // escaped.quote

                textBuffer.append('"');
                break;

            case 26: // escaped.slash

                textBuffer.append('/');
                break;

            case 27: // escaped.f

                textBuffer.append('\f');
                break;
            case 28: // escaped.backslash

                textBuffer.append('\\');
                break;
            case 29: // escaped.b

                textBuffer.append('\b');
                break;

            case 30: // hex escape

                appendCharCode(textBuffer, buffer,
                               tokenStart + 2, tokenLength() - 2, 16);
                break;

            case 31: // line comment character

                appendTokenText(commentBuffer);
                break;

            case 32: // end of line comment

                setLexState(LEX_DEFAULT);

                commentBuffer.insert(0, "//");
                return makeToken(7, commentBuffer.toString());

            case 33: // block comment character

                appendTokenText(commentBuffer);
                break;

            case 34: // end of block comment

                setLexState(LEX_DEFAULT);

                commentBuffer.insert(0, "/*");
                commentBuffer.append("*/");
                return makeToken(7, commentBuffer.toString());

            case 36: // unexpected character
                throw SQLState.SQLException(
                    "Unexpected character encountered (lex state " + lexState +
                    "): '" + tokenText() + "'",
                    270336);

            case 38:

                appendTokenText(textBuffer);

                break;

            case 37:

                return makeToken(6, ValueConverter.convert(tokenText()));

            case 39:

                appendTokenText(commentBuffer);

                break;
        }
        return null;
    }

    private Token runCommentActions() throws SQLException
    {
        switch (lastAcceptState)
        {
            case 40: // end of line comment

                setLexState(LEX_DEFAULT);

                commentBuffer.insert(0, "//");
                return makeToken(7, commentBuffer.toString());

            case 41:

                appendTokenText(commentBuffer);
                break;

            case 43: // unexpected character
                throw SQLState.SQLException(
                    "Unexpected character encountered (lex state " + lexState +
                    "): '" + tokenText() + "'",
                    270336);

            case 44:

                appendTokenText(commentBuffer);
                break;

            case 46: // unexpected character
                throw SQLState.SQLException(
                    "Unexpected character encountered (lex state " + lexState +
                    "): '" + tokenText() + "'",
                    270336);

            case 48: // unexpected character
                throw SQLState.SQLException(
                    "Unexpected character encountered (lex state " + lexState +
                    "): '" + tokenText() + "'",
                    270336);

            case 50: // unexpected character
                throw SQLState.SQLException(
                    "Unexpected character encountered (lex state " + lexState +
                    "): '" + tokenText() + "'",
                    270336);

            case 52: // unexpected character
                throw SQLState.SQLException(
                    "Unexpected character encountered (lex state " + lexState +
                    "): '" + tokenText() + "'",
                    270336);

            case 54: // unexpected character
                throw SQLState.SQLException(
                    "Unexpected character encountered (lex state " + lexState +
                    "): '" + tokenText() + "'",
                    270336);

            case 56: // unexpected character
                throw SQLState.SQLException(
                    "Unexpected character encountered (lex state " + lexState +
                    "): '" + tokenText() + "'",
                    270336);

        }
        return null;
    }

    private Token runPlaceholderActions() throws SQLException
    {
        int action = lastAcceptState;
        return null;
    }
}
