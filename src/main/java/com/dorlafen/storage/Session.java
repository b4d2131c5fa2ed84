package com.dorlafen.storage;

import com.dorlafen.connection.Protocol;

import java.util.Properties;

/**
 * The settings of one connection: the driver type, the path and URL it was opened with, and its
 * properties (those given to connect, overridden by the URL's parameters). The connection and its
 * tables keep their working state here as well.
 */
public class Session implements com.dorlafen.config.Configuration {

	/**
	 * Type of the driver that opened the connection (1 DBF, 2 embedded DBF, 9 Access, 10 embedded
	 * Access, 21 JSON, 22 JSON from a URL).
	 */
	public int driverType;

	/**
	 * Database path from the URL, without prefix and parameters; null when the URL gives none.
	 */
	public String path;

	/**
	 * URL of the connection without its parameters.
	 */
	public String url;

	public Properties properties;

	/**
	 * Charset of table text, from property "charSet"; null for the table's own code page.
	 */
	public String charset;

	/**
	 * Milliseconds to wait for a lock, from property "lockTimeout"; 0 there gives the default 1000.
	 */
	public int lockTimeout = 1000;

	/**
	 * Milliseconds to wait while connecting to a remote file server (SFTP), from property
	 * "connectTimeout"; 0 waits without limit.
	 */
	public int connectTimeout = 60000;

	/**
	 * Milliseconds a released table stays open for reuse; 0 takes the pool's own delay, and a
	 * negative value closes at once and keeps no cursor per session.
	 */
	public int timeout;

	/**
	 * Current catalog of the connection, null for the root.
	 */
	public String catalog;

	/**
	 * Flags passed to every table query of the connection; bit 0x1000 together with strongRefs
	 * raises lockTimeout to at least 300000.
	 */
	public int extraFlags;

	/**
	 * Set through the connection's strict mode.
	 */
	public boolean strictMode;

	/**
	 * Limit of cached rows; above 0 single-table queries lock their tables.
	 */
	public int cacheLimit;

	/**
	 * Behaviour flags set by the connection from its properties (trim, empty string as null, ...).
	 */
	public int flags;

	/**
	 * The statement counters of the evaluation version count for this connection. Always on.
	 */
	public final boolean trackDispatch = true;

	/**
	 * When set, the connection holds its statements strongly instead of through WeakReferences.
	 */
	public boolean strongRefs;

	/**
	 * Set by the JSON URL driver: the path names a URL to read from, not a folder.
	 */
	public boolean urlSource;

	/**
	 * Set by the embedded drivers before the connection is built.
	 */
	public boolean autoConnect;

	/**
	 * Id of this connection among the connections of one JVM, taken from the clock modulo 4096.
	 */
	public int sessionId;

	/**
	 * Server the files are reached through, from property "serverType" (a name of
	 * Protocol.SERVER_TYPE_NAMES; 5 is "FileProxy"), with its "host" and "port". The port defaults
	 * to 8029 when a host is given; an empty host counts as none.
	 */
	public int accessMode;
	public String serverHost;
	public String serverPort;

	/**
	 * How tables and database files are locked; each driver sets it from its property "lockType".
	 */
	public int lockType;

	/* DBF tables */
	public boolean dbfFormat;
	public boolean deletesAreBlank;
	/**
	 * 0 fails on a missing memo file, 1 ignores it, 2 repairs it.
	 */
	public int missingMemoFileMode;

	/**
	 * The folder (or database file) the connection's path names, bound by the connection once it
	 * opens; table and catalog names are resolved below it.
	 */
	public com.dorlafen.transfer.DatabaseFile rootFile;

	/**
	 * Largest size of a table file in bytes; 0 or less keeps a table within 2 GB.
	 */
	public long maxFileSize;

	/**
	 * Bytes of rows each table keeps cached.
	 */
	public int cacheSize;

	/**
	 * Values an aggregate ValueCodec keeps in memory; those beyond go to its temporary LobStore.
	 */
	public int threshold = 10000;

