/*
 * Range source that, once the encoding declaration has been located, decodes the declaration text
 * and switches the decoder if the declared encoding differs from the current one. A root source is
 * read through PrologLexer as an XML declaration; any other source is read through XQueryLexer as
 * a query prolog.
 */
package com.dorlafen.table;

import com.dorlafen.global.SQLState;
import com.dorlafen.parse.Token;
import com.dorlafen.storage.CharBuffer;
import com.dorlafen.storage.CommentBase;
import com.dorlafen.storage.RangeSource;
import com.dorlafen.storage.SourceFactory;

import java.sql.SQLException;

public class CursorImpl extends RangeSource {
	
	public CursorImpl(CommentBase source, boolean isFile, String encoding)
			throws SQLException {
		super(source, true, isFile, encoding);
	}


	protected void detectEncoding(boolean isRoot, CharBuffer buf, int eqPos,
			int valueStartPos, String encoding) throws SQLException {
		// An equals sign at a position below 7 leaves no room for the declaration text before it,
		// so reading stops with an error.
		if ( eqPos < 7 )
			throw SQLState.SQLException("missed data",
						787202);
		decoder.decode(buf, (valueStartPos), 
				((eqPos - valueStartPos + 0 )),
				0, 128);
		String declared = null;
		// Both branches accept a declaration only when the first token is TYPE_ONE; any other
		// first token leaves declared null and keeps the current decoder.
		if ( isRoot ) 
		{
			PrologLexer declLexer = new PrologLexer(
					 buf.chars, 0, buf.out_count);
			Token lookAheadToken = declLexer.nextToken();
			if ( lookAheadToken != null &&
				 lookAheadToken.symbol == TYPE_ONE )
			{
				declared = normalizeEncoding(
						 declLexer.declaration.encoding);
			}
			
		} else { 
			XQueryLexer xqLexer = new XQueryLexer(
					 buf.chars, 0, buf.out_count);
			Token lookAheadToken = xqLexer.nextToken();
			if ( lookAheadToken != null &&
				lookAheadToken.symbol == TYPE_ONE )
			{
				declared = normalizeEncoding(
						xqLexer.prolog.encoding);
			}
		}
		
		// Switches decoders only for a real change. For example, a declared "ISO-8859-1" with a
		// requested "UTF-8" installs a new decoder, whereas a declared "UTF-16BE" over a charset
		// already named "UTF-16LE" keeps the current one.
		if ( declared != null && !declared.equals(
				 encoding) && !(declared.equals("UTF-16BE")
				 && this.charsetName.startsWith("UTF-16")) ) {
			this.charsetName = declared;
			this.decoder = SourceFactory.createDecoder (
					 true, 
					(this.charsetName));
		}
	}


	public static final int TYPE_TWO = 2;


	public static final int TYPE_ONE = 1;
}
