/*
 * Holds the static context of an XQuery-style prolog as a chain of scopes. Each instance points to
 * its parent and to a shared root, and lookups for namespaces and declared names walk from the
 * current scope up through its parents. Namespace bindings live in two caches per scope, one keyed
 * by prefix and one keyed by URI, and addNamespace fills both. Prolog settings such as boundary
 * space, ordering, collation and base URI are each accepted once; a second declaration raises a
 * QueryException with an XQuery-style error code. Prolog declarations and the tracking of module
 * locations being loaded are stored on the root scope.
 */
package com.dorlafen.xml;

import com.dorlafen.global.BaseCache;
import com.dorlafen.global.ObjectArrayList;

public class StaticContext {

	public static final String XS_PREFIX = "xs";
	private static final String XML_URI = "http://www.w3.org/XML/1998/namespace";
	private static final String LOCAL_FUNCTIONS_URI = "http://www.w3.org/2005/xquery-local-functions";
	private static final String XPATH_FUNCTIONS_URI = "http://www.w3.org/2005/xpath-functions";
	private static final String XSI_URI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String XS_DATATYPES_URI = "http://www.w3.org/2005/xpath-datatypes";
	private static final String SX_URI = "http://www.w3.org/2008/xquery-sx-10";
	private static final String CODEPOINT_COLLATION_URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

	/**
	 * The outermost scope: a root points to itself, and each child copies its parent's root, so
	 * every scope in a chain shares one.
	 */
	private StaticContext root;

	protected StaticContext getRoot() {
		return root;
	}

	private StaticContext parent;
	private BaseCache namespacesByUri;
	private BaseCache namespacesByPrefix;
	private BaseCache declaredNames;

	/**
	 * Passing null makes a new root. Only the two namespace caches are created here; declaredNames
	 * and the other caches are created on first use.
	 */
	public StaticContext(StaticContext parent) {

		if (parent == null)
			root = this;
		else {
			this.parent = parent;
			this.root = parent.root;
		}
		namespacesByUri = new BaseCache();
		namespacesByPrefix = new BaseCache();
	}

	/**
	 * The cache named namespacesByUri is keyed by prefix (addNamespace stores ns.prefix there), so
	 * this walks the scopes looking up the prefix, and a null prefix is looked up as the empty
	 * default prefix. The nearest binding wins, and a binding whose localName (used throughout as
	 * the namespace URI) is null or empty counts as undeclared, so binding prefix p to an empty
	 * URI hides an outer p.
	 */
	protected PrefixedName findNamespace(String prefix) {

		if (prefix == null)
			prefix = "";
		PrefixedName ns = null;
		StaticContext scope = this;
		while (ns == null && scope != null) {

			ns = (PrefixedName) scope.namespacesByUri.get(prefix);
			scope = scope.parent;
		}
		if (ns != null && (ns.localName == null || ns.localName.equals("")))
			ns = null;
		return ns;
	}

	/**
	 * Reverse lookup: namespacesByPrefix is keyed by URI, so this returns the prefix bound to the
	 * given URI in the nearest scope, or null when none is found or that binding's URI is empty.
	 */
	public String getNamespaceUri(String uri) {
		PrefixedName ns = null;
		StaticContext scope = this;
		while (ns == null && scope != null) {

			ns = (PrefixedName) scope.namespacesByPrefix.get(uri);
			scope = scope.parent;
		}
		if (ns != null && (ns.localName == null || ns.localName.equals("")))
			ns = null;
		return ns != null ? ns.prefix : null;
	}

	/**
	 * Both prefix and URI are required; the binding goes into this scope only, under its prefix
	 * and under its URI.
	 */
	protected void addNamespace(PrefixedName ns) throws QueryException {

		if (ns.prefix == null || ns.localName == null)
			throw new QueryException(2, "app:XQE0001",
					"namespace definition miss prefix or URI");
		namespacesByUri.put(ns.prefix, ns);
		namespacesByPrefix.put(ns.localName, ns);
	}

	protected void declareNamespace(String prefix, String uri) throws QueryException {

		addNamespace(new PrefixedName(prefix, uri));
	}

	/**
	 * Returns true as soon as any scope up the chain holds the name; scopes whose declaredNames
	 * was never created are skipped.
	 */
	public boolean hasDeclaredName(String name) {

		boolean found = false;
		StaticContext scope = this;
		while (!found && scope != null) {

			if (scope.declaredNames != null && scope.declaredNames.containsKey(name))
				return true;
			scope = scope.parent;
		}
		return false;
	}

	/**
	 * Creates the cache for this scope on first use and stores the name as both key and value.
	 */
	protected void addDeclaredName(String name) {
		if (declaredNames == null)
			declaredNames = new BaseCache();
		declaredNames.store(name, name);
	}

