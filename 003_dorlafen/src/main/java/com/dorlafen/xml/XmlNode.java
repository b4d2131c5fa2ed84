/*
 * Models a node of an XML-like tree, with a qualified name, a kind byte, attributes, content and
 * an optional type declaration. Several list, keyed and value interfaces reach it, and their
 * methods mostly forward to a few core methods. Attributes sit in one field that holds null, a
 * single AttributeWildcard or a list of them, while content sits in a lazily created JsonArray
 * whose kind follows the node's kind. Child scans call fetchValue with rising indexes until it
 * returns Sentinels.END. The byte format (writeTo and the byte-array constructor) and Java
 * serialization (writeState and readState) each write fields in a fixed order that the reader
 * repeats.
 */
package com.dorlafen.xml;

import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.AttributeHolder;
import com.dorlafen.global.BufferWritable;
import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.CharArrayBuffer;
import com.dorlafen.global.ElementNode;
import com.dorlafen.global.JsonXmlWriter;
import com.dorlafen.global.Keyed;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.OutputContext;
import com.dorlafen.global.Platform;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.Sentinels;
import com.dorlafen.global.StringComparer;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.ValueHolder;
import com.dorlafen.global.ValueSerializer;
import com.dorlafen.json.AbstractNode;
import com.dorlafen.json.EntryList;
import com.dorlafen.json.FieldResolver;
import com.dorlafen.json.Indexable;
import com.dorlafen.json.JsonArray;
import com.dorlafen.json.JsonObject2;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.StringKeyEntry;
import com.dorlafen.json.ValueUtils;
import com.dorlafen.sql.JsonCodec;
import com.dorlafen.xpath.BackgroundJob;
import com.dorlafen.xpath.ParseOptions;
import com.dorlafen.xpath.XPathSupport;

import java.io.Serializable;
import java.sql.SQLException;

