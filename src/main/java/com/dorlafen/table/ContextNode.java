package com.dorlafen.table;

import com.dorlafen.parse.Token;
import com.dorlafen.xml.QName2;

/**
 * An element a background parse is still filling (XmlSession, StatementParser). It is open from
 * its start tag until the parser sets its end; meanwhile readers wait for its content through the
 * BackgroundJob calls (AbstractIterator), and the parser, after each batch of children,
 * (limit) waits in flush until a reader asks for more (a reader's pulse runs this job, which notifies the
 * source's lock). The job stops once the element is closed.
 */
public class ContextNode extends AbstractIterator {

	/** The enclosing open element, or null for the root (AbstractXmlSession reads it). */
	ContextNode				parent;

	/** Character offsets of the start tag and of the end (0 when closed by an error). */
	protected long			startOffset;

	protected long			endOffset	= -1;

	private volatile boolean	open		= true;

	public ContextNode(ContextNode parent, QName2 name, Token token) {
		super(name);
		this.parent = parent;
		this.startOffset = token == null ? -1 : token.startOffset;
	}

	public int getInterval() {
		return limit;
	}

	public int getLimit() {
		return limit;
	}

	/** Children received so far. */
	public int getCount() {
		return getTimeLimit();
	}

	public boolean isOpen() {
		return open;
	}

	public long getStartOffset() {
		return startOffset;
	}

	public long getEndOffset() {
		return endOffset;
	}

	/** The end tag was read (or the parse failed, end 0): readers stop waiting. */
	public void setEnd(long end) {
		endOffset = end;
		open = false;
		setActive(false);
		setPending(false);
		notifyLock(getLock());
	}

	public void close(long end) {
		setEnd(end);
	}

	/** The parser, after a batch: waits until a reader asks for more, unless nobody reads. */
	public void flush() {
		if (open && isActive()) {
			setPending(true);
			waitLock();
		}
	}

	protected boolean shouldContinue() {
		return !open;
	}
}
