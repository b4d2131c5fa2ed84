package com.dorlafen.json;

/**
 * A JSON object node (type codes 31/32): the keyed-entry API of DocumentRoot, stored by the
 * subclasses in a list (EntryList), a map (EntryMap) or an ObjectMap with ordered keys
 * (JsonObject2).
 */
public abstract class JsonObject extends DocumentRoot {
}