	/**
	 * Whether a LobStore's cache of decoded values drops the least recently used entry (else the
	 * oldest stored) when full (StringCodec's cacheOption).
	 */
	public boolean cacheSettings = true;

	/**
	 * The calendar date and time values are converted with when a table is loaded from a result
	 * set (CachedTable.loadFromResultSet) and exported; null: the values stay as they are.
	 */
	public java.util.Calendar calendar;

	/**
	 * When set, a table is read without waiting for the locks of its index files.
	 */
	public boolean ignoreIndexLocks;

	/**
	 * The value the last insert gave an auto-increment column (DBF).
	 */
	public long lastInsertId;

	/* Access tables */
	/**
	 * The value the last insert gave an autonumber column.
	 */
	public long identityValue;

	/**
	 * Set while the SQL that checks or cascades a foreign key runs, so that it is not checked
	 * again.
	 */
	public boolean inFkCheck;

	/**
	 * Initial capacity of a table's column map.
	 */
	public int columnCapacity = 16;

	/**
	 * The database file the connection works in (its path when that names a file).
	 */
	public com.dorlafen.transfer.DatabaseFile defaultFile;

	/**
	 * Schema and user names are looked up under; null for the defaults.
	 */
	public String currentSchema;
	public String currentUser;

	/**
	 * Set for the connections the engine opens for itself, such as the one a compaction uses.
	 */
	public boolean internal;

	/**
	 * The "password" property: the password a protected database file must match.
	 */
	public String password;

	/**
	 * How often (ms) a shared database file's lock file is checked for other users' changes: the
	 * "refreshInterval" property in seconds, at most 3600; 0 or less checks every time; 60 s when
	 * the property is not set.
	 */
	public int refreshInterval = 60000;

	/**
	 * The version number the connection's SQL works as; the query compiler enables some plan
	 * choices from 2500 on (derived deleted-row predicates for unreferenced table sources, keys
	 * usable only from the outer query). No property sets it yet, so it is 0 and those choices
	 * stay off.
	 */
	public int version;

	/**
	 * Rows a RowSet keeps in memory before large ones go to its temporary LobStore; 0 or less
	 * keeps them all in memory (isUnbounded).
	 */
	public int limit;

	/** Block size of the stores opened over a remote file's content (RemoteFile names it so). */
	public int connection = 4096;

	public Session(int driverType, String path, Properties properties, String url) {
		this.driverType = driverType;
		this.path = path;
		this.properties = properties;
		this.url = url;
		if (properties != null) {
			charset = getProperty("charSet", null);
			accessMode = Protocol.parseServerType(properties.getProperty("serverType"));
			serverHost = properties.getProperty("host");
			if (serverHost != null && serverHost.length() == 0)
				serverHost = null;
			if (serverHost != null)
				serverPort = properties.getProperty("port", "8029");
			String value = properties.getProperty("lockTimeout");
			if (value != null) {
				// A non-numeric value throws NumberFormatException; 0 falls back to the default.
				lockTimeout = Integer.parseInt(value);
				if (lockTimeout == 0)
					lockTimeout = 1000;
			}
			value = properties.getProperty("connectTimeout");
			if (value != null)
				connectTimeout = Integer.parseInt(value);
			password = properties.getProperty("password");
			value = properties.getProperty("refreshInterval");
			if (value != null) {
				refreshInterval = Integer.parseInt(value);
				if (refreshInterval <= 0)
					refreshInterval = 0;
				else
					refreshInterval = Math.min(refreshInterval, 3600) * 1000;
			}
		}
	}

