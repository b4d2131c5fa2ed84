/*
 * Models an XML element as a qualified name with an attribute field, a MultiValue content and an
 * optional AttributeElement that supplies attribute defaults. Children are never stored as a
 * separate array: every navigation, search and write walks getChild from index 0 until it returns
 * null, so a null item inside a list ends the walk early. There are two persistence paths. bind
 * pairs with the byte-array constructor, and the private stream methods pair with each other. Both
 * write the attributes, then the value, then the dtd, and both rebuild the content into a
 * MultiValue when reading.
 */
package com.dorlafen.xml;

import com.dorlafen.global.Binder;
import com.dorlafen.global.FileSource;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.SerialBuffer;
import com.dorlafen.global.ValueConverter;
import com.dorlafen.global.XmlContext;
import com.dorlafen.global.XmlWritable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;

/**
 * An XML element node whose attributes are held as null, one AttributeNode or a AbstractValueList,
 * and whose children come from the content's value. Callers must keep that attribute shape, since
 * every attribute method switches on it.
 */
public class Element extends WrappedName implements XmlWritable, Binder{
    /**
     * setDtd, addAttributeChecked and getAttributeValue consult this field; the copy constructor
     * leaves it null.
     */
    private transient AttributeElement dtd = null;
    /**
     * A null value means the element has no children, and the removal helpers reset it to null
     * rather than keep an empty MultiValue.
     */
    private transient MultiValue content;
    // Either null, a single AttributeNode or a AbstractValueList of AttributeNodes
    private transient Object attributes;

    public Element(String name) {
        super(new QName(name));
    }

    public Element(String name, Object value) {
        this(name);
        setValue(value);
    }

    public Element(QualifiedName qualifiedName) {
        super(qualifiedName);
    }

    /**
     * Attributes are copied as new AttributeNode objects and child elements are copied
     * recursively, while the dtd of the source is not carried over.
     */
    public Element(Element source) {
        super(source.delegate);
        copyAttributes(source);
        copyContent(source);
    }

    /**
     * Every read is handed the same position array, so the reads must follow the order in which
     * bind writes: name, attributes, value, dtd.
     */
    protected Element(byte[] data, int[] position) throws SQLException {
        super(new QName(data, position));
        this.attributes = SerialBuffer.deserializeValue(data, position, TypeContext.getInstance());

        Object value = SerialBuffer.deserializeValue(data, position, TypeContext.getInstance());
        // A null or MultiValue is stored as it is, and any other single object becomes a one-item
        // MultiValue. For a list [a, b, c], the code builds MultiValue(a) and then adds b and c;
        // an empty list leaves the content null.
        if ((value == null) || ((value instanceof MultiValue))) {
            this.content = ((MultiValue)value);
        } else if (( value instanceof AbstractValueList)) {
            AbstractValueList  values = (AbstractValueList )value;
            if (values.size() > 0) {
                this.content = new MultiValue(values.get(0));
                for (int  i = 1; i < values.size(); i++) {
                    this.content.add(values.get(i));
                }
            }
        } else {
            this.content = new MultiValue(value);
        }
        this.dtd = ((AttributeElement)SerialBuffer.deserializeValue(data, position, TypeContext.getInstance()));
    }

    /**
     * The byte constructor reads this layout back after the marker, so the name, the attributes,
     * the value and the dtd must keep this order.
     */
    public void bind(SerialBuffer buffer) throws SQLException {
        // type marker of a serialized element
        buffer.appendByte((byte)162);
        this.delegate.bind(buffer);
        buffer.writeObject(getAttributes(), TypeContext.getInstance());
        buffer.writeObject(getValue(), TypeContext.getInstance());
        buffer.writeObject(this.dtd, TypeContext.getInstance());
    }

    /**
     * A non-null dtd replaces the whole attribute field with its attribute target and discards any
     * attributes already set; passing null keeps the current attributes.
     */
    public void setDtd(AttributeElement dtd) {
        this.dtd = dtd;
        if (dtd != null) {
            setAttributes(this.dtd.getAttributeTarget());
        }
    }

    public AttributeElement getDtd() {
        return this.dtd;
    }

    public MultiValue getContent() {
        return this.content;
    }

    public void setContent(MultiValue content) {
        this.content = content;
    }

