/*
 * Connects SQL access to folders of dBASE-style table files, where a table is a file with one of
 * the configured suffixes and a ".dbc" file can act as a container that lists tables. The
 * constructor reads session properties first (lock type, deleted-row handling, suffixes, memo
 * handling, index use, an optional file proxy), then binds the database path, wraps the root
 * folder in the proxy, sets a session id and may load stored session variables from a memory file.
 * Later lookups turn qualified names into files through resolveTableFile, which falls back into a
 * container and wraps the result in the proxy when one exists. Table reads go through DbfTable
 * handles, table creation and import are delegated to DbfTable, and the index and truncate style
 * operations each throw. The proxy client is owned by this connection and is closed either in
 * closeResources or when the constructor fails.
 */
package com.dorlafen.sql.dbf;

import com.dorlafen.config.ConnectionUrl;
import com.dorlafen.text.DateCodec;
import com.dorlafen.storage.AbstractLobStream;
import com.dorlafen.storage.FileInput;
import com.dorlafen.storage.FileNode;
import com.dorlafen.transfer.DatabaseFile;
import com.dorlafen.storage.Session;
import com.dorlafen.storage.FileProxyClient;
import com.dorlafen.storage.StoreFile;
import com.dorlafen.storage.FileOpener;
import com.dorlafen.global.SQLState;
import com.dorlafen.connection.QualifiedName;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.Clock;
import com.dorlafen.global.StringUtils;
import com.dorlafen.global.ColumnSource;
import com.dorlafen.global.LinkedValueList;
import com.dorlafen.global.ByteCodec;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ArrayUtils;
import com.dorlafen.sql.ColumnDef;
import com.dorlafen.sql.BaseConnection;
import com.dorlafen.sql.DatabaseMetaBase;
import com.dorlafen.sql.AbstractTable;
import com.dorlafen.sql.SessionVariable;
import com.dorlafen.sql.LobData;
import com.dorlafen.sql.ParameterExpr;
import com.dorlafen.sql.ConstraintDef;
import com.dorlafen.sql.AbstractCursor;
import com.dorlafen.sql.ConnectionContext;

import java.io.IOException;
import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * Final subclass of BaseConnection; it overrides the hooks that BaseConnection calls to find
 * files, list tables, describe types and open cursors.
 */
public final class DbfDatabase extends BaseConnection
{
  protected final static byte
    FILE_TYPE_DBASE3 = 1,
    FILE_TYPE_FOXPRO = 2,
    FILE_TYPE_DBASE4 = 3,
    FILE_TYPE_FOXPRO2 = 4,
    FILE_TYPE_VISUAL_FOXPRO = 5,
    FILE_TYPE_CONSTANT_6 = 6,
    FILE_TYPE_CONSTANT_7 = 7;

  protected final static String DBF_EXTENSION = "dbf";

  /**
   * Container suffix list, shared by every instance; the constructor hands it to bindPath as the
   * database suffixes.
   */
  private final static String[] otherExtensions = new String[] { "dbc" };

  /**
   * Per-connection table suffixes; the DefaultExtension property replaces the whole array, and it
   * may then hold a single null entry.
   */
  private String[] defaultExtensions = {DBF_EXTENSION};
  
  /**
   * Returns the field itself, so whatever the constructor stored is what every later table lookup
   * tries.
   */
  protected String[] getDefaultExtensions()
  {
    return defaultExtensions;
  }
  
  protected String[] getOtherExtensions()
  {
    return otherExtensions;
  }

  /** BaseConnection's name for the table file suffixes: getDefaultExtensions. */
  protected String[] getTableSuffixes()
  {
    return getDefaultExtensions();
  }

  /** BaseConnection's name for the database (container) suffixes: getOtherExtensions. */
  protected String[] getDatabaseSuffixes()
  {
    return getOtherExtensions();
  }
  
  /**
   * Defaults to true; chooseSourceImpl and openCursor AND it into their flags, so the loadIndices
   * property can only turn index use off.
   */
  private boolean loadIndices = true;

  /**
   * Proxy client that both the root folder and each resolved table file are wrapped with; it stays
   * null unless accessMode is 5 and a server host is set.
   */
  private FileProxyClient indexFile = null;

