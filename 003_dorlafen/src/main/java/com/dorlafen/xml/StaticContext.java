/*
 * Keeps the static context of a query prolog: namespace bindings, settings that may be declared
 * only once, deferred declarations, and schema and module imports. Contexts form a chain through
 * parent, and every context points at the same root, which owns the deferred declarations and the
 * import-cycle map. Lookups walk from this context out through its parents, and the first binding
 * found wins, while declarations are recorded only in the context they are made in. The int
 * settings use 0 for "not yet declared", and each setter throws XmlException with its error code
 * when a value is already set.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;

public class StaticContext {
	/**
	 * resolveQName gives this prefix to every name in SchemaReader.XSD_NS, whatever prefix the
	 * query declared for it.
	 */
	public final static String XS_PREFIX = "xs";	
	private final static String XML_NS = "http://www.w3.org/XML/1998/namespace";
    private final static String XQUERY_LOCAL_NS = "http://www.w3.org/2005/xquery-local-functions";
    private final static String XPATH_FUNCTIONS_NS = "http://www.w3.org/2005/xpath-functions";
    private final static String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";
    private final static String XPATH_DATATYPES_NS = "http://www.w3.org/2005/xpath-datatypes"; 
    private final static String XQUERY_SX_NS = "http://www.w3.org/2008/xquery-sx-10";
	private final static String CODEPOINT_COLLATION_NS = "http://www.w3.org/2005/xpath-functions/collation/codepoint";
	
	/**
	 * The context without a parent; children copy it from their parent, so all state kept on root
	 * is shared by the whole chain.
	 */
	private StaticContext root;
	private StaticContext parent;
	/**
	 * Prefix to QName, where the QName's localName field holds the namespace URI (see
	 * registerNamespace).
	 */
	private ObjectMap namespaceByPrefix;
	/**
	 * URI to the same QName objects, so a binding can be found from either side.
	 */
	private ObjectMap namespaceByUri;
	/**
	 * Created on first addKnownNamespaceName; resolveQName consults it only under
	 * FLAG_REQUIRE_DECLARED.
	 */
	private ObjectMap knownNamespaceNames; //Only has key part;
	
	/**
	 * Bit flags: FLAG_BOTH is the two others together, and resolveQName tests only the
	 * FLAG_REQUIRE_DECLARED bit.
	 */
	public final static int FLAG_LAX_NAME = 1;
	public final static int FLAG_REQUIRE_DECLARED = 2;
	public final static int FLAG_BOTH = 3;

	protected boolean isModule;
	protected String moduleUri;
	
	/**
	 * Prefixes declared through declareNamespacePrefix in this context, kept to reject a second
	 * declaration here; created on first use.
	 */
	private ObjectMap declaredPrefixes;
	/**
	 * 0 means undeclared, so a declaration that passes 0 leaves a later one still allowed.
	 */
	private int boundarySpace;
	private String defaultElementNamespace;
	private static final String FN_PREFIX = "FN";
	private String defaultFunctionNamespace;
	protected DeclarationChain deferredDeclarations;  //Only be valued by root staticContext
	
	private int orderingMode;
	private int emptyOrder;
	private int copyNamespaces;
	private String defaultCollation;
	private String baseUri;
	private ObjectMap schemaImports;
	private ObjectMap schemaNamespaces;
	
	private ObjectMap importedModuleDecls;
	private ObjectMap importCycles;
	
	private int constructionMode;
	private int revalidationMode;
	
	protected StaticContext getRoot() {
		return this.root;
	}
	
	/**
	 * A null parent makes this context its own root; other maps besides the two namespace maps are
	 * created lazily.
	 */
	public StaticContext(StaticContext parent) {
		if (parent == null)
			this.root = this;
		else {
			this.parent = parent;
			this.root = parent.root;
		}
		this.namespaceByPrefix = new ObjectMap();
		this.namespaceByUri = new ObjectMap();
	}
	
	protected QName findNamespaceByPrefix(String prefix) {
		// A missing prefix is looked up as "", the key under which setDefaultElementNamespace
		// binds the default namespace.
		if (prefix == null) prefix = "";
		QName qn = null;
		StaticContext ctx = this;
		// Walks outward until a binding is found, so an inner binding hides the same prefix in
		// outer contexts.
		while(qn == null && ctx != null) {
			qn = (QName)ctx.namespaceByPrefix.getValue(prefix);
			ctx = ctx.parent;
		}
		
		// A binding whose URI is null or empty is treated as no binding.
		if (qn != null && (qn.localName == null || qn.localName.equals("")))
			qn = null;
		
		return qn;
	}
	
	public String lookupPrefixForUri(String uri) {
		QName qn = null;
		StaticContext ctx = this;
		// Same outward walk keyed by URI; the nearest binding's prefix is returned, or null if
		// none or its URI is empty.
		while(qn == null && ctx != null) {
			qn = (QName)ctx.namespaceByUri.getValue(uri);
			ctx = ctx.parent;
		}		
		
		if (qn != null && (qn.localName == null || qn.localName.equals("")))
			qn = null;
		
		return qn == null?null:qn.prefix;
	}
	
	protected void registerNamespace(QName qname) throws XmlException {
		// Both prefix and URI are required; a new binding replaces any earlier one for the same
		// prefix or URI in this context only.
		if (qname.prefix == null || qname.localName == null)
			throw new XmlException(787202,"app:XQE0001","namespace definition miss prefix or URI");
		this.namespaceByPrefix.put(qname.prefix,qname);
		this.namespaceByUri.put(qname.localName,qname);
	}
	protected void declareNamespace(String prefix,String uri) throws XmlException {
		this.registerNamespace(new QName(prefix,uri));
	}
	
	public boolean isKnownNamespaceName(String key) {
		Object v = null;
		StaticContext ctx = this;
		// True as soon as any context in the chain has the key in its set.
		while (v == null && ctx != null) {
			if (ctx.knownNamespaceNames != null && ctx.knownNamespaceNames.containsKey(key))
				return true;
			ctx = ctx.parent;
		}
		return false;
	}
	
	protected void addKnownNamespaceName(String key) {
		if (this.knownNamespaceNames == null)
			this.knownNamespaceNames = new ObjectMap();
		// putIfAbsent makes repeated names harmless.
		this.knownNamespaceNames.putIfAbsent(key,key);
	}
	
	public QName2 resolveQName(String name,int flag) throws XmlException {
        QName2 qn = QName2.parse(name);
        
        // Unprefixed names fail early under FLAG_REQUIRE_DECLARED; otherwise a null prefix is
        // looked up as "", the default element namespace.
        if (qn.getPrefix() == null && (flag & FLAG_REQUIRE_DECLARED) != 0)
            throw new XmlException(787202,"err:XPST0081",new StringBuffer().append("QName ").append(name).append(" need a declared namespace").toString());
        
        QName ns = this.findNamespaceByPrefix(qn.getPrefix());
        if (ns == null)
            throw new XmlException(787202,"err:XPST0081",new StringBuffer().append("Prefix of QName ").append(name).append(" has not been declared").toString());

        // Under FLAG_REQUIRE_DECLARED the resolved URI must also have been added with
        // addKnownNamespaceName somewhere in the chain.
        if ((flag & FLAG_REQUIRE_DECLARED) != 0 && !this.isKnownNamespaceName(ns.localName)) {
            throw new XmlException(787202,"err:XPST0051",new StringBuffer().append("QName ").append(name).append(" has not been defined").toString());
        }
        
        
        // The result carries URI, local name and prefix; e.g. "p:item" with p bound to "urn:a"
        // gives QName2("urn:a","item","p"), while any prefix bound to the XSD namespace becomes
        // "xs".
        if (ns.localName.equals(SchemaReader.XSD_NS))
        	qn = new QName2(ns.localName,qn.getLocalName(),XS_PREFIX);
        else
        	qn = new QName2(ns.localName,qn.getLocalName(),ns.prefix);
        
        return qn;		
	}
	
	public void setModuleNamespace(String prefix,String uri) throws XmlException {
		// The empty URI is rejected before any state changes, so a failed call leaves isModule
		// false.
		if (uri.length() == 0)
			throw new XmlException(787202,"err:XQST0088","Module definitions does not allow empty namespace uri");		
		this.isModule = true;
		this.moduleUri = uri;
		this.declareNamespace(prefix,uri);
	}
	
	public void declareNamespacePrefix(String prefix,String uri) throws XmlException {
		// The xml and xmlns prefixes, and the XML namespace under any prefix, can never be
		// declared.
		if (prefix.equals("xml") || prefix.equals("xmlns") || uri.equals(XML_NS))
			throw new XmlException(787202,"err:XQST0070","xml can't be declared as namespace name");
		
		QName qn = this.findNamespaceByPrefix(prefix);
		// A prefix already visible in the chain is a duplicate unless it is bound to one of these
		// five predeclared namespaces, which a query may rebind.
		if (qn != null && !qn.localName.equals(XQUERY_LOCAL_NS)
				&& !qn.localName.equals(XPATH_FUNCTIONS_NS)
				&& !qn.localName.equals(XSI_NS)
				&& !qn.localName.equals(XPATH_DATATYPES_NS)
				&& !qn.localName.equals(SchemaReader.XSD_NS))
			throw new XmlException(787202,"err:XQST0033",new StringBuffer().append("Namespace ").append(prefix).append(" declared more than one time").toString());
		
		// A second declaration of the same prefix in this context fails here even when the first
		// one went to a predeclared namespace.
		if (this.declaredPrefixes == null) {
			this.declaredPrefixes = new ObjectMap();
		}
		else if (this.declaredPrefixes.containsKey(prefix))
			throw new XmlException(787202,"err:XQST0033",new StringBuffer().append("Namespace ").append(prefix).append(" declared more than one time").toString());
		
		this.declareNamespace(prefix,uri);
		this.declaredPrefixes.addKey(prefix);		
	}
	
	public void setBoundarySpace(int flag) throws XmlException {
		// Once only, judged by a nonzero earlier value.
		if (this.boundarySpace != 0)
			throw new XmlException(787202,"err:XQST0068","Allow only one boundary-space declaration");		
		this.boundarySpace = flag;
	}
	
	public void setDefaultElementNamespace(String uri) throws XmlException {
		if (this.defaultElementNamespace != null)
			throw new XmlException(787202,"err:XQST0066","Allow only one default element namespace declaration");
		// An empty URI records nothing and leaves the field null, so a later declaration is still
		// accepted.
		if (uri.length() > 0) {
			this.declareNamespace("",uri);
			this.defaultElementNamespace = uri;
		}
	}

	public void setDefaultFunctionNamespace(String uri) throws XmlException {
		if (this.defaultFunctionNamespace != null)
			throw new XmlException(787202,"err:XQST0066","Allow only one default function namespace declaration");
		if (uri.length() > 0) {
			// The default function namespace is bound under the prefix "FN"; unlike the element
			// namespace, an empty URI is an error.
			this.declareNamespace(FN_PREFIX,uri);
			this.defaultFunctionNamespace = uri;
		}
		else
			throw new XmlException(787202,"err:XQST0060","Default function namespace URI can't be empty");
	}
	
	public void addDeferredDeclaration(DeclarationChain declaration) throws XmlException {
		// Always kept on the root, so declarations made in any context of the chain form one list;
		// the first becomes the head and later ones are appended.
		if (this.root.deferredDeclarations == null)
			this.root.deferredDeclarations = declaration;
		else
			this.root.deferredDeclarations.append(declaration);			
	}
	
	public void setOrderingMode(int mode) throws XmlException {
		if (this.orderingMode != 0)
			throw new XmlException(787202,"err:XQST0065","Allow only one ordering mode declaration");
		this.orderingMode = mode;
	}
	
	public void setEmptyOrder(int order) throws XmlException {
		if (this.emptyOrder != 0)
			throw new XmlException(787202,"err:XQST0069","Allow only one default order empty declaration");
		this.emptyOrder = order;	
	}
	public void setCopyNamespaces(int copy) throws XmlException {
		if (this.copyNamespaces != 0)
			throw new XmlException(787202,"err:XQST0055","Allow only one default copy-namespaces declaration");
		this.copyNamespaces = copy;	
	}	
	/** The two halves of a copy-namespaces declaration: its mode is the sum of their kinds. */
	public void setCopyNamespacesPreserve(int mode) throws XmlException {
		setCopyNamespaces(mode);
	}
	public void setCopyNamespacesInherit(int mode) {
		this.copyNamespaces += mode;
	}
	/** The deferred declarations of the module, in order (null if none). */
	public DeclarationChain getDeclarations() {
		return this.root.deferredDeclarations;
	}
	/** A prolog declaration (prefix or null, name, its parameters), kept with the deferred ones. */
	public void addDeclaration(String prefix, String name, ObjectArrayList params) throws XmlException {
		// The three parts are packed, in this order, into one Object[] for a new chain link.
		addDeferredDeclaration(new DeclarationChain(new Object[] { prefix, name, params }));
	}
	public void setDefaultCollation(String uri) throws XmlException {
		if (this.defaultCollation != null)
			throw new XmlException(787202,"err:FOCH0002","Allow only one default function namespace declaration");
		
		// A relative URI is joined to the base URI first, so a base declared earlier affects which
		// collation is tested; only the codepoint collation is accepted.
		uri = resolveUri(uri);
		if (uri.length() > 0) {
			if (!uri.equals(CODEPOINT_COLLATION_NS))
				throw new XmlException(787202,"err:FOCH0002",new StringBuffer().append("collation ").append(uri).append(" doesn't be supported now").toString());
			
			this.defaultCollation = uri;
		}
		else
			throw new XmlException(787202,"err:FOCH0002","Default collation URI can't be empty");
	}
	public void setBaseUri(String uri) throws XmlException {
		if (this.baseUri != null)
			throw new XmlException(787202,"err:XQST0032","Allow only one base uri declaration");

		StringBuffer sb = new StringBuffer();

		// The base URI is normalized by XmlUtil.toBaseUri using a fresh buffer.
		this.baseUri = XmlUtil.toBaseUri(sb,uri);
	}
	private String resolveUri(String uri) {
		if (this.baseUri != null && !XmlUtil.isAbsolute(uri))
			uri = new StringBuffer().append(this.baseUri).append(uri).toString();
		return uri;
	}
	public void importSchema(String prefix,String uri,ObjectArrayList hints) throws XmlException {
		// Reserved prefixes and an empty URI are reported ahead of the XPST0009 error at the end.
		if (prefix != null && (prefix.equals("xml") || prefix.equals("xmlns")))
			throw new XmlException(787202,"err:XQST0070",new StringBuffer().append(prefix).append(" can't be specified as  namespace prefix  for schema import").toString());
		
		if (uri.length() == 0)
			throw new XmlException(787202,"err:XQST0057","The first URILiteral in a schema import can't be empty");
		
		if (prefix == null) {
			// With no prefix the URI becomes the default element namespace, which may itself throw
			// XQST0066 if one was already declared.
			this.setDefaultElementNamespace(uri);
		}
		
		throw new XmlException(787202,"err:XPST0009","import schema doesn't be supported now");
	}
	private ObjectArrayList findSchemaImports(String uri) {
		// The parent is asked only when this context has no import map at all; a map without the
		// URI gives null.
		if (this.schemaImports == null)
			return this.parent==null?null:parent.findSchemaImports(uri);
		return (ObjectArrayList)this.schemaImports.getValue(uri);
	}
	private void addSchemaImports(String uri,ObjectArrayList schemas) {
		if (schemas != null) {
			ObjectArrayList list;
			if (schemaImports == null) {
				this.schemaImports = new ObjectMap();
				list = new ObjectArrayList();
			}
			else
				list = (ObjectArrayList)this.schemaImports.getValue(uri);
			list.addAll(schemas);
		}
	}
	private ObjectArrayList findModuleDecls(String uri) {
		// Looks only in this context, without walking to the parent.
		if (this.importedModuleDecls == null)
			return null;
		return (ObjectArrayList)this.importedModuleDecls.getValue(uri);
	}
	public void importModule(String prefix,String uri,ObjectArrayList schemas) throws XmlException {		
		if (prefix != null && (prefix.equals("xml") || prefix.equals("xmlns")))
			throw new XmlException(787202,"err:XQST0070",new StringBuffer().append(prefix).append(" can't be specified as  namespace prefix  for module import").toString());
		
		if (uri.length() == 0)
			throw new XmlException(787202,"err:XQST0088","The first URILiteral in a module import can't be empty");
		
		// Only this context's URI map is checked, and before the prefix is bound, so a URI bound
		// only in a parent is still accepted.
		if (this.namespaceByUri.containsKey(uri))
			throw new XmlException(787202,"err:XQST0047",new StringBuffer().append("namespace with ").append(uri).append(" has already been imported").toString());
	
		if (prefix != null)
			this.declareNamespace(prefix,uri);
		
		// An explicit schemas list wins; otherwise the root's schema imports for the URI are used.
		ObjectArrayList list = schemas == null?this.root.findSchemaImports(uri):schemas;
		
		if (list == null) {
			ObjectArrayList functions = this.findModuleDecls(uri);
			for(int i=0;functions != null && i<functions.size();i++) {
				ModuleFunction f = (ModuleFunction)functions.get2(i);
			}
		}
		else {
			for(int i=0;i<list.size();i++) {
				String moduleUri = (String)list.get2(i);
				// importCycles is kept on the root and spans nested imports; a module URI stays in it
				// only while that module loads. Meeting a module URI already recorded clears the map
				// before throwing XQST0073. A loader failure is rethrown as XQST0059, keeping only
				// the message.
				if (this.root.importCycles == null)
					this.root.importCycles = new ObjectMap();
				else if (this.root.importCycles.containsKey(moduleUri)) {
					this.root.importCycles = null;
					throw new XmlException(787202,"err:XQST0073",new StringBuffer().append("import module has a cycle error on ").append(moduleUri).toString());
				}
				this.root.importCycles.put(moduleUri,moduleUri);
				try {
					// Each module is loaded relative to this context's base URI.
					XmlUtil.loadModule(this.baseUri,moduleUri);
				} 
				catch(XmlException e) {
					throw new XmlException(787202,"err:XQST0059",e.getMessage());
				}
				this.root.importCycles.remove(moduleUri);
			}		
		}
	}
	public void setConstructionMode(int mode) throws XmlException {
		if (this.constructionMode != 0)
			throw new XmlException(787202,"err:XQST0067","Allow only one default construction declaration");
		this.constructionMode = mode;
	}
	public QName2 resolveFunctionQName(String lexicalName) throws XmlException {
		QName2 qn = this.resolveQName(lexicalName,FLAG_LAX_NAME);
		
		return null;
	}
	public void setRevalidationMode(int mode) throws XmlException {
		if (this.revalidationMode != 0)
			throw new XmlException(787202,"err:XUST0003","Allow only one revalidate declaration");
		
		// Modes 1, 2 and 3 are refused with XUST0026, so only other values are ever stored.
		switch(mode) {
		case 1:
			throw new XmlException(787202,"err:XUST0026","declare revalidation strict doesn't be supported now");
		case 2:
			throw new XmlException(787202,"err:XUST0026","declare revalidation lax doesn't be supported now"); 
		case 3:
			throw new XmlException(787202,"err:XUST0026","declare revalidation skip doesn't be supported now");
		}
		
		this.revalidationMode = mode;
	}
}