    /**
     * Returns the same value as getValue, but it is final, so subclasses cannot override it.
     */
    public final Object getContentValueOrNull() {
        return this.content == null ? null : this.content.getValue();
    }

    public Object getValue() {
        return this.content == null ? null : this.content.getValue();
    }

    public Object getAttributes() {
        return this.attributes;
    }

    protected final void setAttributes(Object attributes) {
        this.attributes = attributes;
    }

    /**
     * Performs no duplicate check. The first call stores the node itself, the second moves both
     * nodes into a new ObjectArrayList, and later calls append to that list.
     */
    public void addAttribute(AttributeNode attribute) {
        AbstractValueList  list;
        if (this.attributes == null) {
            this.attributes = attribute;
        } else if ((this.attributes instanceof AbstractValueList)) {
            ((AbstractValueList)this.attributes).add(attribute);
        } else {
            list = new ObjectArrayList(3);
            list.add(this.attributes);
            list.add(attribute);
            this.attributes = list;
        }
    }

    /**
     * The duplicate check compares names with equalsName under the given case rule and throws code
     * "1" before anything is stored. The list shape changes exactly as it does in addAttribute.
     */
    public void addAttributeChecked(AttributeNode attribute, boolean ignoreCase) throws QueryException {
        AbstractValueList  list;
        if (this.attributes == null) {
            this.attributes = attribute;
        } else if ((this.attributes instanceof AbstractValueList)) {
            list = (AbstractValueList)this.attributes;
            for (int  i = 0; i < list.size(); i++) {
                if (XmlUtils.equalsName(((AttributeNode)list.get(i)).getQualifiedName(), attribute.getQualifiedName(), ignoreCase)) {
                    throw new QueryException(2, "1",
                            new StringBuffer().append("Element ").append(getQualifiedName()).append("has a duplicate attribute ").append(attribute.getQualifiedName()).toString());
                }
            }
            list.add(attribute);
        } else {
            if (XmlUtils.equalsName(attribute.getQualifiedName(), ((AttributeNode)this.attributes).getQualifiedName(), ignoreCase)) {
                throw new QueryException(2, "1",new StringBuffer().append("Element ").append(getQualifiedName()).append("has a duplicate attribute ").append(attribute.getQualifiedName()).toString());
            }
            list = new ObjectArrayList(3);
            list.add(this.attributes);
            list.add(attribute);
            this.attributes = list;
        }
        // The prefix is taken from the default code of the attribute's dtd entry, and
        // defaultNameOf(3) is used when there is no dtd or no matching entry.
        if (this.dtd == null) {
            attribute.prefix = AttributeDefinition.defaultNameOf(3);
        } else {
            ValuePair  entry = this.dtd.getAttributeEntry(attribute.getQualifiedName());
            if (entry == null) {
                attribute.prefix = AttributeDefinition.defaultNameOf(3);
            } else {
                attribute.prefix = AttributeDefinition.defaultNameOf(((AttributeDefinition)entry.getValue()).getDefaultCode());
            }
        }
    }

    /**
     * An existing match is updated in place. Otherwise a new attribute is appended, and a name
     * that is neither a String nor a QualifiedName is dropped without effect.
     */
    public void setAttributeValue(Object name, int index, boolean ignoreCase, String value) {
        AttributeNode  attribute = findAttribute(name, index, ignoreCase);
        if (attribute != null) {
            attribute.setValue(value);
        } else {
            if ((name instanceof String)) {
                addAttribute(new AttributeNode(new QName((String)name), value));
            } else if ((name instanceof QualifiedName)) {
                addAttribute(new AttributeNode((QualifiedName)name, value));
            }
        }
    }

    /**
     * Looks first for an explicit attribute, then for a dtd definition keyed by the exact name
     * string, then, only when ignoreCase is set, for a case-insensitive scan of the dtd's
     * attribute array. It returns null when none of these matches.
     */
    public String getAttributeValue(Object name, int index, boolean ignoreCase) {
        AttributeNode  attribute = findAttribute(name, index, ignoreCase);
        if (attribute != null) {
            return attribute.value;
        }
        if (this.dtd != null) {
            AttributeDefinition  definition = (AttributeDefinition)this.dtd.attributeMap.get(XmlUtils.toStringValue(name, true));
            if (definition != null) {
                return definition.defaultValue;
            }
            if (ignoreCase) {
                for (int  i = 0; i < this.dtd.attributeArray.length; i++) {
                    if (XmlUtils.equalsName(this.dtd.attributeArray[i].getQName(), XmlUtils.toStringValue(name, true), ignoreCase)) {
                        return this.dtd.attributeArray[i].defaultValue;
                    }
                }
            }
        }
        return null;
    }

