/*
 * Abstract parser session that builds XML nodes and stores each parsed value into its node. The
 * first value a node receives is kept as-is. A second value turns the content into a list, which
 * is either a RowSet or a plain ObjectArrayList, depending on rowSetEnabled and the current
 * nesting depth. Subclasses supply statement creation, step execution, node preparation and node
 * handling. The session also holds the EvalConfig, the Session and a NameTable that reset clears.
 */
package com.dorlafen.table;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.CharSource;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.json.JsonArray;
import com.dorlafen.parser.LrParser;
import com.dorlafen.sql.EvalConfig;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileNode;
import com.dorlafen.storage.RowSet;
import com.dorlafen.storage.Session;
import com.dorlafen.xml.DelegatingNode;
import com.dorlafen.xml.NameTable;
import com.dorlafen.xml.ValueCodec;
import com.dorlafen.xml.XmlNode;

import java.sql.SQLException;

public abstract class AbstractXmlSession extends LrParser implements Runnable {
	
  /**
   * Added to the readContext depth when createList decides whether a RowSet is still allowed.
   */
  protected	int extraDepth;
	protected boolean rowSetEnabled;
	/**
	 * Its size is the nesting depth that createList reads.
	 */
	public ObjectStack readContext = new ObjectStack(20);

	public EvalConfig config;

	public Session session;

	public abstract QueryResult createStatement( FileNode url, AbstractLobStream lob, boolean sequential ) throws SQLException;
	public abstract void executeStep( XmlNode value, ObjectMap variables, int type, CharSource source, long start, long count) throws SQLException;
	public abstract DelegatingNode prepareNode( String name ) throws SQLException;

	/**
	 * Appends result to the node's content. The first value is stored alone. The second converts
	 * the content into a list that holds the earlier value followed by the new one. Later values
	 * are added to that list.
	 */
	public final void storeResult( XmlNode node, Object result) {
		JsonArray values = node.ensureContent();
		// A null first member of an array starts a list: as the single value it would read as
		// no content, and "[null, 2]" came back as [2].
		if ( values.getValue() == null && (result != null || node.getKind() != 33) )
			values.setValue( result );
		else {
			Object current = values.getValue();
			if ( current instanceof AbstractValueList) {
				// Once an existing list holds a multiple of 3000 items (3000, 6000, …), a LazyNode
				// whose parent holds a RowSet asks that RowSet to flush before the next item is
				// added.
				if ((( AbstractValueList)current).size() % 3000 == 0) {
					
					if ( node instanceof LazyNode ) {
						Object parentValue = ((ContextNode)node).parent.ensureContent().getValue();
						if ( parentValue instanceof RowSet )
							((RowSet)parentValue).flush();
					}
				}
			}
			else {
				RowSet parent = null;
				if ( node instanceof LazyNode ) {
					Object parentValue = ((ContextNode)node).parent.ensureContent().getValue();
					if ( parentValue instanceof RowSet )
						parent = (RowSet)parentValue;
				}
				// The new list is attached to the parent's RowSet when the node is a LazyNode
				// whose parent holds one; otherwise it gets no parent.
				AbstractValueList vals = createList( parent );
				if ( values.getValue() != null )
					vals.add( values.getValue() );
				// The list keeps the node's kind so it can be formatted the same way.
				vals.setFormatMode(node.getKind());
				values.setValue(vals);
			}
			values.add( result );
		}
	}

	/**
	 * Returns a plain list when RowSets are disabled or nesting is deep. For example, a depth of 3
	 * plus an extraDepth of 1 reaches 4, which gives an ObjectArrayList. Shallower lists get a
	 * RowSet: a root RowSet built from the session's limit and the config's properties (null when
	 * there is no config), or a child of the parent RowSet.
	 */
	protected final AbstractValueList createList(RowSet parent) {
		if ( rowSetEnabled ) {
			int depth = readContext.size();
			if ( depth + extraDepth >= 4 )
				return new ObjectArrayList();
			if ( parent == null )
				return new RowSet( session.limit,
						config == null ? null : config.getProperties(),
							  session, ValueCodec.getInstance());
			else
				return new RowSet( parent, session.limit);
		} else {
			return new ObjectArrayList();
		}
	}

	/**
	 * Name table shared by the session's parsing; reset empties it through clearNames.
	 */
	private NameTable names = new NameTable();
	public AbstractXmlSession(EvalConfig config, Session session) {
		this.config = config;
		this.session = session;
	}

	public void clearNames() {
		names.clear();
	}

	public void reset() {
		clearNames();
	}

	public NameTable getNames() {
		return names;
	}

	protected abstract void handleNode( LazyNode start ) throws SQLException;

}
