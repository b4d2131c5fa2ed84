/*
 * Static helpers that compare, search and index node values. deepEquals checks names, text and
 * type codes before it recurses into getValue. Kinds 31 and 32 can match each other when one holds
 * a list of named nodes and the other a map with the same entries. The find methods look up a
 * named child in a list, a map, a DocumentRoot or a single named node. namesMatch treats "*" as a
 * wildcard and "__self__" as the empty name. Sentinels.MISSING tells an absent element apart from
 * a stored null in getAtIndexOrNull, hasValue and findMatch.
 */
package com.dorlafen.json;

import com.dorlafen.global.ObjectMap;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.AbstractValueList;
import com.dorlafen.global.ElementNode;
import com.dorlafen.global.ValueConverter;

public class ValueUtils {
	public static final String SELF_NAME = "__self__";
	public static final String TEXT_NAME = "text";
	public static final String X_NAME = "x";
	public static final String Y_NAME = "y";
	public static final String WIDTH_NAME = "width";
	public static final String HEIGHT_NAME = "height";
	public static final String TOTAL_WIDTH_NAME = "totalWidth";
	/**
	 * True for a null node as well as for a node whose value is null.
	 */
	public static boolean isNullValue(AbstractNode obj) {
		return null!=obj ? obj.getValue()==null : true;
	}
	/**
	 * Checks run in order: identity, names for Keyed, text for TextProvider, then node type codes.
	 * A plain value on the left against a node on the right is swapped so the node is always
	 * handled on the left.
	 */
	public static boolean deepEquals(Object left, Object right, boolean ignoreCase) {
		if (left == right) {
			return true;
		}
		// If the names match, the checks go on; only a mismatch ends them here.
		if (left instanceof com.dorlafen.global.Keyed) {
			if (!(right instanceof com.dorlafen.global.Keyed)
					|| !nodeNamesMatch((com.dorlafen.global.Keyed) left, (com.dorlafen.global.Keyed) right, ignoreCase)) {
				return false;
			}
		}
		if (left instanceof com.dorlafen.global.TextProvider) {
			if (!(right instanceof com.dorlafen.global.TextProvider)
					|| !ValueConverter.valueEquals(((com.dorlafen.global.TextProvider) left).getText(),
					((com.dorlafen.global.TextProvider) right).getText(),ignoreCase)) {
				return false;
			}
		}
		if (left instanceof com.dorlafen.global.ElementNode) {
			ElementNode leftNode = (ElementNode) left;
			byte leftType = leftNode.getTypeCode();
			if (right instanceof com.dorlafen.global.ElementNode) {
				ElementNode rightNode = (ElementNode) right;
				byte rightType = rightNode.getTypeCode();
		    	// Codes -93 and 35 count as the same kind, as do -92 and 34.
		    	// rightType is rewritten to leftType so the equality check below passes.
		    	switch(leftType){
					case -93:
					case 35:
						switch(rightType){
							case -93:
							case 35:
								rightType = leftType;
							default:
								break;
						};
						break;
					case -92:
					case 34:
						switch(rightType){
							case -92:
							case 34:
								rightType = leftType;
							default:
								break;
						};
						break;
					default:
						break;
				}
				// After the kinds are unified, -94 defers to the node's own matches. The listed
				// codes compare the two values recursively; any other equal code falls through to
				// false.
				if (leftType == rightType){
					switch (leftType) {
						case -94:
							return leftNode.matches(right,ignoreCase);
						case -93:
						case -92:
						case 31:
						case 32:
						case 33:
						case 34:
						case 35: {
							return ValueUtils.deepEquals(leftNode.getValue(), rightNode.getValue(), ignoreCase);
						}
						default:
							break;
					}
				} else {
			    	// Reached only when the codes differ, so this branch pairs 31 with 32; the
			    	// casts assume one side holds a list and the other a map.
			    	switch(leftType){
			    		case 31:
			    		case 32:
			    			switch(rightType){
						    	case 31:
						    	case 32:
						    		Object leftValue = leftNode.getValue();
						    		Object rightValue = rightNode.getValue();
						    		AbstractValueList list;
						    		ObjectMap map;
						    		if(leftValue instanceof AbstractValueList){
						    			list = (AbstractValueList)leftValue;
						    			map = (ObjectMap)rightValue;
						    		} else {
						    			list = (AbstractValueList)rightValue;
						    			map = (ObjectMap)leftValue;
						    		}
						    		// The list must be at least as long as the map, and each item
						    		// must be a named node whose value equals the map's entry
						    		// under that name. For example, [a:1, b:2] against {a:1, b:2}
						    		// gives true, and [a:1] against {a:1, b:2} gives false.
						    		if (list.size() >= map.size()){
										for (int i = 0; i < list.size(); i++) {
							    			Object item = list.elementAt(i);
							    			if(!(item instanceof com.dorlafen.global.Keyed))
							    				return false;
							    			Object mapValue = map.getValue(((com.dorlafen.global.Keyed)item).getName());
							    			if(!(item instanceof com.dorlafen.global.ElementNode)
							    					||!ValueConverter.valueEquals(mapValue,((com.dorlafen.global.ElementNode)item).getValue(), ignoreCase)){
							    				return false;
							    			}
						    			}
						    			return true;
						    		}
						    		return false; 
			    			};
			    			break;
			    		default:break;
			    	};
				}
				return false;
			} else {
				// The right side is a plain value: kinds -92 and 34 compare the node's value with
				// it directly, and -94 defers to matches.
				switch(leftType){
					case -94:
						return leftNode.matches(right,ignoreCase);
					case -92:
					case 34:
						return ValueConverter.valueEquals(leftNode.getValue(), right, ignoreCase);
					default:break;
				};
				return false;
			}
		}
		// A plain value on the left and a node on the right: swapping the arguments lets the node
		// branch above handle them.
		if (right instanceof com.dorlafen.global.ElementNode) {
			return ValueUtils.deepEquals(right, left, ignoreCase);
		}
		return ValueConverter.valueEquals(left, right, ignoreCase);
	}
	/**
	 * With no valueKey, a DocumentRoot element of a list can never match; only named items can.
	 */
	public static Object findValue(Object rootObj,String name,boolean ignoreCase){
		return findElement(rootObj, name,null,ignoreCase);
	}
	/**
	 * In a list the matching item itself is returned, while a map, a DocumentRoot or a named node
	 * give the matched value instead. A ListNode is searched through its list. A DocumentRoot list
	 * element matches when its valueKey field holds a string equal to name.
	 */
	public static Object findElement(Object rootObj, String name, String valueKey, boolean ignoreCase) {
		if (rootObj instanceof com.dorlafen.global.AbstractValueList) {
			com.dorlafen.global.AbstractValueList col = (com.dorlafen.global.AbstractValueList) rootObj;
			for (int i = 0, len = col.size(); i < len; i++) {
				Object item = col.elementAt(i);
				if (item instanceof com.dorlafen.global.Keyed) {
					if (nodeNameMatches((com.dorlafen.global.Keyed) item, name, ignoreCase)) {
						return item;
					}
				} else if (item instanceof DocumentRoot && null!=valueKey) {
					Object v = ((DocumentRoot) item).getRaw(valueKey, ignoreCase);
					if (v instanceof String && ValueConverter.valueEquals((String) v, name, ignoreCase)) {
						return item;
					}
				}
			}
			return null;
		} else if (rootObj instanceof com.dorlafen.global.ObjectMap) {
			com.dorlafen.global.ObjectMap col = (com.dorlafen.global.ObjectMap) rootObj;
			Object item = col.lookup(name, ignoreCase);
			if(item instanceof com.dorlafen.global.ElementNode)
				return ((com.dorlafen.global.ElementNode)item).getValue();
			else
				return null;
		} else if (rootObj instanceof DocumentRoot) {
			return ((DocumentRoot) rootObj).getRaw(name, ignoreCase);
		} else if (rootObj instanceof com.dorlafen.json.ListNode) {
			return ValueUtils.findElement(((com.dorlafen.json.ListNode) rootObj).getValue(), name,valueKey, ignoreCase);
		} else if (rootObj instanceof com.dorlafen.global.Keyed && rootObj instanceof com.dorlafen.global.ElementNode) {
			if(nodeNameMatches((com.dorlafen.global.Keyed) rootObj, name, ignoreCase)){
				return ((com.dorlafen.global.ElementNode) rootObj).getValue();
			}
			return null;
		} else {
			return null;
		}
	}
	/**
	 * Only a Number result counts, so a string such as "5" still yields defValue.
	 */
	public static int findIntValue(Object rootObj, String name, boolean ignoreCase,int defValue) {
		Object v = findAttribute(rootObj, name, ignoreCase);
		if(v instanceof Number){
			return ((Number)v).intValue();
		}
		return defValue;
	}
	/**
	 * Returns the first named ElementNode in a list whose name matches, usually as its value.
	 * Named items that are not ElementNode are skipped, and the search goes on.
	 */
	public static Object findAttribute(Object rootObj, String name, boolean ignoreCase) {
		if (rootObj instanceof com.dorlafen.global.AbstractValueList) {
			com.dorlafen.global.AbstractValueList col = (com.dorlafen.global.AbstractValueList) rootObj;
			for (int i = 0, len = col.size(); i < len; i++) {
				Object item = col.elementAt(i);
				if (item instanceof com.dorlafen.global.Keyed) {
					if (nodeNameMatches((com.dorlafen.global.Keyed) item, name, ignoreCase)&&item instanceof ElementNode) {
						// A named array read from a file holds its members as a plain list: the node
						// itself is the list then (as the node a new table puts there is), e.g. the
						// __columns__ and __rows__ of a JSON table; an empty array ([], kind 33) holds
						// no list at all and is that list too.
						if ((((ElementNode)item).getValue() instanceof com.dorlafen.global.AbstractValueList
								|| ((ElementNode)item).getValue() == null && ((ElementNode)item).getTypeCode() == 33)
								&& item instanceof com.dorlafen.global.ObjectList) {
							return item;
						}
						return ((ElementNode)item).getValue();
					}
				}
			}
			return null;
		} else if (rootObj instanceof com.dorlafen.global.Keyed && rootObj instanceof com.dorlafen.global.ElementNode) {
			if(nodeNameMatches((com.dorlafen.global.Keyed) rootObj, name, ignoreCase)){
				return ((com.dorlafen.global.ElementNode) rootObj).getValue();
			}
			return null;
		} else {
			return null;
		}
	}
	/**
	 * Uses the same search as findAttribute but always returns the node itself rather than its
	 * value.
	 */
	public static Object findAttributeNode(Object rootObj, String name, boolean ignoreCase) {
		if (rootObj instanceof com.dorlafen.global.AbstractValueList) {
			com.dorlafen.global.AbstractValueList col = (com.dorlafen.global.AbstractValueList) rootObj;
			for (int i = 0, len = col.size(); i < len; i++) {
				Object item = col.elementAt(i);
				if (item instanceof com.dorlafen.global.Keyed) {
					if (nodeNameMatches((com.dorlafen.global.Keyed) item, name, ignoreCase)&&item instanceof ElementNode) {
						return item;
					}
				}
			}
			return null;
		} else if (rootObj instanceof com.dorlafen.global.Keyed && rootObj instanceof com.dorlafen.global.ElementNode) {
			if(nodeNameMatches((com.dorlafen.global.Keyed) rootObj, name, ignoreCase)){
				return rootObj;
			}
			return null;
		} else {
			return null;
		}
	}
	/**
	 * A map or any other non-null single object counts as 1, and null counts as 0.
	 */
	public static int sizeOf(Object rootObj) {
		if (rootObj instanceof com.dorlafen.global.AbstractValueList) {
			com.dorlafen.global.AbstractValueList col = (com.dorlafen.global.AbstractValueList) rootObj;
			return col.size();
		} else if(rootObj instanceof Object[]){
			return ((Object[])rootObj).length;
		} else {
			return rootObj==null?0:1;
		}
	}
	/**
	 * An ObjectList answers with its own getLong; other values use getAtIndexOrNull.
	 */
	public static Object getAtIndex(Object rootObj, long index) {
        if(rootObj instanceof ObjectList){
            return ((ObjectList)rootObj).getLong(index);
        }
		return ValueUtils.getAtIndexOrNull(rootObj, index);
	}
	/**
	 * Returns Sentinels.MISSING, not null, when no element exists at index. A stored null element
	 * still returns null. A negative index is always missing. A single value answers only index 0,
	 * and a map is never indexed.
	 */
	public static Object getAtIndexOrNull(Object rootObj, long index) {
		Object found = com.dorlafen.global.Sentinels.MISSING;
		if (index >= 0) {
			if (rootObj instanceof com.dorlafen.global.AbstractValueList) {
				com.dorlafen.global.AbstractValueList col = (com.dorlafen.global.AbstractValueList) rootObj;
				// A list's getLong result is returned as it is, so an out-of-range index yields
				// whatever that method gives.
				return col.getLong(index);
			} else if (rootObj instanceof Object[]) {
				Object[] arr = (Object[]) rootObj;
				// An index past the end of an array falls through to MISSING.
				if (arr.length > index) {
					return arr[(int)index];
				}
			} else if(index==0L&&!(rootObj instanceof com.dorlafen.global.ObjectMap)&&null!=rootObj){
				return rootObj;
			}
		}
		return found;
	}
	/**
	 * Codes -95 to -92 report SQLXML, 31 to 33 report the fixed codes below, and every other code
	 * reports JAVA_OBJECT.
	 */
	public static int codeOf(final byte type){
        switch(type){
            case -95:
            case -94:
            case -93:
            case -92:
                return java.sql.Types.SQLXML;
            case 31:
            	return 1132;
            case 32:
            	return 1133;
            case 33:
            	return 1134;
            case 34:
            case 35:
            	return java.sql.Types.JAVA_OBJECT;
            default:
            	return java.sql.Types.JAVA_OBJECT;
        }
    }
	/** For a named node: whether it has the name (XPathSupport's name for nodeNameMatches). */
	public static boolean findValue(com.dorlafen.global.Keyed node, String name, boolean ignoreCase) {
		return nodeNameMatches(node, name, ignoreCase);
	}
	public static boolean nodeNameMatches(com.dorlafen.global.Keyed node, String name, boolean ignoreCase) {
		return namesMatch(node.getName(), name, ignoreCase);
	}
	public static boolean nodeNamesMatch(com.dorlafen.global.Keyed node1, com.dorlafen.global.Keyed node2, boolean ignoreCase) {
		return namesMatch(node1.getName(), node2.getName(), ignoreCase);
	}
	public static boolean objectNameMatches(Object node, String key, boolean ignoreCase) {
		return namesMatch(node instanceof com.dorlafen.global.Keyed ? ((com.dorlafen.global.Keyed) node).getName() : "",
				key, ignoreCase);
	}

