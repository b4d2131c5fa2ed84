/*
 * Gathers integer node-type codes and two string constants for subclasses and other classes in the
 * package. The codes run consecutively from 0x1f41 to 0x1f5b and are followed by 0x1fa5, 0x1faf
 * and 0x1fb0, so every code is distinct and can be compared with ==. As compile-time constants
 * they are copied into each class that uses them, so changing a value means recompiling those
 * classes.
 */
package com.dorlafen.xml;

public class NodeTypes {

	protected static final int TYPE_ELEMENT = 0x1f41;

	protected static final int TYPE_ATTRIBUTE = 0x1f42;

	protected static final int TYPE_TEXT = 0x1f43;

	protected static final int TYPE_CDATA = 0x1f44;

	protected static final int TYPE_PI = 0x1f45;

	protected static final int TYPE_COMMENT = 0x1f46;

	protected static final int TYPE_DOCUMENT = 0x1f47;

	protected static final int TYPE_DOCTYPE = 0x1f48;

	protected static final int TYPE_FRAGMENT = 0x1f49;

	protected static final int TYPE_NOTATION = 0x1f4a;

	protected static final int TYPE_NAMESPACE = 0x1f4b;

	protected static final int TYPE_ENTITY = 0x1f4c;

	protected static final int TYPE_ENTITY_REF = 0x1f4d;

	protected static final int TYPE_PARAM = 0x1f4e;

	protected static final int TYPE_RESULT = 0x1f4f;

	protected static final int TYPE_CHAR = 0x1f50;

	protected static final int TYPE_EXTRA = 0x1f51;

	protected static final int TYPE_PROCESSING = 0x1f52;

	protected static final int TYPE_8019 = 0x1f53;

	protected static final int TYPE_8020 = 0x1f54;

	protected static final int TYPE_OTHER = 0x1f55;

	protected static final int TYPE_8022 = 0x1f56;

	protected static final int TYPE_8023 = 0x1f57;

	protected static final int TYPE_8024 = 0x1f58;

	protected static final int TYPE_8025 = 0x1f59;

	protected static final int TYPE_8026 = 0x1f5a;

	protected static final int TYPE_8027 = 0x1f5b;

	protected static final int TYPE_8101 = 0x1fa5;

	protected static final int TYPE_8111 = 0x1faf;

	protected static final int TYPE_8112 = 0x1fb0;

	protected static final String WILDCARD = "*";

	protected static final String DEFAULT_TEXT = "0";
}