	/**
	 * A copy of other with every setting and state field and its files, with a copy of its
	 * properties (a property set on the copy, e.g. another versionNumber for a compaction's new
	 * file, leaves other as it is).
	 */
	public Session(Session other) {
		this(other.driverType, other.path,
				other.properties == null ? null : (Properties) other.properties.clone(), other.url);
		charset = other.charset;
		lockTimeout = other.lockTimeout;
		connectTimeout = other.connectTimeout;
		timeout = other.timeout;
		catalog = other.catalog;
		extraFlags = other.extraFlags;
		strictMode = other.strictMode;
		cacheLimit = other.cacheLimit;
		flags = other.flags;
		strongRefs = other.strongRefs;
		urlSource = other.urlSource;
		autoConnect = other.autoConnect;
		sessionId = other.sessionId;
		accessMode = other.accessMode;
		serverHost = other.serverHost;
		serverPort = other.serverPort;
		lockType = other.lockType;
		dbfFormat = other.dbfFormat;
		deletesAreBlank = other.deletesAreBlank;
		missingMemoFileMode = other.missingMemoFileMode;
		rootFile = other.rootFile;
		maxFileSize = other.maxFileSize;
		cacheSize = other.cacheSize;
		threshold = other.threshold;
		cacheSettings = other.cacheSettings;
		calendar = other.calendar;
		ignoreIndexLocks = other.ignoreIndexLocks;
		lastInsertId = other.lastInsertId;
		identityValue = other.identityValue;
		inFkCheck = other.inFkCheck;
		columnCapacity = other.columnCapacity;
		defaultFile = other.defaultFile;
		currentSchema = other.currentSchema;
		currentUser = other.currentUser;
		internal = other.internal;
		password = other.password;
		refreshInterval = other.refreshInterval;
		version = other.version;
		connection = other.connection;
		limit = other.limit;
	}

	/**
	 * The property value, or null when it is not set or there are no properties.
	 */
	/**
	 * True when the connection keeps its temporary data in memory: property "tmpdir" is
	 * "_memory_" (as for the in-memory databases' own root).
	 */
	/** A RowSet made with these settings keeps all rows in memory. */
	public boolean isUnbounded() {
		return limit <= 0;
	}

	public boolean isMemoryMode() {
		return "_memory_".equalsIgnoreCase(getProperty("tmpdir"));
	}

	public boolean isInMemory() {
		return isMemoryMode();
	}

		public String getProperty(String name) {
		return properties == null ? null : properties.getProperty(name);
	}

	/**
	 * An absent value gives defaultValue; the literal "null" or an empty value gives null.
	 */
	public String getProperty(String name, String defaultValue) {
		String value = getProperty(name);
		if (value == null)
			return defaultValue;
		if (value.length() == 0 || "null".equals(value))
			return null;
		return value;
	}

	/**
	 * The value of name, or when absent the value of alias.
	 */
	public String getAliasedProperty(String name, String alias) {
		return properties == null ? null : findProperty(properties, name, alias);
	}

	/**
	 * An absent value gives defaultValue; otherwise only "true", in any case, is true.
	 */
	public boolean getFlag(String name, boolean defaultValue) {
		return toFlag(getProperty(name), defaultValue);
	}

	public boolean getAliasedFlag(String name, String alias, boolean defaultValue) {
		return toFlag(getAliasedProperty(name, alias), defaultValue);
	}

	/**
	 * The same as getFlag.
	 */
	public boolean getBoolean(String name, boolean defaultValue) {
		return getFlag(name, defaultValue);
	}

	/**
	 * The value of name in props, or when absent the value of alias.
	 */
	public static String findProperty(Properties props, String name, String alias) {
		String value = props.getProperty(name);
		if (value == null)
			value = props.getProperty(alias);
		return value;
	}

	/**
	 * An absent value gives defaultValue; otherwise only "true", in any case, is true.
	 */
	public static boolean getBooleanProperty(Properties props, String name, boolean defaultValue) {
		// A session made without properties (the DBFIndex tool's) has none: the default holds.
		return toFlag(props == null ? null : props.getProperty(name), defaultValue);
	}

	private static boolean toFlag(String value, boolean defaultValue) {
		if (value == null)
			return defaultValue;
		return value.equalsIgnoreCase("true");
	}
}
