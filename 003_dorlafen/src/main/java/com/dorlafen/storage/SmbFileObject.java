/*
 * Reaches a file or share over SMB through the jcifs library, whose classes are looked up only by
 * reflection, so a missing library surfaces as an IOException on first use. getSmbFile builds and
 * caches a FileAdapter, logging on with domain, user and password when the credential flag is set.
 * Most file operations go through that adapter. On failure they ask shouldRetry whether the
 * adapter handled an authentication error, then call themselves again or wrap the failure in an
 * SQLException. Children and parents are made through RemoteFile and take over authFlags.
 */
package com.dorlafen.storage;

import com.dorlafen.global.EvalContext;
import com.dorlafen.global.SQLState;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Properties;

/**
 * 用于SMB访问的文件对象。
 *
 */
@SuppressWarnings("unused")
class SmbFileObject extends LobHandle {
	/**
	 * The smb file corresponding to the file path specified.
	 */
	protected FileAdapter smbFile;

	/**
	 * Bit set of AUTH_* values; credentials are used only when AUTH_CREDENTIALS is set and
	 * AUTH_ANONYMOUS is not.
	 */
	protected int authFlags;
	protected static final int AUTH_CREDENTIALS = 1, AUTH_ANONYMOUS = 2, AUTH_GUEST = 4;

	// classes cached for the reflective lookups
	static Class stringClass;
	/**
	 * Like stringClass, filled on first use through loadClass and reused by later calls.
	 */
	static Class propertiesClass;

	@SuppressWarnings("unused")
	private FileAdapter getSmbFile() throws IOException {
		// The adapter is built once and cached, so the logon below runs only on the first call
		// that gets this far.
		if (smbFile == null) {
			try {
				Class smbFileClass = Class.forName("jcifs.smb.SmbFile");
				Object auth;
				if((authFlags & AUTH_CREDENTIALS) != 0 && (authFlags & AUTH_ANONYMOUS) == 0) {
					Class authclass;
					boolean newApi;
					// Prefers the newer authenticator class and falls back to the older one;
					// newApi records which was found and decides how the logon is done.
					try {
						authclass = Class.forName("jcifs.smb.NtlmPasswordAuthenticator");
						newApi = true;
					} catch (ClassNotFoundException e) {
						authclass = Class.forName("jcifs.smb.NtlmPasswordAuthentication");
						newApi = false;
					}

					// Both authenticator classes are built through a constructor taking three
					// Strings: domain, user and password.
					auth = authclass.getConstructor(stringClass == null? (stringClass = loadClass("java.lang.String")): stringClass,
					stringClass == null? (stringClass = loadClass("java.lang.String")): stringClass,
					stringClass == null? (stringClass = loadClass("java.lang.String")): stringClass)
							.newInstance(target.domain, target.user, target.password);

					if (newApi) {
						// Newer API: a PropertyConfiguration with a 5000 ms response timeout backs
						// a BaseContext, and withCredentials returns a context that replaces auth.
						// The host is then resolved through that context's name service, and its
						// transport pool logs on to the address.
						Properties props = new Properties();
						props.setProperty("jcifs.smb.client.responseTimeout", "5000");
						Object conf = Class.forName("jcifs.config.PropertyConfiguration")
								.getConstructor(propertiesClass == null? (propertiesClass=loadClass("java.util.Properties")): propertiesClass)
								.newInstance(props);

						Class base = Class.forName("jcifs.context.BaseContext");
						Object context = base.getConstructor(findInterface(conf, "jcifs.Configuration")).newInstance(conf);
						auth = base.getMethod("withCredentials",
								findMatchingInterface(auth, new String[] { "jcifs.smb.CredentialsInternal", "jcifs.Credentials" })).invoke(context, auth);

						Method nameServiceMethod = base.getMethod("getNameServiceClient", null);
						Method transportPoolMethod = base.getMethod("getTransportPool", null);
						Object nameServiceClient = nameServiceMethod.invoke(context, null);
						Object addr = nameServiceClient.getClass().getMethod("getByName", 
								stringClass == null? (stringClass = loadClass("java.lang.String")): stringClass).invoke(nameServiceClient, target.host);
						Object pool = transportPoolMethod.invoke(context, null);
						// authclass becomes the CIFSContext interface of the new auth, and the
						// SmbFile constructor below is looked up with it.
						authclass = findInterface(auth, "jcifs.CIFSContext");
						pool.getClass().getMethod("logon", authclass, findInterface(addr, "jcifs.Address"))
						.invoke(pool,auth, addr);
					} else {
						// Older API: the host is resolved with the static UniAddress.getByName,
						// and SmbSession.logon is called statically.
						Class uniaddrclass = Class.forName("jcifs.UniAddress");
						Object uniaddr = uniaddrclass.getMethod("getByName", 
								stringClass == null? (stringClass = loadClass("java.lang.String")): stringClass)
								.invoke(null, target.host);

						Class.forName("jcifs.smb.SmbSession")
						.getMethod("logon", uniaddrclass, auth.getClass())
						.invoke(null, uniaddr, auth);
					}

					// The authenticated SmbFile takes its path from target.buildPath, while the
					// anonymous branch below uses getPath with a one-String constructor.
					Constructor constructor = smbFileClass.getConstructor(stringClass == null? (stringClass = loadClass("java.lang.String")): stringClass,
							authclass);
					String path = target.buildPath(false, false, false);
					this.smbFile = new SmbFileAdapter(constructor.newInstance(path, auth));
				} else {
					Constructor constructor = smbFileClass.getConstructor(stringClass == null? (stringClass = loadClass("java.lang.String")): stringClass);
					this.smbFile = new SmbFileAdapter(constructor.newInstance(getPath()));
				}
			} catch (Exception ex) {
				// IOExceptions pass through; a missing class becomes an IOException about
				// installing the library, and any other failure, reflection errors included, is
				// reported as a logon failure.
				if (ex instanceof IOException) {
					throw (IOException) ex;
				} else if (ex instanceof ClassNotFoundException) {
					throw new IOException(
							"For SAMBA support, you can download http://downloads.example/test/jcifs.jar package. If you need also SMB2/SMB3 support, you should download http://downloads.example/test/jcifs2.jar package.");
				} else {
					throw new IOException("Logon failure");
				}
			}
		}
		return smbFile;
	}

