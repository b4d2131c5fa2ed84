/*
 * Registers schema types by qualified name and gives each one a dense integer id. It also keeps
 * separate lists of known, simple and group names and a map of group members. addType is the only
 * method that assigns ids. idForName and nameForId translate between stored ids and the public
 * form, which is shifted left by six bits. The methods that add names are synchronized, while the
 * find and id methods read the maps without locking.
 */
package com.dorlafen.xml;

import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;

class SchemaSymbolTable {
    // types

    private ObjectMap typesByName;
    private ObjectMap namesById;
    private ObjectMap idsByName;
    private ObjectArrayList knownNames;
    private ObjectArrayList simpleNames;
    private ObjectArrayList groupNames;
    private ObjectMap groupMembersByName;
    public static final int KIND_ELEMENT = 0;
    public static final int KIND_ATTRIBUTE = 1;
    public static final int KIND_TYPE = 2;
    public static final int KIND_GROUP = 3;
    public static final int KIND_MODEL = 4;

    protected SchemaSymbolTable() {
        typesByName = new ObjectMap();
        namesById = new ObjectMap();
        idsByName = new ObjectMap();
        knownNames = new ObjectArrayList();
        groupMembersByName = new ObjectMap();
        simpleNames = new ObjectArrayList();
        groupNames = new ObjectArrayList();
    }

    synchronized void addKnownName(String typeName) {
        knownNames.add(typeName);
    }

    synchronized boolean isKnownName(String typeName) {
        return knownNames.contains(typeName);
    }

    /**
     * A name reserved with addSimpleName may be defined once more, and that reservation is
     * removed. Otherwise a second definition throws err:XQST0035, unless the name lies in the XSD
     * namespace, in which case it replaces the first. A redefined name keeps its id, and a new
     * name gets the current map size, so ids run 0, 1, 2 in order of first definition.
     */
    synchronized void addType(String qname, SchemaComponent schema) throws XmlException {
        if (!simpleNames.contains(qname)) {
            if ((typesByName.getValue(qname) != null) && (!qname.startsWith("{" + SchemaReader.XSD_NS + "}"))) {
                throw new XmlException(787202, "err:XQST0035", "Type " + qname + " defined more than once");
            }
        } else {
            simpleNames.removeIndex(simpleNames.indexOf(qname));
        }
        Integer id = (Integer) idsByName.getValue(qname);
        if (id == null) id = new Integer(typesByName.size());
        typesByName.put(qname, schema);
        namesById.put(id, qname);
        idsByName.put(qname, id);
    }

    SchemaComponent findType(String typeName) {
        return (SchemaComponent) typesByName.getValue(typeName);
    }

    SchemaComponent findTypeById(int id) {
        return (SchemaComponent) typesByName.getValue(nameForId(id));
    }

    // public ids are the stored ids shifted left by 6 bits
    String nameForId(int id) {
        // Public id 64 maps back to stored id 1. The low six bits are dropped, so 65 finds the
        // same name.
        return (String) namesById.getValue(new Integer(id >> 6));
    }

    Integer idForName(String typeName) {
        Integer id = (Integer) idsByName.getValue(typeName);
        if (id != null) {
            return Integer.valueOf(String.valueOf(id.intValue() << 6));
        }
        return null;
    }

    /**
     * The names are joined with single spaces in insertion order, as in "g1 g2".
     */
    synchronized String getGroupNames() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < groupNames.size(); i++) {
            if (i > 0) {
                sb.append(" ");
            }
            sb.append(groupNames.get(i));
        }
        return sb.toString();
    }

    synchronized void addGroupName(String typeName) {
        groupNames.add(typeName);
    }

    public static int getIdShift(int id, SchemaSymbolTable table) {
        return 4;
    }

    /**
     * putIfAbsent keeps the first list registered for a group, and later lists for the same name
     * are ignored.
     */
    synchronized void addGroupMembers(String groupName, ObjectArrayList contributors) {
        groupMembersByName.putIfAbsent(groupName, contributors);
    }

    ObjectArrayList findGroupMembers(String name) {
        Object contributors = groupMembersByName.getValue(name);
        if (contributors != null) {
            return (ObjectArrayList) contributors;
        }
        return null;
    }

    synchronized void addSimpleName(String typeName) {
        simpleNames.add(typeName);
    }
}
