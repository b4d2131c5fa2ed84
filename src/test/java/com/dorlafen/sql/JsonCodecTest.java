package com.dorlafen.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlafen.global.Keyed;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectMap;
import com.dorlafen.json.AbstractNode;
import com.dorlafen.json.JsonObject2;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.RecordFactory;

import java.sql.SQLException;

import org.junit.Test;

public class JsonCodecTest {

	@Test
	public void nestedJsonSurvivesTheBinaryForm() throws SQLException {
		ObjectArrayList items = new ObjectArrayList();
		items.add(Integer.valueOf(1));
		items.add("two");
		ObjectMap map = new ObjectMap();
		map.put("name", "x");
		map.put("items", new ListNode(items));
		JsonObject2 object = new JsonObject2(map);

		byte[] bytes = RecordFactory.serialize(object, JsonCodec.getInstance());
		assertEquals(32, bytes[0]);
		AbstractNode back = RecordFactory.deserialize(bytes, JsonCodec.getInstance());
		assertTrue(back instanceof JsonObject2);
		assertEquals("x", ((JsonObject2) back).getRaw("name", false));
		Object list = ((JsonObject2) back).getRaw("items", false);
		assertTrue(list instanceof ListNode);
		assertEquals("[1,\"two\"]", list.toString());
	}

	@Test
	public void removingAKeyedMemberTakesItOutOfTheObject() {
		ObjectMap map = new ObjectMap();
		map.put("name", "x");
		map.put("kept", "y");
		JsonObject2 object = new JsonObject2(map);
		assertEquals(0, object.removeValue((Keyed) () -> "name"));
		assertEquals(null, object.getRaw("name", false));
		assertEquals("y", object.getRaw("kept", false));
		assertEquals(1, object.size());
	}
}