	private static final Class findInterface(Object obj, String interfaceName) {
		return findMatchingInterface(obj, new String[] { interfaceName });
	}

	/**
	 * Walks down an interface chain. For each name in turn, it searches by prefix only the
	 * interfaces directly declared by the current class or interface, moves to the match, and
	 * returns null as soon as a name has no match. E.g. with CredentialsInternal then Credentials,
	 * it finds the first among obj's class interfaces and the second among that interface's
	 * superinterfaces.
	 */
	private static final Class findMatchingInterface(Object obj, String[] interfaceNames) {
		Class c = obj.getClass();
		for (int i = 0; i < interfaceNames.length; i++) {
			Class[] ifs = c.getInterfaces();
			int j = 0;
			for (; j < ifs.length; j++) {
				if (ifs[j].getName().startsWith(interfaceNames[i])) {
					c = ifs[j];
					break;
				}
			}
			if (j == ifs.length) {
				return null;
			}
		}
		return c;
	}

	/**
	 * Check whether the authentication info has error. If it has, we should use
	 * correct password.
	 */
	private boolean shouldRetry(Exception e) {
		// A retry happens only when the adapter exists and handleAuthError accepts the error;
		// callers then call themselves again, so the repetition ends only on success or a false
		// answer.
		return this.smbFile != null && this.smbFile.handleAuthError(this, e);
	}

	/**
	 * Create the file object for the given location, appending the suffix when
	 * the location does not end with it.
	 * 
	 * @param location the input file path string.
	 * @param type     the suffix of the file.
	 * @param ctx      the evaluation context.
	 * @param stmt     the execution state.
	 * @throws SQLException if found any error.
	 */
	SmbFileObject(String location, String type, EvalContext ctx, Session stmt) throws SQLException {
		super(6, ctx, stmt);
		// 判断是否要添加后缀.xls等，前提：不是完全匹配，.前有至少1个字符
		if (location != null && type != null && type.length() != 0
				&& (!location.toLowerCase().endsWith("." + type.toLowerCase()) || location.length() <= type.length() + 1)) {
			int idx = location.indexOf('?');
			if (idx <= 0) {
				location += "." + type;
			}
		}
		// The execution context keeps the full location; only the last path segment is passed on
		// to initialize.
		this.target = new ExecutionContext(6, location, stmt);
		// 获取子路径（但是有可能是共享)
		if (location != null) {
			int pos = location.lastIndexOf('/');
			if (pos >= 0) {
				location = location.substring(pos + 1);
			}
		}
		initialize(this, location, type, stmt);
	}