	/**
	 * use is a bit set; bit 2 demands both an explicit prefix and a URI registered through
	 * addDeclaredName. The prefix, or the empty default prefix when there is none, must resolve
	 * through findNamespace, otherwise XPST0081 is thrown. For the XML Schema namespace only the
	 * prefix is changed, to xs; any other binding copies its URI and prefix onto the parsed name.
	 * Example: for a:foo with a bound to URI u and use 1, the result is foo in namespace u with
	 * prefix a.
	 */
	public QualifiedName resolveQName(String qn, int use) throws QueryException {

		QName name = QName.parse(qn);
		if (name.getPrefix() == null && (use & 2) != 0) {
			throw new QueryException(2, "err:XPST0081",
					new StringBuffer().append("QName ").append(qn).append(" need a declared namespace").toString());
		}
		PrefixedName ns = findNamespace(name.getPrefix());
		if (ns == null)
			throw new QueryException(2, "err:XPST0081", new StringBuffer()
					.append("Prefix of QName ").append(qn).append(" has not been declared").toString());
		if ((use & 2) != 0 && !hasDeclaredName(ns.localName)) {
			throw new QueryException(2, "err:XPST0051",
					new StringBuffer().append("QName ").append(qn).append(" has not been defined").toString());
		}
		if (ns.localName.equals("http://www.w3.org/2001/XMLSchema"))
			name.setPrefix(XS_PREFIX);
		else {
			name.setNamespace(ns.localName);
			name.setPrefix(ns.prefix);
		}
		return name;
	}

	/**
	 * Set by declareModule; moduleUri holds the module's non-empty namespace URI.
	 */
	protected boolean isModule;
	protected String moduleUri;

	/**
	 * Marks this scope as a library module and binds prefix to uri; an empty uri throws XQST0088
	 * before any state changes.
	 */
	public void declareModule(String prefix, String uri) throws QueryException {

		if (uri.length() == 0)
			throw new QueryException(2, "err:XQST0088",
					"Module definitions does not allow empty namespace uri");
		isModule = true;
		moduleUri = uri;
		declareNamespace(prefix, uri);
	}

	/**
	 * Prefixes declared through declarePrefixedNamespace in this scope, used to reject a second
	 * declaration of the same prefix.
	 */
	private BaseCache declaredPrefixes;

	/**
	 * Rejects the reserved xml and xmlns prefixes and the XML namespace URI. A prefix already
	 * visible through findNamespace is an error unless it is bound to one of the five built-in
	 * URIs listed in the condition, so such a predeclared prefix may be declared again;
	 * declaredPrefixes then catches any second explicit declaration in this scope.
	 */
	public void declarePrefixedNamespace(String prefix, String uri) throws QueryException {

		if (prefix.equals("xml") || prefix.equals("xmlns")
				|| uri.equals(XML_URI)) {
			throw new QueryException(2, "err:XQST0070", "xml can't be declared as namespace name");
		}
		PrefixedName ns = findNamespace(prefix);
		if (ns != null && !ns.localName.equals(LOCAL_FUNCTIONS_URI) && !ns.localName.equals(XPATH_FUNCTIONS_URI)
				&& !ns.localName.equals("http://www.w3.org/2001/XMLSchema") && !ns.localName.equals(XSI_URI)
				&& !ns.localName.equals(XS_DATATYPES_URI)) {

			throw new QueryException(2, "err:XQST0033",
					new StringBuffer().append("Namespace ").append(prefix).append(" declared more than one time")
							.toString());
		}
		if (declaredPrefixes == null)
			declaredPrefixes = new BaseCache();
		else if (declaredPrefixes.containsKey(prefix)) {
			throw new QueryException(2, "err:XQST0033",
					new StringBuffer().append("Namespace ").append(prefix).append(" declared more than one time")
							.toString());
		}
		declareNamespace(prefix, uri);
		declaredPrefixes.addKey(prefix);
	}

	/**
	 * Zero means not yet declared, which is why this and the other once-only int setters test for
	 * a non-zero value; passing 0 leaves the setting open for a later declaration.
	 */
	private int boundarySpace;

	public void setBoundarySpace(int value) throws QueryException {
		if (boundarySpace != 0)
			throw new QueryException(2, "err:XQST0068", "Allow only one boundary-space declaration");
		boundarySpace = value;
	}

	private String defaultElementNs;

	/**
	 * An empty uri passes the once-only check but leaves defaultElementNs null, so it does not
	 * count as a declaration. A non-empty uri binds the empty prefix, which findNamespace then
	 * uses for unprefixed names.
	 */
	public void setDefaultElementNamespace(String uri) throws QueryException {

		if (defaultElementNs != null)
			throw new QueryException(2, "err:XQST0066",
					"Allow only one default element namespace declaration");
		if (uri.length() > 0) {
			declareNamespace("", uri);
			defaultElementNs = uri;
		}
	}

