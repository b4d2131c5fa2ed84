package com.dorlafen.sql;

import com.dorlafen.global.ByteArrayBuffer;
import com.dorlafen.global.ByteCursor;
import com.dorlafen.global.SerializerRegistry;
import com.dorlafen.global.SqlRowStore;
import com.dorlafen.global.ValueHandler;
import com.dorlafen.global.ValueSerializer;
import com.dorlafen.json.EntryList;
import com.dorlafen.json.JsonArray;
import com.dorlafen.json.JsonObject2;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.StringKeyEntry;

import java.sql.SQLException;

/**
 * Binary form of the JSON nodes (DbfTable's JSON fields, XmlNode's JSON kinds): the node's type
 * code as tag (31 EntryList, 32 JsonObject2, 33 ListNode, 34 JsonArray, 35 StringKeyEntry), then
 * what the node's loadRow writes. Reading steps past the tag and lets a new node read the rest;
 * any other tag is left for the other handlers (NO_VALUE). Bound in the SerializerRegistry, so
 * streams read with another handler still find the JSON nodes.
 */
public class JsonCodec implements ValueHandler {

	private static final JsonCodec	INSTANCE	= new JsonCodec();

	static {
		SerializerRegistry.bindSerializer(4, INSTANCE);
	}

	private JsonCodec() {
	}

	public static JsonCodec getInstance() {
		return INSTANCE;
	}

	public boolean writeCustom(ByteArrayBuffer buffer, Object[] nodes, Object value) throws SQLException {
		if (value == null) {
			ValueSerializer.writeValue(buffer, null);
			return true;
		}
		if (!(value instanceof SqlRowStore))
			return false;
		SqlRowStore node = (SqlRowStore) value;
		byte tag = node.getTypeCode();
		if (tag < 31 || tag > 35)
			return false;
		buffer.putByte(tag);
		node.loadRow(buffer, this);
		return true;
	}

	public Object readCustom(byte[] source, ByteCursor cursor) throws SQLException {
		SqlRowStore node;
		switch (source[cursor.position()]) {
		case 31:
			node = new EntryList();
			break;
		case 32:
			node = new JsonObject2();
			break;
		case 33:
			node = new ListNode();
			break;
		case 34:
			node = new JsonArray((Object) null);
			break;
		case 35:
			node = new StringKeyEntry(null, null);
			break;
		default:
			return ByteArrayBuffer.NO_VALUE;
		}
		cursor.next();
		return node.loadRowFromBytes(source, cursor, this);
	}
}
