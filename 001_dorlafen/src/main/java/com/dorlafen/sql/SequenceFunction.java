/*
 * Supplies the value of a sequence function. Code 149 takes the next value, which messages call
 * NEXTVAL, and any other code returns the current value (CURRVAL). The constructor turns a
 * qualified name, a column reference or a dotted string into a QualifiedName, resolves the
 * sequence and fails if it does not exist. It then builds a key from the sequence and the
 * connection's block size. getValue and size both load the sequence state through SequenceSupport;
 * getValue reads or advances it while holding its lock.
 */
package com.dorlafen.sql;

import com.dorlafen.connection.QualifiedName;
import com.dorlafen.engine.AliasedExpression;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.RowAccessor;
import com.dorlafen.global.SQLState;
import com.dorlafen.storage.DataSource;

import java.sql.SQLException;

public class SequenceFunction
  implements RowAccessor
{
  int sessionId;
  DataSource sequence;
  String sequenceName;
  int functionCode;

  protected SequenceFunction(AbstractConnection connection, int function, Object column)
    throws SQLException
  {
    this.functionCode = function;

    if ((column instanceof AliasedExpression))
      column = ((AliasedExpression)column).getTarget();
    QualifiedName name;
    if ((column instanceof QualifiedName)) {
      name = (QualifiedName)column;
    } else if ((column instanceof ColumnSource)) {
      ColumnSource col = (ColumnSource)column;

      if (col.getPartCount() == 2)
        name = new QualifiedName(col.getPart(0), null, col.getPart(1), null);
      else
        name = new QualifiedName(col.getText());
    }
    else if ((column instanceof String)) {
      String text = (String)column;

      int pos = text.indexOf('.');
      // Splits at the first dot, so "s.seq" gives schema "s" and name "seq". Text with no dot, or
      // with a leading dot, is used whole.
      if ((pos > 0) && (pos < text.length()))
      {
        String sc = text.substring(0, pos);
        text = text.substring(pos + 1);

        name = new QualifiedName(sc, null, text, null);
      } else {
        name = new QualifiedName(text);
      }
    } else {
      throw SQLState.SQLException(new StringBuffer().append(function == 149 ? "NEXTVAL" : "CURRVAL").append(" function expects a string parameter but you used ").append(column).append(".").toString(), 270336);
    }

    this.sessionId = connection.getBlockSize();

    this.sequence = SequenceSupport.resolveSequenceFile(connection, name);

    if (!this.sequence.exists()) {
      throw SQLState.SQLException(new StringBuffer().append("Failed to get sequence ").append(this.sequence).append(" because it doesn't exist.").toString(), 212992);
    }

    this.sequenceName = AbstractCachedTable.buildKeyPrefix(this.sequence, this.sessionId);
  }

  public Object getValue(int fetchDirection, String paramName) throws SQLException
  {
    SequenceState ms = SequenceSupport.loadSequence(this);
    // Calls that receive the same state object are serialized here, so each NEXTVAL removes a
    // different pending value. When the pending values are empty they are refilled before one is
    // taken.
    synchronized (ms) {
      // NEXTVAL takes the next pending value, refilling the pending values when none are left
      if (this.functionCode == 149) {
        if (ms.pendingValues.size() == 0)
          SequenceSupport.advanceSequence(this, ms);
        ms.currentValue = ((Number)ms.pendingValues.removeAt(0));
      }
      return ms.currentValue; }
  }

  /**
   * Width in bytes by type code: TINYINT 1, SMALLINT 2, INTEGER 4, anything else 8.
   */
  public int getInt(int fetchSize) throws SQLException {
    switch (size()) {
    case -6:
      return 1;
    case 5:
      return 2;
    case 4:
      return 4;
    }
    return 8;
  }

  /**
   * The type comes from the loaded sequence state. If loading fails, -5 (BIGINT) is returned,
   * which getInt maps to 8 bytes.
   */
  public int size()
  {
    try
    {
      SequenceState ms = SequenceSupport.loadSequence(this);
      return ms.sqlType; } catch (SQLException e) {
    }
    return -5;
  }

  public StringBuffer appendTo(StringBuffer buffer) {
    return buffer;
  }

  /**
   * Returns the same instance rather than a copy.
   */
  public Object clone() {
    return this;
  }
}