	/**
	 * The same reference, including two nulls, matches at once. Either name equal to "__self__" in
	 * any case becomes "", and "*" on either side matches anything. For example, ("__SELF__", "")
	 * compares "" with "" and gives true.
	 */
	public static boolean namesMatch(String name1, String name2, boolean ignoreCase) {
		if(name1==name2)
			return true;
		if (ValueUtils.SELF_NAME.equalsIgnoreCase(name1)) {
			name1 = "";
		}else if("*".equalsIgnoreCase(name1))
			return true;
		if (ValueUtils.SELF_NAME.equalsIgnoreCase(name2)) {
			name2 = "";
		}else if("*".equalsIgnoreCase(name2))
			return true;
		return ValueConverter.valueEquals(name1, name2, ignoreCase);
	}
	/**
	 * True even when the element at index 0 is a stored null; only MISSING counts as empty.
	 */
	public static boolean hasValue(ObjectList list) {
		return list.getLong(0)!=com.dorlafen.global.Sentinels.MISSING;
	}
	/**
	 * The walk stops at the first index that gives MISSING. Each ObjectList item is searched for
	 * key, and the found node's value is compared with value. returnItem chooses between returning
	 * the item and returning the node. Returns null when nothing matches.
	 */
	public static ObjectList findMatch(boolean returnItem,ObjectList list, String key, String value,
			boolean ignoreCase) {
		Object item;
		for (int i = 0; (item = list.getLong(i)) != com.dorlafen.global.Sentinels.MISSING; i++) {
			if(item instanceof ObjectList){
				ObjectList anItem = (com.dorlafen.global.ObjectList)item;
				Object findItem = ValueUtils.findValue(anItem, key,ignoreCase);
				if (null!=findItem) {
					SingleValueNode node = (SingleValueNode)findItem;
					if(ValueConverter.valueEquals(value, node.getValue(), ignoreCase))
						return  returnItem?anItem:(com.dorlafen.global.ObjectList)node;
				}
			}
		}
		return null;
	}
}