	public long getSize() {
		try {
			// Errors that are not retried give a size of 0.
			return getSmbFile().getLength();
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return getSize();
			}
		}
		return 0L;
	}

	protected void disconnect() throws SQLException {
		try {
			// Creates the remote file through the adapter; createTempFile uses this to make an
			// empty file.
			getSmbFile().createFile();
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				disconnect();
			} else
				throw SQLState.SQLException(ex.toString(), 393216);
		}
	}

	public FileNode createTempFile(String prefix, String suffix) throws SQLException {
		// Tries names from prefix1000.suffix to prefix9999.suffix through resolveChild and creates
		// the first one that does not exist; the exists check and the creation are separate calls.
		for (int i = 1000; i <= 9999; ++i) {
			SmbFileObject tmpfile = (SmbFileObject) resolveChild(prefix + i + "." + suffix, suffix);
			if (!tmpfile.exists()) {
				// create a dummy file
				tmpfile.disconnect();
				return tmpfile;
			}
		}
		throw SQLState.SQLException("Failed to create a temporary file in " + getParent(),
				393216);
	}

	protected boolean connect() throws SQLException {
		try {
			// Connecting only clears the adapter's size expiration and reports true when that
			// succeeds.
			getSmbFile().clearSizeExpiration();
			return true;
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return connect();
			} else
				throw SQLState.SQLException(ex.toString(), 393216);
		}
	}

	public int detectKind() throws SQLException {
		// Kind codes: 1 for a root or a plain file, 4 when nothing exists at the path, 2 for
		// anything else that exists, 8 for errors other than a logon failure, which throws.
		if (isRoot())
			return 1;

		try {
			if (getSmbFile() == null)
				return 2;
			else if (getSmbFile().isFile()) {
				return 1;
			} else if (!getSmbFile().exists()) {
				return 4;
			} else {
				return 2;
			}
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return detectKind();
			}
			String msg = ex.getMessage();
			if (msg.indexOf("Logon failure") >= 0) {
				throw SQLState.SQLException(msg, 163840);
			}

			return 8;
		}
	}

	public String[] list() throws SQLException {
		try {
			// Listing is done only on a path with a trailing slash, so a path without one is
			// listed through a new object for path + "/".
			if (getPath().endsWith("/"))
				return getSmbFile().listNames();
			else
				return new SmbFileObject(getPath() + "/", null, context, this.getExecutionState()).list();
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return list();
			} else {
				throw SQLState.SQLException(ex.toString(), 393216);
			}
		}
	}

	public FileNode createChild(String child, String type) throws SQLException {
		FileNode node = RemoteFile.resolveFile(6, this, child, type);
		if (node instanceof SmbFileObject)
			((SmbFileObject) node).authFlags = this.authFlags;
		return node;
	}

	public FileNode getParent() throws SQLException {
		FileNode node = RemoteFile.parentOf(6, this);
		if (node instanceof SmbFileObject)
			((SmbFileObject) node).authFlags = this.authFlags;
		return node;
	}

	public FileNode resolveChild(String child, String type) throws SQLException {
		return RemoteFile.siblingOf(6, this, child, type);
	}

	public boolean isDirectory() throws SQLException {
		try {
			return getSmbFile().isDirectory();
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return isDirectory();
			} else {
				throw SQLState.SQLException(ex.toString(), 393216);
			}
		}
	}

	public boolean renameTo(FileNode target) throws SQLException {
		try {
			// The target must be another SmbFileObject; its adapter is built if needed and passed
			// to the rename.
			return getSmbFile().renameTo(((SmbFileObject) target).getSmbFile());
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return renameTo(target);
			} else {
				throw SQLState.SQLException(ex.toString(), 393216);
			}
		}
	}

	private FileProxyChannel openChannel(int mode) throws SQLException {
		try {
			// The first call builds the adapter and the second returns the cached one for the
			// session handle, whose access mode comes from FileCache.toAccessMode.
			getSmbFile();
			return new SmbSessionHandle(getSmbFile(), FileCache.toAccessMode(mode));
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return openChannel(mode);
			} else {
				throw SQLState.SQLException(ex.toString(), 393216);
			}
		}
	}

	protected FileCache createStreamCache(int mode, int expectedSize) throws SQLException {
		FileProxyChannel channel = openChannel(mode);
		// Reads the smbFile field directly, relying on openChannel above having built it.
		return new FileCache(this.smbFile, channel, mode, expectedSize);
	}

	protected InputStream openInputStream(boolean usePool) throws SQLException {
		try {
			return getSmbFile().openInputStream();
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return openInputStream(usePool);
			} else {
				throw SQLState.SQLException(ex.toString(), 393216);
			}
		}
	}

	protected OutputStream openOutputStream() throws SQLException {
		try {
			return getSmbFile().openOutputStream();
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return openOutputStream();
			} else {
				throw SQLState.SQLException(ex.toString(), 393216);
			}
		}
	}

	public long getLastModified() {
		try {
			return getSmbFile().getLastModified();
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return getLastModified();
			} else {
				return 0L;
			}
		}
	}

	public boolean canWrite()  {
		try {
			return getSmbFile().canWrite();
		} catch (Exception ex) {
			if (shouldRetry(ex)) {
				return canWrite();
			}
		}
		return false;
	}

	@Override
	protected AbstractStream readBlock(AbstractStream cache, int lenExpected) throws IOException, SQLException {
		// Block reads are not supported by this class and always throw.
		throw SQLState.SQLException("Inner error 20150428", 40960);
	}

	/**
	 * Rethrows a missing class as NoClassDefFoundError, an Error, so it escapes the catch of
	 * Exception in getSmbFile.
	 */
	static Class loadClass(String clsname) {
		try {
			return Class.forName(clsname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