public class XmlNode extends BackgroundJob implements ElementNode, Keyed, ObjectList,
        ValueHolder, FieldResolver, AttributeHolder, BufferWritable,
        Serializable {
    /**
     * Starts at -94, the kind that the default branch of writeTo writes. A node built by the
     * byte-array constructor keeps this kind, since that constructor never calls setKind.
     */
    private byte kind = -94;
    /**
     * -1 marks the hash as not yet computed, and setQName and readObject reset it to that. A local
     * name whose hash is negative is recomputed on every call, because the cache test is
     * cachedHash < 0.
     */
    private transient int cachedHash = -1;
    /** Lexical node name (local-name for elements/attributes) */
    private QName2 qName;
    /**
     * The type declaration used for attribute defaults and for choosing attribute patterns. Null
     * means none is attached, and lookups then fall back as addAttributeChecked and
     * getAttributeValue show.
     */
    private transient ElementNode2 typeDef = null;
    /**
     * Created lazily by ensureContent and set back to null by removeValue. It holds either one
     * value or a list of values.
     */
    private transient JsonArray content;
    /**
     * Holds null, a single AttributeWildcard, or an AbstractValueList of them. addAttribute turns
     * the single form into a list when a second attribute arrives.
     */
    private transient Object attributes;
    public static final QName2 EMPTY_NAME = new QName2("");
    /**
     * Grows by nesting in addExtra rather than by appending to a list.
     */
    private transient Object extra;

    public byte getKind() {
        return kind;
    }

    public void setKind(byte kind) {
        // Passing the kind to existing content keeps the two in step. Content created later gets
        // the kind from ensureContent.
        this.kind = kind;
        if (content != null) {
            content.setKind(kind);
        }
    }

    public Object getValue() {
        return content == null ? null : content.getValue();
    }

    public int getIntValue() {
        // Counts the items of getValue with ValueUtils.sizeOf. getValue is null when the node has
        // no content.
        return ValueUtils.sizeOf(getValue());
    }

    public final int hashCode() {
        if (cachedHash < 0) {
            cachedHash = getLocalName().hashCode();
        }
        return cachedHash;
    }

    public void setQName(QName2 name) {
        this.qName = name;
        // The hash depends only on the local name, so a new name invalidates the cached value.
        this.cachedHash = -1;
    }

    public String getLocalName() {
        return qName != null ? qName.getLexicalForm() : "";
    }

 
    public boolean matchesName(String name, ParseOptions options) {
        // options.flagByte is passed as the case-insensitivity switch for the name match.
        return ValueUtils.namesMatch(getLocalName(),
                name, options.flagByte);
    }

    /**
     * Whether a row of a table named tableName may be written here (DocumentTable's
     * updateIndexEntries, as XPathSupport.fillElement checks): a table whose rows have no name of
     * their own (__rows__, tableName null) takes any row, another only rows of its name.
     */
    public boolean isWritable(String tableName, ParseOptions options) {
        return tableName == null || matchesName(tableName, options);
    }

       public boolean matchesNameCase(String name, boolean ignoreCase) {
        return ValueUtils
                .namesMatch(getLocalName(), name, ignoreCase);
    }

    public QName2 getQName() {
        return qName;
    }

    public XmlNode(byte kind) {
        // The null name leaves qName null, so getLocalName returns the empty string. Content is
        // still null here, so setKind only changes the field.
        this((String) null);
        setKind(kind);
    }

    public XmlNode(String name) {
        this(name == null ? null : new QName2(name));
    }

    public XmlNode(String name, Object value) {
        this(name);
        setValue(value);
    }

    public XmlNode(QName2 name) {
        this.qName = name;
    }

    public XmlNode(ObjectList value) {
        this((QName2) null);
        // Content is built before setKind, so setKind also marks the new JsonArray with kind -92.
        this.content = new JsonArray(value);
        setKind((byte) -92);
    }

    /** A nameless node (kind -92) over a list of items (AggregateFunction's XMLAGG result). */
    public XmlNode(com.dorlafen.global.AbstractValueList value) {
        this((QName2) null);
        this.content = new JsonArray(value);
        setKind((byte) -92);
    }

    public XmlNode(XmlNode other) {
        this(other, true, true);
    }

    public XmlNode(XmlNode other, boolean copyAttrs,boolean copyContent) {
        // The qName object is shared with other, not copied. The kind is set before the content
        // copy, so the content that setValue creates takes the same kind.
        this(other.qName);
        setKind(other.getKind());
        if (copyAttrs)
            copyAttributesFrom(other);
        if (copyContent)
            copyContentFrom(other);
    }

    protected XmlNode(byte[] src, ByteCursor cursor)
            throws SQLException {
        // Reads the fields in the order the default branch of writeTo writes them: qName,
        // attributes, content value, then type declaration. The -94 marker byte that writeTo puts
        // in front of them is not read here.
        this((QName2) ValueSerializer.readValue(src, cursor, ValueCodec.getInstance()));
        attributes = ValueSerializer.readValue(src, cursor, ValueCodec.getInstance());
        this.content = new JsonArray(ValueSerializer.readValue(src, cursor, ValueCodec.getInstance()));
        typeDef = (ElementNode2) ValueSerializer.readValue(src, cursor, ValueCodec.getInstance());
    }

    public void writeTo(ByteArrayBuffer out) throws SQLException {
        switch (getKind()) {
        // Kind -92 writes only its marker byte, with no name, attributes or content.
        case -92:
            out.writeByte((byte) -92);
        break;

        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
            // Kinds 31 to 35 are written as the JSON node that toNode builds for them.
            Object node = toNode(getKind(), getValue());
            if (null != node) {
                JsonCodec.getInstance().writeCustom(out, null, node);
            }
        break;

        default:
            // Every other kind writes marker -94 and then four values, in the order the byte-array
            // constructor reads them. Changing either side requires changing the other.
            out.writeByte((byte) -94);
            ValueSerializer.writeValue(out, this.qName, ValueCodec.getInstance());
            ValueSerializer.writeValue(out, getAttributes(), ValueCodec.getInstance());
            ValueSerializer.writeValue(out, getValue(), ValueCodec.getInstance());
            ValueSerializer.writeValue(out, typeDef, ValueCodec.getInstance());
        }
    }

    // Narrows the kind by the value's container type, then wraps the value in the matching JSON node
    private Object toNode(byte kind, Object value)
            throws SQLException {
        // For example, kind 32 with a list value becomes 31 and gives an EntryList. Kind 33 with
        // an ObjectMap becomes 34 and falls through to the default JsonArray. A value of neither
        // type keeps its kind, and kinds outside 31 to 35 throw a conversion exception here.
        switch (kind) {
        case 31:
        case 32:
            if (value instanceof AbstractValueList) {
                kind = 31;
            } else if (value instanceof ObjectMap) {
                kind = 32;
            }
        break;

        case 33:
        case 34:
            if (value instanceof AbstractValueList) {
                kind = 33;
            } else if (value instanceof ObjectMap) {
                kind = 34;
            }
        break;

        case 35:
        break;

        default:
            throw Platform.newConversionException(this,
                    "a json value");
        }
        AbstractNode n;
        switch (kind) {
        case -94:
            if (getAttributes() == null) {
                n = new StringKeyEntry(getLocalName(), getValue());
            } else {
                throw Platform.newConversionException(this, "a json value");
            }
        break;

        case 31:
            n = new EntryList((AbstractValueList) value);
        break;

        case 32:
            n = new JsonObject2((ObjectMap) value);
        break;

        case 33:
            n = new ListNode((AbstractValueList) value);
        break;

        case 35:
            // Kind 35 turns the node into a single name/value entry keyed by its local name.
            n = new StringKeyEntry(getLocalName(), value);
        break;

        default:
            n = new JsonArray(value);
        }
        return n;
    }

    public void attachType(com.dorlafen.table.XmlSource writer,
            ElementNode2 typeDef) {
        this.typeDef = typeDef;
        // The type declaration is stored even when it is null. Registering the name with the
        // writer needs both a declaration and a name.
        if (typeDef != null && this.qName != null) {
            writer.register(qName, typeDef.getNamespace());
        }
    }

    /** XmlSession's name for attachType(writer, typeDef). */
    public void applyDeclaration(com.dorlafen.table.XmlSource writer, ElementNode2 typeDef) {
        attachType(writer, typeDef);
    }

    public ElementNode2 getTypeDef() {
        return typeDef;
    }

    /* The node's children as an ObjectList, under the names of the methods above. */

    public Object getLong(long index) {
        return fetchValue(index);
    }

    public Object getItem(int index) {
        return fetchValue(index);
    }

    public Object valueAt(int index) {
        return fetchValue(index);
    }

    /** The last child. */
    public Object peek() {
        // Uses the child count minus one as the index, so getIntValue has to count the same items
        // that fetchValue indexes.
        return fetchValue(getIntValue() - 1);
    }

    public void add(Object child) {
        addValue(child);
    }

    public void insert(int index, Object child) {
        insertValueAt(index, child);
    }

    public Object set(int index, Object child) {
        return replaceValueAt(index, child);
    }

    public void replace(int index, Object child) {
        setValueAt(index, child);
    }

    /**
     * ObjectList's indexOf: takes child out of the content and gives the position it had, -1 if it
     * is none of the children (removeValue; DelegatingNode.indexOf and PathIterator, which hands a
     * removed row on to the list it came from, read it so).
     */
    public int indexOf(Object child) {
        return removeValue(child);
    }

    public int size() {
        return getIntValue();
    }

    public void remove(Object child) {
        removeValue(child);
    }

    public void clear() {
        reset();
    }

    /** The child element called name (XPathSupport's name for findChild). */
    public XmlNode getPathNode(String name, boolean caseInsensitive) {
        return findChild(name, caseInsensitive);
    }

    /** XPathSupport's name for fetchValue. */
    public Object fetch(long index) {
        return fetchValue(index);
    }

    /** PathIterator's name for attachType: the background job that fills this node. */
    public void initialize(Object source, com.dorlafen.global.EvalContext executor) {
        // With an Object source and an EvalContext, this call resolves to the attachType overload
        // that starts the background job, not the one that stores a type declaration.
        attachType(source, executor);
    }

    /** XPathSupport's name for getTypeDef. */
    public ElementNode2 getElementDecl() {
        return typeDef;
    }

    public JsonArray getContentHolder() {
        return this.content;
    }

    public final Object getContentValue() {
        return this.content == null ? null : this.content.getValue();
    }

    public final int getTimeLimit() {
        // A list counts its items, a single non-null value counts as one, and no content counts as
        // zero. deepEquals compares these counts before comparing items.
        Object value = getContentValue();
        if (value instanceof AbstractValueList) {
            return ((AbstractValueList) value).size();
        } else if (value instanceof ObjectList) {
            return ((ObjectList) value).size();
        }
        return value == null ? 0 : 1;
    }

    public Object getAttributes() {
        return attributes;
    }

    protected final void setAttributes(Object value) {
        this.attributes = value;
    }

    /** No column definitions (setColumns). */
    public static final Object NO_COLUMNS = null;

    /**
     * Sets the column definitions of the table read over this node (BaseConnection's document
     * tables): an element keeps them as its attributes, the form ResultTable.buildColumns reads
     * (and TableSession.createTable writes); NO_COLUMNS leaves the columns to be read from the rows.
     */
    public void setColumns(Object columns) {
        setAttributes(columns);
    }

    public void addAttribute(AttributeWildcard attr) {
        // No duplicate check is made here; addAttributeChecked is the variant that rejects a
        // repeated name.
        if (this.attributes == null) {
            this.attributes = attr;
        } else if (this.attributes instanceof AbstractValueList) {
            ((AbstractValueList) this.attributes).add(attr);
        } else {
            // A second attribute turns the single stored attribute into a list, with the older one
            // first.
            AbstractValueList list = new ObjectArrayList(3);
            list.add(this.attributes);
            list.add(attr);
            this.attributes = list;
        }
    }

    public void addAttributeChecked(AttributeWildcard attr,
            boolean caseInsensitive) throws SQLException {
        if (this.attributes == null) {
            this.attributes = attr;
        } else if (this.attributes instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) this.attributes;
            // Every existing attribute is compared by name before the new one is appended, and
            // caseInsensitive chooses the comparison.
            for (int i = 0; i < list.size(); i++) {
                AttributeWildcard a = (AttributeWildcard) list.get(i);
                if (StringComparer.equalsCase(a.getName(),
                        attr.getName(), caseInsensitive)) {
                    // A duplicate throws before anything is stored, so the attribute set is left
                    // unchanged.
                    throw SQLState.SQLException("1 Element " + this.getLocalName()
                            + " has a duplicate attribute " + attr.getName(),
                            787202);
                }
            }
            list.add(attr);
        } else {
            if (StringComparer.equalsCase(attr.getName(),
                    ((AttributeWildcard) this.attributes).getName(),
                    caseInsensitive)) {
                throw SQLState.SQLException("1 Element " + this.getLocalName() +
                        " has a duplicate attribute " + attr.getName(), 787202);
            } else {
                AbstractValueList list = new ObjectArrayList(3);
                list.add(this.attributes);
                list.add(attr);
                this.attributes = list;
            }
        }
        // After the attribute is stored, its pattern is set from the declared default type of the
        // matching attribute declaration. With no type declaration, or no declaration for this
        // name, the DEFAULT_FIXED keyword is used.
        if (this.typeDef == null) {
            attr.setPattern(AttributeDecl.defaultKeywordOf(AttributeDecl.DEFAULT_FIXED));
        } else {
            AttributeEntry ref = typeDef.getAttribute(attr.getName());
            if (ref == null) {
                attr.setPattern(AttributeDecl
                        .defaultKeywordOf(AttributeDecl.DEFAULT_FIXED));
            } else {
                attr.setPattern(AttributeDecl
                        .defaultKeywordOf(ref.getDecl()
                                .getDefaultType()));
            }
        }
    }

    public void setAttributeText(String name, int hint,
            ParseOptions options, String value) {
        AttributeWildcard a = findAttributeNode(name, hint, options);
        // An existing attribute gets the new value. A missing one is added only when name is
        // non-null, unlike upsertAttribute, which adds in either case.
        if (a != null) {
            a.setValue(value);
        } else if (name != null) {
            addAttribute(new AttributeWildcard(new QName2(name),
                    value));
        }
    }

    public String getStringAttribute(String name, int hint,
            ParseOptions options) {
        // options.flagByte selects case-insensitive matching. A found or default value that is not
        // a String fails the cast.
        return (String) getAttributeValue(name, hint, options.flagByte);
    }

    public Object getAttributeObject(String name, Indexable indexRef, boolean caseInsensitive) {
        AttributeWildcard a = (AttributeWildcard) this.resolve(name, indexRef,
                caseInsensitive);
        if (a != null) {
            return a.getValue();
        }
        // When the node lacks the attribute, the declared default is returned instead. The lookup
        // tries an exact match in attributeMap first, then, only when caseInsensitive, scans
        // typeDef.attributes for a name match. Null means neither the node nor its declaration has
        // the attribute.
        if (typeDef != null) {
            AttributeDecl ref = (AttributeDecl) typeDef.attributeMap
                    .get(name);
            if (ref != null) {
                return ref.defaultValue;
            } else if (caseInsensitive) {
                for (int i = 0; i < typeDef.attributes.length; i++) {
                    if (ValueUtils.nodeNameMatches(typeDef.attributes[i], name,
                            caseInsensitive)) {
                        return typeDef.attributes[i].defaultValue;
                    }
                }
            }
        }
        return null;
    }
    public Object getAttributeValue(String name, int hint,
            boolean caseInsensitive) {
        // Uses the same default fallback as getAttributeObject, but searches the node's own
        // attributes with findAttribute and its position hint instead of resolve.
        AttributeWildcard a = findAttribute(name, hint, caseInsensitive);
        if (a != null) {
            return a.getValue();
        }
        if (typeDef != null) {
            AttributeDecl ref = (AttributeDecl) typeDef.attributeMap.get(name);
            if (ref != null) {
                return ref.defaultValue;
            } else if (caseInsensitive) {
                for (int i = 0; i < typeDef.attributes.length; i++) {
                    if (ValueUtils.nodeNameMatches(typeDef.attributes[i], name,
                            caseInsensitive)) {
                        return typeDef.attributes[i].defaultValue;
                    }
                }
            }
        }
        return null;
    }

    private AttributeWildcard findAttributeNode(String name, int hint, 
            ParseOptions options) {
        return findAttribute(name, hint, options.flagByte);
    }

    // Searches backwards from the hinted position, then forwards past it
    private AttributeWildcard findAttribute(String name, int hint,
            boolean caseInsensitive) {
        Object attrs = getAttributes();
        if (attrs != null) {
            if (attrs instanceof AbstractValueList) {
                AbstractValueList list = (AbstractValueList) attrs;
                if (hint <= 0) {
                    hint = -1;
                } else if (hint >= list.size()) {
                   // A hint past the end is clamped to the last index. With 5 attributes, a hint
                   // of 9 checks indexes 4 down to 0, and the forward pass has nothing left to
                   // check.
                   hint = list.size() - 1;
                }
                // hint is used as the start index. With 5 attributes and a hint of 3, indexes
                // 3, 2, 1, 0 are checked and then 4. A hint of 0 or less becomes -1, so only the
                // forward pass runs, starting at 0.
                for (int i = hint; i >= 0; --i) {
                    if (((AttributeWildcard) list.get(i)).matchesName(name,
                            caseInsensitive)) {
                        return (AttributeWildcard) list.get(i);
                    }
                }
                for (int i = hint + 1; i < list.size(); ++i) {
                    if (((AttributeWildcard) list.get(i)).matchesName(name,
                            caseInsensitive)) {
                        return (AttributeWildcard) list.get(i);
                    }
                }
            } else {
                // A single stored attribute is compared directly, and the hint is ignored.
                AttributeWildcard a = (AttributeWildcard) attrs;
                if (a.matchesName(name, caseInsensitive)) {
                    return a;
                }
            }
        }
        return null;
    }
    /**
     * A list is searched by XPathSupport. A single attribute sets index 0 on indexRef, so indexRef
     * must be non-null in that case. Any match that is not an AttributeWildcard (or, for '*', a
     * list of them) gives null.
     */
    public Object resolve(String name, Indexable indexRef, boolean caseInsensitive) {
        Object node = null;
        Object value = this.getAttributes();
        if (value instanceof AbstractValueList) {
            node = XPathSupport.findValue(value, name, indexRef, caseInsensitive);
       
        } 
        else if(value instanceof Keyed&&ValueUtils.objectNameMatches(value, name, caseInsensitive))
        {
            indexRef.setIndex(0);
            node=value;
        }
        return node instanceof AttributeWildcard || node instanceof ListNode ? node
                : null;
    }

    public boolean equals(Object other) {
        // equals always compares case-sensitively. Only the local name feeds hashCode.
        return deepEquals(other, false);
    }

    /**
     * The name is compared with the other node's qName, or with other itself when other is not an
     * XmlNode; a null name is not compared. Attributes are compared only when this node has some.
     * For kind -94, content is compared item by item and always case-sensitively.
     */
    public boolean deepEquals(Object other, boolean caseInsensitive) {
        if (this == other) {
            return true;
        }
        if (qName != null) {
            Object otherName = other;
            if (otherName instanceof XmlNode) {
                otherName = ((XmlNode) otherName).qName;
            }
            if (!qName.equals(otherName))
                return false;
        }
        Object ownAttributes = getAttributes();
        if (ownAttributes != null) {
            if (!(other instanceof XmlNode))
                return false;
            Object otherAttributes = ((XmlNode) other).getAttributes();
            if (!ValueConverter.valuesEqual(ownAttributes, otherAttributes, caseInsensitive)) {
                return false;
            }
        }
        switch (getKind()) {
        case -94:
            if (!(other instanceof XmlNode)) {
                return false;
            } else {
                XmlNode n = (XmlNode) other;
                int size = getTimeLimit();
                if (size == n.getTimeLimit()) {
                    for (int i = 0; i < size; i++) {
                        if (!ValueUtils.deepEquals(this.fetchValue(i), n
                                .fetchValue(i), false)) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }

        default :
            // Other kinds hand the whole comparison to ValueUtils.deepEquals with the requested
            // case mode.
            return ValueUtils.deepEquals(this, other, caseInsensitive);
        }
    }

    public boolean isEmpty() {
        // A node is empty only when it has no attributes and fetchValue(0) already returns
        // Sentinels.END.
        return getAttributes() == null && !hasValue();
    }

    public void clearContent() {
        // Unlike reset, this also drops every attribute. setValue(null) keeps the content holder
        // and only empties its value.
        setValue(null);
        this.attributes = null;
    }

    public void setAttributeString(String name, String value,
            ParseOptions options) {
        // Hint 0 makes findAttribute skip the backward pass and search from the first attribute.
        upsertAttribute(name, value, 0, options);
    }

    public void setAttributeInt(String name, int value,
            ParseOptions options) {
        upsertAttribute(name, String.valueOf(value), 0, options);
    }

    public String toString() {
        CharArrayBuffer out = new CharArrayBuffer();
        try {
            // Writes with no output context and no reference name. A SQLException is rethrown as
            // an Error that carries only its message.
            this.write(null, out, null);
        } catch (SQLException e) {
            throw new Error(e.getMessage());
        }
        return out.toString();

    }

    public Object getExtra() {
        return extra;
    }

    public void addExtra(ObjectArrayList obj) {
        // The first object is stored as it is. Each later one wraps the previous value and the new
        // object in a two-element array, so adding a, b and c gives {{a, b}, c}.
        if (extra == null) {
            extra = obj;
        } else {
            extra = new Object[] { extra, obj };
        }
    }

    public void write(OutputContext ctx, CharArrayBuffer sink, String refName)
            throws SQLException {
        JsonXmlWriter.writeValue(getKind(), ctx, sink, this, refName);
        CharArrayBuffer.writeTo(ctx, sink, refName);
    }

    /** Batch size of an element a background parse fills (table/ContextNode). */
    protected transient int limit;

    /** Starts the background job: source is the lock the parser waits on, executor runs the wake-ups. */
    public void attachType(Object source, com.dorlafen.global.EvalContext executor) {
        start(source, executor);
    }

    public void attach(Object source, com.dorlafen.global.EvalContext executor) {
        attachType(source, executor);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setBufferSize(int limit) {
        setLimit(limit);
    }

    /** The element's name (Keyed): its lexical QName, as getLocalName gives it. */
    public String getName() {
        return getLocalName();
    }

    /** The name ElementNode gives fetchValue. */
    public Object getAt(long index) {
        return fetchValue(index);
    }

    /** The name ElementNode gives getKind. */
    public byte getTypeCode() {
        return getKind();
    }

    /** The name ElementNode gives deepEquals. */
    public boolean matches(Object other, boolean caseInsensitive) {
        return deepEquals(other, caseInsensitive);
    }

    /** The name ElementNode gives write. */
    public void writeTo(OutputContext ctx, CharArrayBuffer sink, String refName)
            throws SQLException {
        write(ctx, sink, refName);
    }
    private void writeObject(java.io.ObjectOutputStream out)
            throws java.io.IOException {
        writeState(out);
    }

    private void readObject(java.io.ObjectInputStream in)
            throws java.io.IOException, ClassNotFoundException {
        // Transient fields come back as zero after deserialization. A cachedHash of 0 would pass
        // the cache test and make hashCode return 0, so it is reset to -1.
        cachedHash = -1;
        readState(in);
    }

    private synchronized void writeState(java.io.ObjectOutputStream out)
    throws java.io.IOException {
        // The order kind, qName, attributes, value, typeDef must match readState.
        out.writeByte(getKind());
        out.writeObject(qName);
        out.writeObject(getAttributes());
        out.writeObject(getValue());
        out.writeObject(typeDef);
    }

    private synchronized void readState(java.io.ObjectInputStream out)
            throws java.io.IOException, ClassNotFoundException {
        // The kind is restored before setValue, so the content that ensureContent creates takes
        // the read kind. The content itself is transient and is rebuilt here.
        setKind(out.readByte());
        qName = (QName2) out.readObject();
        this.attributes = out.readObject();
        setValue(out.readObject());
        typeDef = (ElementNode2) out.readObject();
    }

    public boolean hasValue() {
        return fetchValue(0) != Sentinels.END;
    }

    public Object fetchValue(long index) {
        return ValueUtils.getAtIndexOrNull(getValue(), index);
    }

    public void setValue(Object value) {
        ensureContent().setValue(value);
    }

    public void reset() {
        if (content != null) {
            content.clear();
        }
    }

    public int removeValue(Object value) {
        int idx = -1;
        // The comparison is by identity. If value is the whole content, the content is discarded
        // and 0 is returned. Otherwise the content removes the value itself and is discarded once
        // its value becomes null. With no content the result stays -1.
        if (getValue() == value) {
            idx = 0;
            content = null;
        } else {
            if (content != null) {
                idx = content.removeValue(value);
                if (getValue() == null) {
                    content = null;
                }
            }
        }
        return idx;
    }

    public void addValue(Object value) {
        // Null values are ignored, so adding null never creates content. replaceValueAt and
        // setValueAt below pass null through and do create content.
        if (value != null) {
            ensureContent().add(value);
        }
    }

    public void insertValueAt(int index, Object value) {
        if (value != null) {
            ensureContent().insertAt(index, value);
        }
    }

    public Object replaceValueAt(int index, Object value) {
        return ensureContent().replaceAt(index, value);
    }

    public void setValueAt(int index, Object value) {
        ensureContent().setAt(index, value);
    }

    public void replaceChild(XmlNode newValue, XmlNode oldValue) {
        // Finds oldValue by identity and inserts newValue at its position, which puts the new node
        // before the old one; oldValue stays in the list. If oldValue is absent, pos ends at the
        // size and newValue is appended. Content that is not a list gets newValue added instead.
        if (content != null && content.getValue() instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) content.getValue();
            int pos = 0;
            for (; pos < list.size(); pos++) {
                if (list.get(pos) == oldValue) {
                    break;
                }
            }
            list.insert(pos, newValue);
        } else {
            addValue(newValue);
        }
    }

    public void insertBefore(Object newValue, Object siblingValue) {
        if (content != null && content.getValue() instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) content.getValue();
            int pos = 0;
            for (; pos < list.size(); pos++) {
                if (list.get(pos) == siblingValue) {
                    // Stepping past the found sibling makes the insertion land directly after it.
                    // An absent sibling leads to an insertion at the end.
                    pos++;
                    break;
                }
            }
            list.insert(pos, newValue);
        } else {
            addValue(newValue);
        }
    }

    public JsonArray ensureContent() {
        if (content == null) {
            // A new holder starts with no value and takes the node's current kind.
            content = new JsonArray((Object) null);
            content.setKind(getKind());
        }
        return content;
    }

    public void upsertAttribute(String name, String value, int hint,
            ParseOptions options) {
        AttributeWildcard a = findAttributeNode(name, hint, options);
        // A new attribute is added whenever none matches the name.
        if (a == null) {
            addAttribute(new AttributeWildcard(new QName2(name), value));
        } else {
            a.setValue(value);
        }
    }

    public void updateAttribute(String name, String value, int hint,
            ParseOptions options) {
        AttributeWildcard a = findAttributeNode(name, hint, options);
        // Only an existing attribute is changed, through setText rather than setValue. A missing
        // name adds nothing.
        if (a != null) {
            a.setText(value);
        }
    }

    public Object removeAttribute(String name, int hint,
            ParseOptions options) {
        AttributeWildcard a = findAttributeNode(name, hint, options);
        // When the single stored attribute is the match, the field becomes null. When nothing
        // matches and there are no attributes, this is a null-to-null assignment. A match in a
        // list is removed by its index.
        if (attributes == a) {
            attributes = null;
        } else if (a != null && attributes instanceof AbstractValueList) {
            ((AbstractValueList) attributes).removeIndex(((AbstractValueList) attributes).indexOf(a));
        }
        return a;
    }

    public void copyAttributesFrom(XmlNode src) {
        Object attrs = src.getAttributes();
        if (attrs != null) {
            if (attrs instanceof AbstractValueList) {
                AbstractValueList sources = (AbstractValueList) attrs;
                // Each attribute is copied with the AttributeWildcard copy constructor, so the
                // copies are separate objects, and null entries in the source list are skipped. A
                // source without attributes leaves this node without attributes too.
                AbstractValueList copies = new ObjectArrayList(sources.size());
                for (int i = 0; i < sources.size(); i++) {
                    AttributeWildcard attr = (AttributeWildcard) sources
                            .get(i);
                    if (attr != null)
                        copies.add(new AttributeWildcard(attr));
                }
                this.attributes = copies;
            } else {
                this.attributes = new AttributeWildcard((AttributeWildcard) attrs);
            }
        } else {
            this.attributes = null;
        }
    }

    public void copyContentFrom(XmlNode src) {
        Object value = src.getValue();
        if (value instanceof AbstractValueList) {
            AbstractValueList list = (AbstractValueList) value;
            // List items that are XmlNodes are cloned, and clone copies their content the same
            // way, so the whole subtree is copied. Other items and values are shared, and the list
            // itself is a new ObjectArrayList.
            ObjectArrayList copy = new ObjectArrayList(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if (item instanceof XmlNode) {
                    item = ((XmlNode) item).clone();
                }
                copy.add(item);
            }
            value = copy;
        } else if (value instanceof XmlNode) {
            value = ((XmlNode) value).clone();
        }
        setValue(value);
    }

    public XmlNode findChild(String name, boolean caseInsensitive) {
        Object value;
        // Scans children in order and returns the first XmlNode whose local name matches. Other
        // items are skipped.
        for (int idx = 0; (value = this.fetchValue(idx)) != Sentinels.END; idx++) {
            if (value instanceof XmlNode
                    && ((XmlNode) value).matchesNameCase(name,
                            caseInsensitive)) {
                return (XmlNode) value;
            }
        }
        return null;
    }

    public XmlNode findChildByNames(String prefer, String alternate,
            ParseOptions options) {
        Object value;
        // Returns the first child named prefer, but stops with null as soon as a child named
        // alternate comes first. For children ordered alternate then prefer, the result is null.
        for (int idx = 0; (value = this.fetchValue(idx)) != Sentinels.END; idx++) {
            if (value instanceof XmlNode) {
                XmlNode el = (XmlNode) value;
                if (el.matchesName(prefer, options)) {
                    return el;
                } else if (el.matchesName(alternate, options)) {
                    return null;
                }
            }
        }
        return null;
    }

    public ObjectArrayList findChildren(String name,
            ParseOptions options) {
        // Collects every matching child in document order. No match gives an empty list, never
        // null.
        ObjectArrayList children = new ObjectArrayList();
        Object value;
        for (int idx = 0; (value = this.fetchValue(idx)) != Sentinels.END; idx++) {
            if (value instanceof XmlNode) {
                XmlNode el = (XmlNode) value;
                if (el.matchesName(name, options)) {
                    children.add(el);
                }
            }
        }
        return children;
    }

    public void visitChildren(int caseMode, NodeVisitor visitor, Object o,
            String name, ParseOptions options)
            throws SQLException {
        Object value;
        for (int idx = 0; (value = this.fetchValue(idx)) != Sentinels.END; idx++) {
            if (value instanceof XmlNode) {
                XmlNode el = (XmlNode) value;
                if (el.matchesName(name, options)) {
                    // A false return from the visitor stops the scan early.
                    if (!visitor.visit(caseMode, el, o))
                        return;
                }
            }
        }
    }

    public XmlNode newSiblingNamed(String name) {
        XmlNode n = new XmlNode(name);
        // Kind 31 gives the new node kind 35; any other kind is copied to it unchanged.
        switch (getKind()) {
        case 31:
            n.setKind((byte) 35);
        break;

        default:
            n.setKind(getKind());
        }
        return n;
    }

    /** Adds the member name: value (a pair node under an object), TableSession's column entries. */
    public void put(String name, Object value) {
        add(createChild(name, value));
    }

    public XmlNode createChild(String name, Object value) {
        XmlNode e = this.newSiblingNamed(name);
        e.setValue(value);
        return e;
    }

    public Object clone() {
        // The copy constructor copies attributes and content and clones child nodes, but it shares
        // the qName.
        return new XmlNode(this);
    }
}