	private String defaultFunctionNs;

	private static final String FN_PREFIX = "FN";

	/**
	 * Binds the URI under the internal FN prefix rather than the empty one, which keeps the
	 * function default apart from the element default.
	 */
	public void setDefaultFunctionNamespace(String uri) throws QueryException {

		if (defaultFunctionNs != null)
			throw new QueryException(2, "err:XQST0066",
					"Allow only one default function namespace declaration");
		if (uri.length() > 0) {
			declareNamespace(FN_PREFIX, uri);
			defaultFunctionNs = uri;
		} else {
			throw new QueryException(2, "err:XQST0060", "Default function namespace URI can't be empty");
		}
	}

	protected FtMatchOptions moduleBody;

	/**
	 * Declarations from any scope are collected on the root: the first becomes moduleBody and
	 * later ones are merged into it through mergeFrom.
	 */
	public void addPrologDecl(FtMatchOptions decl) throws QueryException {

		if (root.moduleBody == null)
			root.moduleBody = decl;
		else {
			root.moduleBody.mergeFrom(decl);
		}
	}

	private int orderingMode;

	public void setOrderingMode(int mode) throws QueryException {

		if (orderingMode != 0)
			throw new QueryException(2, "err:XQST0065",
					"Allow only one ordering mode declaration");
		orderingMode = mode;
	}

	private int emptyOrder;

	public void setEmptyOrder(int order) throws QueryException {

		if (emptyOrder != 0)
			throw new QueryException(2, "err:XQST0069",
					"Allow only one default order empty declaration");
		emptyOrder = order;
	}

	private int copyNamespaces;

	public void setCopyNamespaces(int order) throws QueryException {

		if (copyNamespaces != 0)
			throw new QueryException(2, "err:XQST0055",
					"Allow only one default copy-namespaces declaration");
		copyNamespaces = order;
	}

	private String defaultCollation;

	/**
	 * The name is resolved against the base URI first, so setBaseUri must run earlier for a
	 * relative collation name to resolve. Only the codepoint collation is accepted; an empty
	 * result or any other URI throws FOCH0002.
	 */
	public void setDefaultCollation(String name) throws QueryException {

		if (defaultCollation != null)
			throw new QueryException(2, "err:FOCH0002",
					"Allow only one default function namespace declaration");
		String uri = resolveUri(name);
		if (uri.length() > 0) {
			if (uri.equals(CODEPOINT_COLLATION_URI)) {
				defaultCollation = uri;
			} else {
				throw new QueryException(2, "err:FOCH0002",
						new StringBuffer().append("collation ").append(uri).append(" doesn't be supported now")
								.toString());
			}
		} else {
			throw new QueryException(2, "err:FOCH0002", "Default collation URI can't be empty");
		}
	}

	private String baseUri;

	/**
	 * Once-only; the stored base URI affects later resolveUri calls and the location loading in
	 * importModule.
	 */
	public void setBaseUri(String uri) throws QueryException {

		if (baseUri != null)
			throw new QueryException(2, "err:XQST0032", "Allow only one base uri declaration");
		else
			baseUri = XmlUtils.normalizeSpace(uri);
	}

	// relative URIs are prefixed with the declared base URI
	private String resolveUri(String uri) {

		// The parts are joined by plain concatenation with no separator added: base x/ and name c
		// give x/c, while base x and name c give xc.
		if (baseUri != null && !XmlUtils.isAbsoluteUri(uri))
			uri = new StringBuffer().append(baseUri).append(uri).toString();
		return uri;
	}

	/**
	 * After validating the prefix and URI, and after making the URI the default element namespace
	 * when prefix is null, the call ends by throwing XPST0009 in every case; the default element
	 * namespace set before the throw stays in place.
	 */
	public void importSchema(String prefix, String uri, ObjectArrayList locations) throws QueryException {

		if (prefix != null && (prefix.equals("xml") || prefix.equals("xmlns"))) {

			throw new QueryException(2, "err:XQST0070", new StringBuffer().append(prefix)
					.append(" can't be specified as  namespace prefix  for schema import").toString());
		}
		if (uri.length() == 0)
			throw new QueryException(2, "err:XQST0057",
					"The first URILiteral in a schema import can't be empty");
		if (prefix == null)
			setDefaultElementNamespace(uri);
		throw new QueryException(2, "err:XPST0009", "import schema doesn't be supported now");
	}

	/**
	 * Uses this scope's cache when it exists, otherwise asks the parent; a scope that has a cache
	 * does not fall back to its parent, even when the uri is missing from it.
	 */
	private ObjectArrayList findImportedModules(String uri) {

		if (importedModules == null) {

			return parent != null ? parent.findImportedModules(uri) : null;
		} else
			return (ObjectArrayList) importedModules.get(uri);
	}

	private BaseCache importedModules;

