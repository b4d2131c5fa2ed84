/*
 * Holds a CREATE INDEX command with its owner name, an optional index file, extra data and the
 * ordered list of index columns, and lists its details as rows after those of the base command.
 */
package com.dorlafen.sql;

class IndexStatement
    extends BaseCommand {
  protected String indexFile;
  protected Object extraInfo;
  protected com.dorlafen.global.ObjectArrayList indexColumns;

  protected IndexStatement(Boolean flag,
                           com.dorlafen.connection.QualifiedName owner,
                           String indexFile, Object extraInfo,
                           com.dorlafen.global.ObjectArrayList indexColumns) {
    super(SymbolID.CREATE_INDEX, flag, owner);
    this.indexFile = indexFile;
    this.extraInfo = extraInfo;
    this.indexColumns = indexColumns;
  }

  /**
   * Rows have the form {"CREATE INDEX", property, value, objectName}: an INDEX_FILE row only when
   * indexFile is non-null, then one INDEX row per column in list order; indexColumns must be
   * non-null.
   */
  protected void writeTo(com.dorlafen.global.ObjectArrayList rows) {
    super.writeTo(rows);
    if (indexFile != null) {
      rows.add(new java.lang.Object[] {"CREATE INDEX", "INDEX_FILE", indexFile, objectName});
    }
    for (int i = 0; i < indexColumns.size(); i++) {
      rows.add(new java.lang.Object[] {"CREATE INDEX", "INDEX",
                            indexColumns.get(i), objectName});
    }
  }

}