  public DbfDatabase(Session session, ConnectionUrl ctx)
      throws SQLException
  {
    super(session, ctx);

    // Set before the property block, so it also holds when the session has no properties at all.
    session.dbfFormat = true;

    // With no properties every option keeps its default and no proxy client is created.
    if (session.properties != null)
    {
      // The textual lockType property is turned into flags by DbfTable.getFlagsFromVersion and
      // stored on the session for later getLockType calls.
      session.lockType =
          DbfTable.getFlagsFromVersion(session.getProperty("lockType"));
      setDeletesAreVisible(session.getAliasedFlag("deletesAreVisible",
              "DeletesAreVisible", false));
      session.deletesAreBlank = session.getFlag("deletesAreBlank", false);

      // Example: DefaultExtension "txt" gives {"txt"}, while "" or "null" gives {null}; an absent
      // property keeps {"dbf"}.
      String ext = session.getProperty("DefaultExtension"); 
      if (ext != null)
      {
        if (ext.length() == 0 || ext.equals("null")) ext = null;
        defaultExtensions = new String[] { ext };
      }
      
      // The OtherExtensions flag sets qualifyNames; listChildren forces it to true for the length
      // of its container query.
      qualifyNames = session.getFlag("OtherExtensions", false);

      // "ignore" sets mode 1 and "repair" sets mode 2, compared without regard to case; any other
      // text leaves the mode unchanged.
      String missingMemoFile = session.getAliasedProperty("missingMemoFile",
              "MissingMemoFile");

      if (missingMemoFile != null)
      {
        if (missingMemoFile.equalsIgnoreCase("ignore"))
        {
          getConnectionInfo().missingMemoFileMode = 1;
        }
        else if (missingMemoFile.equalsIgnoreCase("repair"))
        {
          getConnectionInfo().missingMemoFileMode = 2;
        }
      }

      loadIndices = session.getFlag("loadIndices", true);

      if (session.accessMode == 5 && session.serverHost != null)
      {
        try
        {
          // Integer.parseInt throws NumberFormatException for a null or non-numeric port, and that
          // exception is not wrapped; only an IOException from the client becomes an SQLException.
          indexFile = new FileProxyClient(session.serverHost, Integer
                  .parseInt(session.serverPort));
        }
        catch (IOException e)
        {
          throw SQLState.SQLException(e, 32768);
        }
      }
    }

    // Stays false unless every step below finishes, which lets the finally block tell a failed
    // construction from a successful one.
    boolean opened = false;
    try
    {
    // The container suffixes go to bindPath here, and the table suffixes are used later by
    // resolveTableFile.
    bindPath(getDatabasePath(), session,
            getOtherExtensions());

    // Runs after bindPath and only when rootFile is a FileInput. Any other directory kind
    // stays unwrapped.
    if (indexFile != null
            && session.rootFile instanceof FileInput)
    {
      session.rootFile = new StoreFile(
              (FileInput) session.rootFile, indexFile);
    }

    // The remainder keeps the id below 4096; for example, a Clock.now() of 10000 gives 10000 - 2 *
    // 4096 = 1808.
    session.sessionId = (int) ((Clock
            .now() % 4096));

    if (session.properties != null)
    {
      // An empty memoryFile value is skipped. The name is first resolved against the root folder,
      // then handed to FileOpener with the database path, and if it is still missing an
      // SQLException is thrown.
      String memoryFile = session.properties
              .getProperty("memoryFile");
      if (memoryFile != null && memoryFile.length() > 0)
      {
        // The cast means rootFile.resolve must return a FileNode, or a ClassCastException ends the
        // constructor.
        FileNode file = (FileNode) getConnectionInfo().rootFile.resolve(
                memoryFile);
        if (!file.exists())
        {
          file = FileOpener.open(memoryFile,
                  getDatabasePath(), session);
        }

        if (!file.exists())
        {
          throw SQLState.SQLException(
                  "memory file " + file
                          + " doesn't exist.",
                  217353);
        }

        // Runs last, after the root folder is bound, so the variables it stores belong to a fully
        // set-up connection.
        loadMemoryFile(this, file);
      }
    }
    opened = true;
    }
    finally
    {
      // A constructor that fails leaves no connection to close, so the proxy client goes here.
      if (!opened && indexFile != null)
      {
        try
        {
          indexFile.close();
        }
        catch (IOException e)
        {
        }
        indexFile = null;
      }
    }
  }

  /**
   * The base resources are released first. The proxy is then closed with any IOException ignored,
   * and the field is nulled so that a second call does nothing.
   */
  protected void closeResources() throws SQLException
  {
    super.closeResources();
    if (indexFile != null)
    {
      try
      {
        indexFile.close();
      }
      catch (IOException e)
      {
      }
      indexFile = null;
    }
  }