    // Searches backwards from the index hint first, then forwards past it
    private AttributeNode findAttribute(Object name, int index, boolean ignoreCase) {
        Object current = getAttributes();
        if (current != null) {
            if ((current instanceof AbstractValueList)) {
                AbstractValueList  list = (AbstractValueList)current;
                if (index >= list.size()) {
                    index = list.size() - 1;
                }
                int  i;
                for (i = index; i >= 0; i--) {
                    if (XmlUtils.matchesName((AttributeNode)list.get(i), name, ignoreCase)) {
                        return (AttributeNode)list.get(i);
                    }
                }
                for (i = index + 1; i < list.size(); i++) {
                    if (XmlUtils.matchesName((AttributeNode)list.get(i), name, ignoreCase)) {
                        return (AttributeNode)list.get(i);
                    }
                }
            } else if (XmlUtils.matchesName((AttributeNode)current, name, ignoreCase)) {
                return (AttributeNode)current;
            }
        }
        return null;
    }

    /**
     * Any QualifiedName with the same local name and namespace equals an element that has no
     * attributes and no children, even when it is not an Element.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof QualifiedName)) {
            return false;
        }
        QualifiedName  otherName = (QualifiedName)other;
        if (!ValueConverter.valuesEqual(getLocalName(), otherName.getLocalName(), false)) {
            return false;
        }
        if (!ValueConverter.valuesEqual(getNamespaceUri(), otherName.getNamespaceUri(), false)) {
            return false;
        }
        Object ownAttributes = getAttributes();
        if ((ownAttributes == null) && (getChild(0) == null)) {
            return true;
        }
        if (!(other instanceof Element)) {
            return false;
        }
        Element  otherElement = (Element)other;
        if (!ValueConverter.valuesEqual(ownAttributes, otherElement.getAttributes(), false)) {
            return false;
        }
        // The loop stops at the first index where this element's child is null, and only after
        // that index has also compared equal against the other element.
        for (int  i = 0;; i++) {
            Object child = getChild(i);
            if (!ValueConverter.valuesEqual(child, otherElement.getChild(i), false)) {
                return false;
            }
            if (child == null) {
                break;
            }
        }
        return true;
    }

    /**
     * Applies the same emptiness test that equals uses for its name-only shortcut.
     */
    public boolean isEmpty() {
        return (getAttributes() == null) && (getChild(0) == null);
    }

    public void clearContent() {
        this.content = null;
    }

    /**
     * The dtd is kept, so later getAttributeValue calls still return its defaults.
     */
    public void clear() {
        this.attributes = null;
        this.content = null;
    }

    /**
     * Uses index hint 0 and a case-sensitive match, updating an existing attribute or appending a
     * new one.
     */
    public void setAttribute(String name, String value) {
        putAttribute(name, value, 0, false);
    }

    public String toString() {
        FileSource  output = new FileSource();
        try {
            writeXml(null, output, null);
        } catch (SQLException e) {
            throw new Error(e.getMessage());
        }
        return output.toString();
    }

    /**
     * An element "a" with children x and y writes "<a", then its attributes, then ">", x, y,
     * "</a>"; an element with no first child closes itself with "/>".
     */
    public void writeXml(XmlContext context, FileSource output, String indent) throws SQLException {
        output.writeChar('<');
        output.writeString(getQualifiedName());
        Object child;
        if(getAttributes() != null)XmlUtils.serializeObject(context, output, getAttributes(), indent);
        if ((child = getChild(0)) == null) {
            output.writeString("/>");
        } else {
            output.writeChar('>');
            int i = 0;
            do{
                XmlUtils.serializeObject(context, output, child, indent);
                i++;
            }while((child = getChild(i)) !=null);
						
            output.writeString("</");
            output.writeString(getQualifiedName());
            output.writeChar('>');
        }
        XmlUtils.serializeContent(context, output, indent);
    }