	private void addImportedModule(String uri, ObjectArrayList locations) {

		if (locations != null) {

			ObjectArrayList list;
			if (importedModules == null) {

				importedModules = new BaseCache();
				list = new ObjectArrayList();
			} else
				list = (ObjectArrayList) importedModules.get(uri);
			list.addAll(locations);
		}
	}

	private BaseCache importedFunctionsByPrefix;

	private BaseCache importedFunctions;

	private ObjectArrayList findImportedFunctions(String uri) {

		if (importedFunctions == null)
			return null;
		else
			return (ObjectArrayList) importedFunctions.get(uri);
	}

	/**
	 * Rejects the reserved prefixes, an empty uri and a uri already bound in this scope's own
	 * cache (XQST0047), then binds the prefix. Locations come from the argument or, when that is
	 * null, from modules recorded on the root. Each location is held in root.importedModuleUris
	 * while XmlUtils.resolveEntity loads it relative to baseUri, and any QueryException from that
	 * call is rethrown as XQST0059.
	 */
	public void importModule(String prefix, String uri, ObjectArrayList locations) throws QueryException {

		if (prefix != null && (prefix.equals("xml") || prefix.equals("xmlns"))) {

			throw new QueryException(2, "err:XQST0070", new StringBuffer().append(prefix)
					.append(" can't be specified as  namespace prefix  for module import").toString());
		}
		if (uri.length() == 0)
			throw new QueryException(2, "err:XQST0088",
					"The first URILiteral in a module import can't be empty");
		if (namespacesByPrefix.containsKey(uri)) {
			throw new QueryException(2, "err:XQST0047",
					new StringBuffer().append("namespace with ").append(uri).append(" has already been imported")
							.toString());
		}
		declareNamespace(prefix, uri);
		ObjectArrayList modules = locations;
		if (modules == null)
			modules = root.findImportedModules(uri);
		if (modules == null) {
			ObjectArrayList list = findImportedFunctions(uri);
			for (int i = 0; list != null && i < list.size(); i++) {
				SequenceItemMarker func = (SequenceItemMarker) list.get(i);
			}
		} else {
			for (int i = 0; i < modules.size(); i++) {
				String url = (String) modules.get(i);
				// a module location met again while it is still loading means the imports form a cycle
				if (root.importedModuleUris == null)
					root.importedModuleUris = new BaseCache();
				else if (root.importedModuleUris.containsKey(url)) {
					// Clearing the set before throwing leaves the root with no stale entries for a
					// later import.
					root.importedModuleUris = null;
					throw new QueryException(2, "err:XQST0073",
							new StringBuffer().append("import module has a cycle error on ").append(url).toString());
				}
				root.importedModuleUris.put(url, url);
				try {
					XmlUtils.resolveEntity(baseUri, url);
				} catch (QueryException e) {
					throw new QueryException(2, "err:XQST0059", e.getMessage());
				}
				// Removing the entry after loading means only a location still being loaded counts
				// as a cycle, so importing the same location twice in sequence is allowed.
				root.importedModuleUris.remove(url);
			}
		}
	}

	/**
	 * Used only on the root; holds the module locations importModule is currently loading.
	 */
	private BaseCache importedModuleUris;

	private int constructionMode;

	public void setConstructionMode(int mode) throws QueryException {

		if (constructionMode != 0)
			throw new QueryException(2, "err:XQST0067",
					"Allow only one default construction declaration");
		constructionMode = mode;
	}

	/**
	 * Resolves qn with use 1, so an unprefixed name falls back to the default prefix binding and
	 * an unbound prefix throws XPST0081.
	 */
	public QualifiedName addFunctionName(String qn) throws QueryException {

		resolveQName(qn, 1);
		return null;
	}

	private int revalidation;

	/**
	 * Once-only like the other setters; each of the three named modes throws XUST0026, so only a
	 * value other than 1, 2 or 3 is stored.
	 */
	public void setRevalidation(int mode) throws QueryException {

		if (revalidation != 0)
			throw new QueryException(2, "err:XUST0003",
					"Allow only one revalidate declaration");
		if (mode == REVALIDATION_STRICT)
			throw new QueryException(2, "err:XUST0026",
					"declare revalidation strict doesn't be supported now");
		else if (mode == REVALIDATION_LAX)
			throw new QueryException(2, "err:XUST0026",
					"declare revalidation lax doesn't be supported now");
		else if (mode == REVALIDATION_SKIP)
			throw new QueryException(2, "err:XUST0026",
					"declare revalidation skip doesn't be supported now");
		revalidation = mode;
	}

	/**
	 * Mode codes checked by setRevalidation.
	 */
	public static final int REVALIDATION_STRICT = 1;

	public static final int REVALIDATION_LAX = 2;

	public static final int REVALIDATION_SKIP = 3;
}