  /**
   * Example: major version 5 and minor version 2 give "Version 5.2 For Evaluation Purpose".
   */
  protected String getProductName()
  {
    return "Version " + getMajorVersion()
            + "."
            + getMinorVersion() + " For Evaluation Purpose";
  }

  /**
   * Builds one 18-element row per SQL type, 21 rows in all. The positions follow the column order
   * of JDBC's DatabaseMetaData.getTypeInfo, as the searchable constants at index 8 show, and index
   * 12 gives the native field kind each type is stored as.
   */
  protected ObjectArrayList getTableTypesRows()
      throws SQLException
  {
    // The initial capacity of 14 is below the 21 rows added, so the list grows while it is filled.
    ObjectArrayList types = new ObjectArrayList(14);
    Object[] row;

    // BIT and BOOLEAN both map to the same logical 'L' field, with precision 1 and scale 0.
    row = new Object[18];
    row[0] = "BIT"; //$NON-NLS-1$
    row[1] = new Short((short) Types.BIT);
    row[2] = ValueConverter.toInteger(1);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.FALSE;
    row[8] = new Short((short) DatabaseMetaData.typePredBasic);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Logical ('L')"; //$NON-NLS-1$
    row[13] = new Short((short) 0);
    row[14] = new Short((short) 0);
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "BOOLEAN"; //$NON-NLS-1$
    row[1] = new Short((short) Types.BOOLEAN);
    row[2] = ValueConverter.toInteger(1);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.FALSE;
    row[8] = new Short((short) DatabaseMetaData.typePredBasic);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Logical ('L')"; //$NON-NLS-1$
    row[13] = new Short((short) 0);
    row[14] = new Short((short) 0);
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    // BLOB and JAVA_OBJECT share the general 'G' field, and their precision of Integer.MAX_VALUE
    // marks them as unbounded.
    row = new Object[18];
    row[0] = "BLOB"; //$NON-NLS-1$
    row[1] = new Short((short) Types.BLOB);
    row[2] = ValueConverter.toInteger(Integer.MAX_VALUE);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) 0);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "General ('G')"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "JAVA_OBJECT"; //$NON-NLS-1$
    row[1] = new Short((short) Types.JAVA_OBJECT);
    row[2] = ValueConverter.toInteger(Integer.MAX_VALUE);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) 0);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "General ('G')"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "CLOB"; //$NON-NLS-1$
    row[1] = new Short((short) Types.CLOB);
    row[2] = ValueConverter.toInteger(Integer.MAX_VALUE);
    row[3] = "'"; //$NON-NLS-1$
    row[4] = "'"; //$NON-NLS-1$
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typeSearchable);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Memo ('M')"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    // CHAR and VARCHAR share the 'C' field, capped at a precision of 254, with a quote as literal
    // prefix and suffix.
    row = new Object[18];
    row[0] = "CHAR"; //$NON-NLS-1$
    row[1] = new Short((short) Types.CHAR);
    row[2] = ValueConverter.toInteger(254);
    row[3] = "'"; //$NON-NLS-1$
    row[4] = "'"; //$NON-NLS-1$
    row[5] = "max length"; //$NON-NLS-1$
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typeSearchable);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Character column with width n ('C')"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "VARCHAR"; //$NON-NLS-1$
    row[1] = new Short((short) Types.VARCHAR);
    row[2] = ValueConverter.toInteger(254);
    row[3] = "'"; //$NON-NLS-1$
    row[4] = "'"; //$NON-NLS-1$
    row[5] = "max length"; //$NON-NLS-1$
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typeSearchable);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Character column with width n ('C')"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    // Reported under the name FLOAT but with the code Types.DOUBLE and a precision of 15.
    row[0] = "FLOAT"; //$NON-NLS-1$
    row[1] = new Short((short) Types.DOUBLE);
    row[2] = ValueConverter.toInteger(15);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.FALSE;
    row[8] = new Short((short) DatabaseMetaData.typePredBasic);
    row[9] = Boolean.FALSE;
    row[10] = Boolean.FALSE;
    row[11] = Boolean.FALSE;
    row[12] = "Double ('B')"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "NUMERIC"; //$NON-NLS-1$
    row[1] = new Short((short) Types.NUMERIC);
    row[2] = ValueConverter.toInteger(18);
    row[3] = null;
    row[4] = null;
    row[5] = "precision,scale"; //$NON-NLS-1$
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.FALSE;
    row[8] = new Short((short) DatabaseMetaData.typePredBasic);
    row[9] = Boolean.FALSE;
    row[10] = Boolean.FALSE;
    row[11] = Boolean.FALSE;
    row[12] = "Numeric column of width n with d decimal places ('N')"; //$NON-NLS-1$
    row[13] = new Short((short) 0);
    row[14] = new Short((short) 18);
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "DECIMAL"; //$NON-NLS-1$
    row[1] = new Short((short) Types.DECIMAL);
    row[2] = ValueConverter.toInteger(18);
    row[3] = null;
    row[4] = null;
    row[5] = "precision,scale"; //$NON-NLS-1$
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.FALSE;
    row[8] = new Short((short) DatabaseMetaData.typePredBasic);
    row[9] = Boolean.FALSE;
    row[10] = Boolean.FALSE;
    row[11] = Boolean.FALSE;
    row[12] = "Floating numeric column of  width n with d decimal places ('F')"; //$NON-NLS-1$
    row[13] = new Short((short) 0);
    row[14] = new Short((short) 18);
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    // Uses a driver-specific code rather than a java.sql.Types constant, and is the only row whose
    // index 10 is TRUE, with both minimum and maximum scale fixed at 4.
    row = new Object[18];
    row[0] = "OTHER (Currency)"; //$NON-NLS-1$
    row[1] = new Short((short) 1112);
    row[2] = ValueConverter.toInteger(15);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.FALSE;
    row[8] = new Short((short) DatabaseMetaData.typePredBasic);
    row[9] = Boolean.FALSE;
    row[10] = Boolean.TRUE;
    row[11] = Boolean.FALSE;
    row[12] = "Currency ('Y')"; //$NON-NLS-1$
    row[13] = new Short((short) 4);
    row[14] = new Short((short) 4);
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "INTEGER"; //$NON-NLS-1$
    row[1] = new Short((short) Types.INTEGER);
    row[2] = ValueConverter.toInteger(10);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.FALSE;
    row[8] = new Short((short) DatabaseMetaData.typePredBasic);
    row[9] = Boolean.FALSE;
    row[10] = Boolean.FALSE;
    row[11] = Boolean.FALSE;
    row[12] = "Integer ('I')"; //$NON-NLS-1$
    row[13] = new Short((short) 0);
    row[14] = new Short((short) 0);
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    // DATE and TIMESTAMP literals are wrapped in braces, not quotes.
    row[0] = "DATE"; //$NON-NLS-1$
    row[1] = new Short((short) Types.DATE);
    row[2] = ValueConverter.toInteger(10);
    row[3] = "{"; //$NON-NLS-1$
    row[4] = "}"; //$NON-NLS-1$
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.FALSE;
    row[8] = new Short((short) DatabaseMetaData.typePredBasic);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Date ('D')"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "TIMESTAMP"; //$NON-NLS-1$
    row[1] = new Short((short) Types.TIMESTAMP);
    row[2] = ValueConverter.toInteger(19);
    row[3] = "{"; //$NON-NLS-1$
    row[4] = "}"; //$NON-NLS-1$
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.FALSE;
    row[8] = new Short((short) DatabaseMetaData.typePredBasic);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "DateTime ('T')"; //$NON-NLS-1$
    row[13] = new Short((short) 0);
    row[14] = new Short((short) 0);
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "LONGVARBINARY"; //$NON-NLS-1$
    row[1] = new Short((short) Types.LONGVARBINARY);
    row[2] = ValueConverter.toInteger(Integer.MAX_VALUE);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typePredNone);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Binary Large Object"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "VARBINARY"; //$NON-NLS-1$
    row[1] = new Short((short) Types.VARBINARY);
    row[2] = ValueConverter.toInteger(254);
    row[3] = "'"; //$NON-NLS-1$
    row[4] = "'"; //$NON-NLS-1$
    row[5] = "prefer length"; //$NON-NLS-1$
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typeSearchable);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Binary column of width n"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "BINARY"; //$NON-NLS-1$
    row[1] = new Short((short) Types.BINARY);
    row[2] = ValueConverter.toInteger(254);
    row[3] = "'"; //$NON-NLS-1$
    row[4] = "'"; //$NON-NLS-1$
    row[5] = "prefer length"; //$NON-NLS-1$
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typeSearchable);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Binary column of width n"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    // JSON and JSONB carry driver-specific type codes and are marked as not searchable.
    row = new Object[18];
    row[0] = "JSON"; //$NON-NLS-1$
    row[1] = new Short((short) 1132);
    row[2] = ValueConverter.toInteger(Integer.MAX_VALUE);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typePredNone);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Java Script Object Notation"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "JSONB"; //$NON-NLS-1$
    row[1] = new Short((short) 1133);
    row[2] = ValueConverter.toInteger(Integer.MAX_VALUE);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typePredNone);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "Binary Java Script Object Notation"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "ARRAY"; //$NON-NLS-1$
    row[1] = new Short((short) Types.ARRAY);
    row[2] = ValueConverter.toInteger(Integer.MAX_VALUE);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typePredNone);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "ARRAY"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    row = new Object[18];
    row[0] = "XML"; //$NON-NLS-1$
    row[1] = new Short((short) Types.SQLXML);
    row[2] = ValueConverter.toInteger(Integer.MAX_VALUE);
    row[3] = null;
    row[4] = null;
    row[5] = null;
    row[6] = ValueConverter.toInteger(1);
    row[7] = Boolean.TRUE;
    row[8] = new Short((short) DatabaseMetaData.typePredNone);
    row[9] = null;
    row[10] = Boolean.FALSE;
    row[11] = null;
    row[12] = "XML"; //$NON-NLS-1$
    row[13] = null;
    row[14] = null;
    row[15] = null;
    row[16] = null;
    row[17] = null;
    types.add(row);

    return types;
  }

  /**
   * Returns null for a null dir or after any exception. For a folder it lists the children, and
   * for any other file it treats the file as a container, querying it like a table and returning
   * the paths of the listed tables that exist.
   */
  protected String[] listChildren(DatabaseFile dir)
      throws SQLException
  {
    if (dir == null)
    {
      return null;
    }
    else if (dir.isDirectory())
    {
      return listChildNames(dir);
    }

    String dbcName = null;

    Statement stmt = null;
    ResultSet rs = null;
    try
    {
      // allows quoted identifier
      String name = dir.getPath();
      // Example: data/sales.dbc becomes "data/sales.dbc" in double quotes, while a path that
      // already contains a double quote is put in square brackets instead.
      if (name.indexOf('"') < 0)
      {
        dbcName = new StringBuffer().append('"').append(name)
                .append('"').toString();
      }
      else
      {
        dbcName = new StringBuffer().append('[').append(name)
                .append(']').toString();
      }

      stmt = createStatement();
      
      // The catalog and qualifyNames are connection-wide, so they are changed and restored under
      // the connection lock; the finally block puts both back even if the query throws.
      synchronized (this)
      {
        boolean allowOther = this.qualifyNames;
        String oldCatalog = getCatalog();
        try
        {
          // The catalog is cleared so that the container path in the FROM clause is not resolved
          // against it.
          if (oldCatalog != null)
          {
            setCatalog(null);
          }
          
          // Forcing qualifyNames on lets the query name a file with the container suffix.
          if (!allowOther)
          {
            this.qualifyNames = true;
          }
          
          rs = stmt.executeQuery(new StringBuffer()
            .append("SELECT OBJECTNAME,PROPERTY FROM ") //$NON-NLS-1$
            .append(dbcName)
            .append(" where ObjectType='Table' and deleted()=false") //$NON-NLS-1$
            .toString());
        }
        finally
        {
          if (oldCatalog != null)
          {
            setCatalog(oldCatalog);
          }
          
          if (!allowOther)
          {
            this.qualifyNames = false;
          }
       }
      }
      
      ObjectArrayList tables = new ObjectArrayList();
      FileNode table;
      // Each table is looked up in the folder next to the container, first by OBJECTNAME and then
      // by the trimmed PROPERTY text, and a row is skipped when neither file exists.
      while (rs.next())
      {
        table = resolveTableFile(dir.getParent(), rs.getString(1), getDefaultExtensions());
        if (!table.exists())
        {
          table = resolveTableFile(dir.getParent(), rs.getString(2)
                                  .trim(), getDefaultExtensions());
          if (!table.exists())
            continue;
        }

        tables.add(table.getPath());
      }

      // The list is copied into an array sized to the number of found tables, which can be empty.
      String names[] = new String[tables.size()];
      tables.fillArray(names);

      return names;
    }
    catch (Exception e)
    {
      // A failed query or any failed lookup gives the same null result as a null dir.
      return null;
    }
    finally
    {
      if (rs != null)
      {
        try
        {
          rs.close();
        }
        catch (Exception ee)
        {
        }
      }

      if (stmt != null)
      {
        try
        {
          stmt.close();
        }
        catch (Exception ee)
        {
        }
      }
    }
  }

  protected DatabaseFile failNotFound(DatabaseFile file)
      throws SQLException
  {
    // Only a FileNode can lie in a container; any other kind of file is looked up as usual.
    if (!(file instanceof FileNode))
      return super.failNotFound(file);
    // A FileNode with a container is searched there first, through the path that
    // DbfTable.findDbcTablePath reads from the container for its base name.
    FileNode dir = (FileNode) file;
    if (dir.getContainer() != null)
    {
      String name = DbfTable.findDbcTablePath(dir.getContainer(),
              dir.getBaseName(), getLockType(), getConnectionInfo());

      if (name != null)
      {
        // The stored path is resolved next to the container and is returned only when it names a
        // regular file; otherwise the base class handles the miss.
        FileNode table = dir.getContainer().resolveSibling(name);
        if (table.isFile())
        {
          return table;
        }
      }
    }

    return super.failNotFound(dir);
  }

  protected DatabaseMetaBase chooseSourceImpl(
          ConnectionContext sra, DatabaseFile baseTable, QualifiedName scope,
          int startLine, int fetchRows, boolean reusable)
          throws SQLException
  {
    // Reuse is passed on only when loadIndices is also true.
    return openIndexedCursor(sra, baseTable, scope,
            startLine, fetchRows, reusable && loadIndices,
            getLockType(), getConnectionInfo());
  }

  protected static ParameterExpr openIndexedCursor(
          ConnectionContext sra, DatabaseFile baseTable,
          QualifiedName scope, int startLine, int rows,
          boolean useIndex, int lockType, Session session)
          throws SQLException
  {
    // The cast requires baseTable to be a FileNode. The opened handle is then passed to
    // openResultFor together with the session's driver type.
    DbfTable table = DbfTable.openHandle(lockType, (FileNode) baseTable, 
            startLine, session);

    return openResultFor(session.driverType, sra, table,
            scope, startLine, lockType, session, rows, useIndex);
  }

  protected ParameterExpr openCursor(AbstractCursor sgr,
          QualifiedName catalog, int rows, int startLine,
          boolean opt) throws SQLException
  {
    // As in chooseSourceImpl, the loadIndices option can turn this optimisation off but never on.
    return super.openCursor(sgr, catalog, rows, startLine,
            opt && loadIndices);
  }

  protected int importTable(boolean append,
          QualifiedName dest, InputStream is) throws SQLException
  {
    // The destination is adjusted for the current catalog before it is resolved, so that the
    // import writes to the same file a later SELECT finds.
    qualifyForCatalog(dest);
    return DbfTable.createFromStream(append, resolveTableFile(dest), is,
            getLockType(), getConnectionInfo());
  }

  protected int createTable(boolean create,
          QualifiedName dest, ObjectArrayList cds,
          ObjectArrayList[] rows) throws SQLException
  {
    qualifyForCatalog(dest);
    // The LOB column definitions are picked out of cds and passed to DbfTable.createTable
    // alongside them.
    ObjectArrayList lobs = LobData
            .filterLobs(cds, null, null, true, getConnectionInfo());

    int count = DbfTable.createTable(2, create,
            resolveTableFile(dest), cds, lobs, getLockType(), getConnectionInfo());

    // The index statement built from rows runs only when the table step reported a count above
    // zero, and its update count is added to the result.
    if (count > 0)
    {
      String stmt = ConstraintDef.buildIndexStatement(dest, rows);
      if (stmt != null)
      {
        Statement delStmt = createStatement();
        try
        {
          count += delStmt.executeUpdate(stmt);
        }
        finally
        {
          // The extra statement is closed even when executeUpdate throws.
          delStmt.close();
        }
      }
    }

    return count;
  }

  protected long countTableRows(boolean ifExists,
          QualifiedName table) throws SQLException
  {
    // Always throws; the message reports TRUNCATE TABLE as unsupported.
    throw SQLState.SQLException(
            "TRUNCATE TABLE doesn't been supported",
            40960);
  }

  protected long countTableRowsInFile(boolean ifExists, QualifiedName table)
      throws SQLException
  {
    // Always throws; the message reports PACK TABLE as unsupported.
    throw SQLState.SQLException(
            "PACK TABLE doesn't been supported",
            40960);
  }

  protected int alterIndex(boolean ifNotExists,
          QualifiedName table, String indexName, boolean asc,
          ColumnDef[] expressions) throws SQLException
  {
    // Always throws; the message reports CREATE INDEX as unsupported.
    throw SQLState.SQLException(
            "CREATE INDEX doesn't been supported",
            40960);
  }

  protected int dropIndexes(boolean ifExists, QualifiedName table,
          String indexName, ObjectArrayList indices)
      throws SQLException
  {
    // Always throws; the message reports DROP INDEX as unsupported.
    throw SQLState.SQLException(
            "DROP INDEX doesn't been supported",
            40960);
  }

  protected int insertRows(QualifiedName table, ObjectArrayList indices)
      throws SQLException
  {
    // Always throws; the message reports REINDEX as unsupported.
    throw SQLState.SQLException(
            "REINDEX doesn't been supported",
            40960);
  }

  /**
   * Reads a file made of entries, each a 32-byte header followed by a value, and stores each one
   * as a session variable on db. An array entry announces how many entries after it fill its
   * slots, and the file must end with a single marker byte.
   */
  private final static void loadMemoryFile(
          DbfDatabase db, FileNode memoryFile)
          throws SQLException
  {
    AbstractLobStream raf = null;

    try
    {
      Session session = db.getConnectionInfo();
      raf = FileOpener.openStream(memoryFile, 6, 4096,
              session);
      // offset is the absolute read position and advances by the header size and then by the value
      // length for each entry.
      int readed, offset = 0;
      byte[] colIn = new byte[32];
      // Starts at 64 bytes and is replaced by a larger array only when an entry needs more; for
      // example, an 'S' entry of 4001 bytes causes a resize, and later shorter reads reuse that
      // buffer.
      byte[] valueIn = new byte[32 * 2];

      // pending array values, each entry holds the remaining count and the array
      LinkedValueList vl = new LinkedValueList();

      for (;;)
      {
        // each variable starts with a 32-byte header: name, type and length
        readed = raf.readBytesAt(offset, colIn);
        // Any other short read, including zero bytes at the exact end of the file, throws, so a
        // file without the end marker is rejected.
        if (readed < colIn.length)
        {
          // a single end-of-file marker ends the file
          if (readed == 1 && colIn[0] == 26)
          {
            break;
          }

          throw SQLState.SQLException(
                  "An invalid memory file",
                  139264);
        }

        offset += colIn.length;

        // The name is taken from the first 11 header bytes up to the first zero byte and decoded
        // with the session charset.
        String name = StringUtils.decode(ArrayUtils.copyUntil(colIn,
                0, 11, (byte) 0), session.charset);
        final int dataType, length;
        // Masking clears the high bit, so for example 0xC3 & 0x7f = 0x43 is read as 'C'.
        switch (colIn[11] & 0x7f)
        {
          case 'A':
            dataType = Types.ARRAY;
            length = 4;
            break;
          case 'C':
            dataType = Types.VARCHAR;
            // The length of a 'C' entry comes from two header bytes at offset 16, while an 'H'
            // entry uses the two bytes at offset 12.
            length = ByteCodec.readInt(colIn, 16, 2);
            break;
          case 'D':
            dataType = Types.DATE;
            length = 8;
            break;
          case 'H':
            dataType = 1114;
            length = ByteCodec.readInt(colIn, 12, 2);
            break;
          case 'L':
            dataType = Types.BOOLEAN;
            length = 1;
            break;
          case 'N':
            dataType = Types.DOUBLE;
            length = 8;
            break;
          // 'S' entries always have 4001 value bytes and, like 'H' entries, are kept as raw bytes.
          case 'S':
            dataType = 1114;
            length = 4001;
            break;
          default:
            throw SQLState.SQLException(
                    "An unknown data type in memory file",
                    40960);
        }

        if (valueIn.length < length)
        {
          valueIn = new byte[length];
        }

        // Only length bytes are read, and every decoder below looks at no more than those bytes,
        // so data left over from a longer earlier entry is ignored.
        readed = raf.readAt(offset, valueIn, 0, length);
        if (readed < length)
        {
          throw SQLState.SQLException(
                  "An invalid memory file",
                  139264);
        }

        offset += length;

        Object value = null;

        switch (dataType)
        {
          // The 8 value bytes are read as a long and passed to ValueConverter.toNumber as they
          // are.
          case Types.DOUBLE:
            value = ValueConverter.toNumber(ByteCodec
                    .readLong(valueIn, 0, 8));
            break;
          case Types.VARCHAR:
            value = StringUtils.decode(ArrayUtils.copyUntil(valueIn,
                    0, length, (byte) 0), session.charset);
            break;
          case Types.BOOLEAN:
            value = (valueIn[0] == 0x00) ? Boolean.FALSE
                    : Boolean.TRUE;
            break;
          case Types.DATE:
            // The 8 bytes are treated as double bits. Values of 1e100 or more, and NaN, leave the
            // value null, and others are truncated toward zero, so 12.9 becomes 12 before
            // DateCodec.toDate.
            double dbl = Double.longBitsToDouble(ByteCodec
                    .readLong(valueIn, 0, 8));
            if (dbl < 1e100)
            {
              value = DateCodec.toDate((long) dbl);
            }
            break;
          case 1114:
            value = ArrayUtils.subArray(valueIn,
                    0, length);
            break;
          case Types.ARRAY:
            // A negative count makes the array allocation throw NegativeArraySizeException.
            int subCount = ByteCodec.readInt(valueIn,
                    0, 4);
            value = new Object[subCount];
            // An empty array has no elements to wait for.
            if (subCount > 0)
              vl.addFirst(new Object[] { new Integer(subCount), value });
            break;
        }

        // An array header is always stored as its own variable, even while an outer array is
        // pending, and it uses no outer slot; because it sits at the front of vl, its elements are
        // filled before the outer array's.
        if (vl.size() <= 0 || dataType == Types.ARRAY)
        {
          db.storeVariable(new SessionVariable(
                  new ColumnSource(name), dataType, value));
        }
        else
        {
          // Slots are filled in order at length minus pending; for example, a 3-element array gets
          // its entries at indices 0, 1 and 2, after which it leaves vl. The names of element
          // entries are not used.
          Object[] top = (Object[]) vl.get2(0);
          int pendingCount = ((Integer) top[0]).intValue();
          Object[] lastLevelValues = (Object[]) top[1];

          lastLevelValues[lastLevelValues.length
                  - pendingCount] = value;

          --pendingCount;

          if (pendingCount == 0)
          {
            vl.removeFirst();
          }
          else
          {
            top[0] = new Integer(pendingCount);
          }
        }
      }
    }
    finally
    {
      if (raf != null)
      {
        // The flush runs both after a normal end and when a read or decode throws.
        raf.flush();
      }
    }
  }

  /**
   * The table file named name in the folder (or .dbc container) dir, trying each extension.
   */
  protected FileNode resolveTableFile(DatabaseFile dir, String name, String[] extensions)
      throws SQLException
  {
    // The cast requires findFileByName to return a FileNode for these arguments.
    return (FileNode) findFileByName(dir, name, extensions);
  }

  protected FileNode resolveTableFile(QualifiedName catalog) throws SQLException
  {
    // The base class resolves the name first, and the container fallback below runs only when that
    // file does not exist.
    FileNode table = (FileNode) super.resolveTableFile(catalog);
    
    if (!table.exists())
    {
      FileNode dbc = table.getParent();
      // A parent that is not a folder is taken as a container. If it is missing and lacks the dbc
      // suffix, the same base name with "dbc" is tried; for example, a missing "sales" becomes
      // "sales.dbc".
      if (dbc != null && !dbc.isDirectory())
      {
        if (!dbc.exists() && !"dbc".equalsIgnoreCase(dbc.getExtension()))
        {
          dbc = (FileNode) dbc.withName(dbc.getBaseName(), "dbc");
        }
        
        if (dbc.exists() && "dbc".equalsIgnoreCase(dbc.getExtension()))
        {
          // The table is looked up inside the container with the table suffixes, and the container
          // link is set on that file before any proxy wrapping.
          table = resolveTableFile(dbc,table.getBaseName(), getDefaultExtensions());
          table.setContainer(dbc);
        }
      }
    }
    
    // Only FileInput files are wrapped, so tables of other file kinds bypass the proxy even when
    // one is open.
    if (indexFile != null
        && table instanceof FileInput)
    {
      table = new StoreFile(
              (FileInput) table, indexFile);
    }
    
    return table;
  }

  protected AbstractTable openTableForUpdate(DatabaseFile baseTable,
          QualifiedName context, int lockType) throws SQLException
  {
    // The connection-wide lock type goes first and the caller's lockType argument is passed in the
    // third position.
    return DbfTable.openHandle(getLockType(), (FileNode) baseTable, 
            lockType, getConnectionInfo());          
  }

}