    private synchronized void serializeFields(ObjectOutputStream stream) throws IOException {
        stream.writeObject(getAttributes());
        stream.writeObject(getValue());
        stream.writeObject(this.dtd);
    }

    /**
     * Rebuilds the content with the same normalisation as the byte-array constructor, so a list, a
     * single object or a MultiValue all end up as a MultiValue or null.
     */
    private synchronized void deserializeFields(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        this.attributes = stream.readObject();
        Object value = stream.readObject();
        if ((value == null) || ((value instanceof MultiValue))) {
            this.content = ((MultiValue)value);
        } else if (( value instanceof AbstractValueList)) {
            AbstractValueList  values = (AbstractValueList )value;
            if (values.size() > 0) {
                this.content = new MultiValue(values.get(0));
                for (int  i = 1; i < values.size(); i++) {
                    this.content.add(values.get(i));
                }
            }
        } else {
            this.content = new MultiValue(value);
        }
        this.dtd = ((AttributeElement)stream.readObject());
    }

    /**
     * Content whose value is a AbstractValueList is indexed as a list. Any other value is the only
     * child, at index 0. Out of range gives null.
     */
    public Object getChild(int index) {
        Object value = getValue();
        if ((value instanceof AbstractValueList)) {
            AbstractValueList  list = (AbstractValueList)value;
            if (list.size() > index) {
                return list.get(index);
            }
        } else if (index == 0) {
            return value;
        }
        return null;
    }

    /**
     * A null value clears the content, so getChild(0) then returns null.
     */
    public void setValue(Object value) {
        this.content = (value == null ? null : new MultiValue(value));
    }

    /**
     * If the argument is the whole current value (compared by identity), the content is dropped.
     * Otherwise it is removed from the MultiValue, and the content is dropped when nothing
     * remains.
     */
    public void removeValue(Object value) {
        if (getValue() == value) {
            this.content = null;
        } else if (this.content != null) {
            this.content.remove(value);
            if (getValue() == null) {
                this.content = null;
            }
        }
    }

    /**
     * A null value is ignored. An element with no first child starts a fresh MultiValue, and any
     * other element adds to the existing one.
     */
    public void appendValue(Object value) {
        if (value != null) {
            if (getChild(0) == null) {
                this.content = new MultiValue(value);
            } else {
                this.content.add(value);
            }
        }
    }

    /**
     * Only an empty element given index 0 gets new content; every other call inserts at the index
     * in the existing MultiValue.
     */
    public void setValueAt(int index, Object value) {
        if ((getChild(0) == null) && (index == 0)) {
            this.content = new MultiValue(value);
        } else {
            this.content.insert(index, value);
        }
    }

    /**
     * Returns the count that MultiValue reports after the append.
     */
    public int addChild(Element child) {
        appendValue(child);
        return this.content.count();
    }

    /**
     * Calls insertAfter on the content with target and value, and does nothing when the element
     * has no children.
     */
    public void replaceChild(Object target, Object value) {
        if (getChild(0) != null) {
            this.content.insertAfter(target, value);
        }
    }

    /**
     * On an empty element, the child becomes the sole content and reference is ignored; otherwise
     * the child is inserted before reference.
     */
    public void replaceElement(Element child, Element reference) {
        if (getChild(0) == null) {
            this.content = new MultiValue(child);
        } else {
            this.content.insertBefore(child, reference);
        }
    }

    /**
     * Uses the same clamped backward-then-forward search as findAttribute and assigns the value
     * field directly on a match. With no match, it appends a new attribute, and a single existing
     * node is promoted to a two-slot ObjectArrayList.
     */
    public void putAttribute(Object name, String value, int index, boolean ignoreCase) {
        Object  target;
        Object  attribute;
        if (this.attributes != null) {
            if ((this.attributes instanceof AbstractValueList)) {
                target = (AbstractValueList)this.attributes;
                if (index >= ((AbstractValueList)target).size()) {
                    index = ((AbstractValueList)target).size() - 1;
                }
                int  i;
                for (i = index; i >= 0; i--) {
                    attribute = (AttributeNode)((AbstractValueList)target).get(i);
                    if (XmlUtils.matchesName((AttributeNode)attribute, name, ignoreCase)) {
                        ((AttributeNode)attribute).value = value;
                        return;
                    }
                }
                for (i = index + 1; i < ((AbstractValueList)target).size(); i++) {
                    attribute = (AttributeNode)((AbstractValueList)target).get(i);
                    if (XmlUtils.matchesName((AttributeNode)attribute, name, ignoreCase)) {
                        ((AttributeNode)attribute).value = value;
                        return;
                    }
                }
            } else if (XmlUtils.matchesName((AttributeNode)this.attributes, name, ignoreCase)) {
                ((AttributeNode)this.attributes).value = value;
                return;
            }
        }
        // A non-QualifiedName argument is converted to a string and wrapped in a QName.
        if ((name instanceof QualifiedName)) {
            target = (QualifiedName)name;
        } else {
            target = new QName(XmlUtils.toStringValue(name, true));
        }
        attribute = new AttributeNode((QualifiedName)target, value);
        if (this.attributes == null) {
            this.attributes = attribute;
        } else if ((this.attributes instanceof AbstractValueList)) {
            ((AbstractValueList)this.attributes).add(attribute);
        } else {
            AbstractValueList  list = new ObjectArrayList(2);
            list.add(this.attributes);
            list.add(attribute);
            this.attributes = list;
        }
    }

    /**
     * Sets the prefix on the first match in index-hint order, and does nothing when no attribute
     * matches.
     */
    public void renameAttribute(Object name, String prefix, int index, boolean ignoreCase) {
        if (this.attributes != null) {
            Object  attribute;
            int  start;
            if ((this.attributes instanceof AbstractValueList)) {
                AbstractValueList  list = (AbstractValueList)this.attributes;
                start = index;
                if (start >= list.size()) {
                    start = list.size() - 1;
                }
                int  i;
                for (i = start; i >= 0; i--) {
                    attribute = (AttributeNode)list.get(i);
                    if (XmlUtils.matchesName((AttributeNode)attribute, name, ignoreCase)) {
                        ((AttributeNode)attribute).setPrefix(prefix);
                        return;
                    }
                }
                for (i = start + 1; i < list.size(); i++) {
                    attribute = (AttributeNode)list.get(i);
                    if (XmlUtils.matchesName((AttributeNode)attribute, name, ignoreCase)) {
                        ((AttributeNode)attribute).setPrefix(prefix);
                        return;
                    }
                }
            } else if (XmlUtils.matchesName((AttributeNode)this.attributes, name, ignoreCase)) {
                ((AttributeNode)this.attributes).setPrefix(prefix);
            }
        }
    }

    /**
     * Returns the removed node, or null when none matches. Only a one-entry list is replaced by
     * null; removing one of two entries leaves a list of size one, which still fits the attribute
     * shape.
     */
    public Object removeAttribute(Object name, int index, boolean ignoreCase) {
        if (this.attributes != null) {
            Object  attribute;
            int  start;
            if ((this.attributes instanceof AbstractValueList)) {
                AbstractValueList  list = (AbstractValueList)this.attributes;
                start = index;
                if (start >= list.size()) {
                    start = list.size() - 1;
                }
                int  i;
                for (i = start; i >= 0; i--) {
                    attribute = (AttributeNode)list.get(i);
                    if (XmlUtils.matchesName((AttributeNode)attribute, name, ignoreCase)) {
                        if (list.size() == 1) {
                            this.attributes = null;
                        } else {
                            list.remove(i);
                        }
                        return attribute;
                    }
                }
                for (i = start + 1; i < list.size(); i++) {
                    attribute = (AttributeNode)list.get(i);
                    if (XmlUtils.matchesName((AttributeNode)attribute, name, ignoreCase)) {
                        if (list.size() == 1) {
                            this.attributes = null;
                        } else {
                            list.remove(i);
                        }
                        return attribute;
                    }
                }
            } else if (XmlUtils.matchesName((AttributeNode)this.attributes, name, ignoreCase)) {
                Object  removed = this.attributes;
                this.attributes = null;
                return removed;
            }
        }
        return null;
    }

    /**
     * Each entry becomes a new AttributeNode, null entries in the source list are skipped, and a
     * source with no attributes clears this element's attributes.
     */
    public void copyAttributes(Element source) {
        if (source.attributes != null) {
            if ((source.attributes instanceof AbstractValueList)) {
                AbstractValueList  list = (AbstractValueList)source.attributes;
                AbstractValueList  copy = new ObjectArrayList(list.size());
                for (int  i = 0; i < list.size(); i++) {
                    AttributeNode  attribute = (AttributeNode)list.get(i);
                    if (attribute != null) {
                        copy.add(new AttributeNode(attribute));
                    }
                }
                this.attributes = copy;
            } else {
                this.attributes = new AttributeNode((AttributeNode)source.attributes);
            }
        } else {
            this.attributes = null;
        }
    }

    /**
     * Child elements are copied recursively through the copy constructor. Other items are shared
     * with the source. A copied list is stored as a single ObjectArrayList value, which getChild then
     * indexes.
     */
    public void copyContent(Element source) {
        Object  value = source.getValue();
        if ((value instanceof AbstractValueList)) {
            AbstractValueList  list = (AbstractValueList)value;
            ObjectArrayList  copy = new ObjectArrayList(list.size());
            for (int  i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                if ((item instanceof Element)) {
                    item = new Element((Element)item);
                }
                copy.add(item);
            }
            value = copy;
        } else if ((value instanceof Element)) {
            value = new Element((Element)value);
        }
        // setValue wraps the result in a new MultiValue, and a null source value clears the
        // content.
        setValue(value);
    }

    /**
     * path[depth] names this element, which has already been matched. For path ["a","b","c"] at
     * depth 0, the method descends into the first child named "b", then from it into the first
     * child named "c", and returns that element at depth 2. Only the first matching child at each
     * level is followed, with no backtracking.
     */
    public Element findElementPath(Object[] path, boolean ignoreCase, int depth) {
        if (path.length - 1 == depth) {
            return this;
        }
        for (int  i = 0;; i++) {
            Object  child = getChild(i);
            if (child == null) {
                break;
            }
            if ((child instanceof Element)) {
                Element  element = (Element)child;
                if (XmlUtils.matchesElementName(element, path[(depth + 1)], ignoreCase)) {
                    return element.findElementPath(path, ignoreCase, depth + 1);
                }
            }
        }
        return null;
    }

    /**
     * Returns the first direct child Element whose qualified name matches, skipping non-element
     * children.
     */
    public Element findChild(String name, boolean ignoreCase) {
        for (int  i = 0;; i++) {
            Object  child = getChild(i);
            if (child == null) {
                break;
            }
            if ((child instanceof Element)) {
                Element  element = (Element)child;
                if (XmlUtils.equalsName(element.getQualifiedName(), name, ignoreCase)) {
                    return element;
                }
            }
        }
        return null;
    }

    // Stops searching once a child named stopName is reached
    public Element findChildUntil(String name, String stopName, boolean ignoreCase) {
        for (int  i = 0;; i++) {
            Object  child = getChild(i);
            if (child == null) {
                break;
            }
            if ((child instanceof Element)) {
                Element  element = (Element)child;
                // The target name is tested before the stop name, so a child whose name matches
                // both is returned.
                if (XmlUtils.equalsName(element.getQualifiedName(), name, ignoreCase)) {
                    return element;
                }
                if (XmlUtils.equalsName(element.getQualifiedName(), stopName, ignoreCase)) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new list of matching direct children in child order, which is empty when none
     * match.
     */
    public ObjectArrayList getChildrenByName(String name, boolean ignoreCase) {
        ObjectArrayList  result = new ObjectArrayList();
        for (int  i = 0;; i++) {
            Object  child = getChild(i);
            if (child == null) {
                break;
            }
            if ((child instanceof Element)) {
                Element  element = (Element)child;
                if (XmlUtils.equalsName(element.getQualifiedName(), name, ignoreCase)) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /**
     * The visitor receives mode and argument unchanged for each matching direct child, in order,
     * and an SQLException it throws ends the walk.
     */
    public void visitChildren(int mode, ElementVisitor visitor, Object argument, String name, boolean ignoreCase) throws SQLException {
        for (int  i = 0;; i++) {
            Object  child = getChild(i);
            if (child == null) {
                break;
            }
            if ((child instanceof Element)) {
                Element  element = (Element)child;
                if (XmlUtils.equalsName(element.getQualifiedName(), name, ignoreCase)) {
                    visitor.visit(mode, element, argument);
                }
            }
        }
    }
}
