/*
 * Represents an XPath function call by numeric id: LAST_ID and POSITION_ID for last() and
 * position(), 224 for node(), 226 for text(), and 331. Other ids take their names from
 * XPathSupport.operatorName. The LocationStep constructor maps the step's joined text,
 * case-insensitively, to last, position or node, and throws an SQLException for any other name.
 * evaluate computes its result from the data alone and never evaluates the stored arguments; it
 * checks only whether they are null. explain prints the name followed by any arguments in
 * parentheses.
 */
package com.dorlafen.xpath;

import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;
import com.dorlafen.xml.BaseExpr;
import com.dorlafen.xml.XmlNode;

import java.sql.SQLException;

public class FunctionCall implements BaseExpr
{

	private int functionId;
	private BaseExpr[] arguments;

	public int getFunctionId()
	{
		return functionId;
	}

	public FunctionCall(int fid)
	{
		functionId = fid;
	}

	public FunctionCall(int fid, BaseExpr expr)
	{
		this(fid);
		// A null expression leaves arguments null, so explain prints empty parentheses and case
		// 331 unwraps the data.
		if (expr != null)
		{
			arguments = new BaseExpr[] { expr };
		}
	}

	public FunctionCall(LocationStep step, BaseExpr predicate)
			throws SQLException
	{
		String name = step.joinAll();
		if (name.equalsIgnoreCase("last"))
		{
			functionId = LAST_ID;
		}
		else if (name.equalsIgnoreCase("position"))
		{
			functionId = POSITION_ID;
		}
		else if (name.equalsIgnoreCase("node"))
		{
			// node()
			functionId = 224;
		}
		else
		{
			throw SQLState.SQLException("err:FTST0009Please contact us"
					+ " to support Fucntion " + step + ".",
					787202);
		}
		if (predicate != null)
		{
			arguments = new BaseExpr[] { predicate };
		}
	}

	public FunctionCall(int fid, BaseExpr arg0, BaseExpr arg1)
	{
		functionId = fid;
		arguments = new BaseExpr[] { arg0, arg1 };
	}

	public static final int LAST_ID = -2;
	public static final int POSITION_ID = -3;

	@Override
	public Object evaluate(Object data, ParseOptions options)
	{
		// A kind test on a sequence (type 33) is taken member by member: text() gives each
		// member's text, node() each member's children.
		if ((functionId == 226 || functionId == 224) && data instanceof ObjectList
				&& ((ObjectList) data).getTypeCode() == 33)
		{
			com.dorlafen.global.ObjectArrayList found = new com.dorlafen.global.ObjectArrayList();
			Object member;
			// Members are read by index until getItem returns the Sentinels.END marker, not
			// counted by size().
			for (int i = 0; (member = ((ObjectList) data).getItem(i)) != com.dorlafen.global.Sentinels.END; i++)
			{
				// For text() each member goes back through evaluate: a list member becomes a text
				// node, and any other member falls through case 226 into 224 and is returned
				// unchanged.
				Object value = functionId == 226 ? evaluate(member, options) : member;
				if (functionId == 224 && value instanceof ObjectList)
				{
					Object child;
					for (int j = 0; (child = ((ObjectList) value).getItem(j)) != com.dorlafen.global.Sentinels.END; j++)
						found.add(child);
				}
				else if (value != null)
				{
					found.add(value);
				}
			}
			// An empty result gives null, not an empty ListNode.
			return found.size() == 0 ? null : new com.dorlafen.json.ListNode(found);
		}
		switch (functionId)
		{
		case 226:
		{
			// text(): when the data is not a list, falls through to node()
			if (data instanceof ObjectList)
			{
				// The text node is built from the item peek returns; its value is then set from
				// the node's own string form.
				XmlNode textNode = new XmlNode("", ((ObjectList) data).peek());
				textNode.setKind((byte) 0);
				textNode.setValue(textNode.toString());
				return textNode;
			}
		}
		case 224:
		{
			return data;
		}
		case POSITION_ID:
		{
			// position() expects an int[] whose first element is the current position; any other
			// data breaks out of the switch and yields null.
			if (data instanceof int[])
			{
				int[] positions = (int[]) data;
				return new Integer(positions[0]);
			}
			break;
		}
		case LAST_ID:
		{
			if (data instanceof ObjectList)
			{
				ObjectList list = (ObjectList) data;
				return new Integer(list.size());
			}
			// Data that is not a list counts as a sequence of one.
			return new Integer(1);
		}
		case 331:
		{
			// Without an argument the data is unwrapped; with one the result is always TRUE.
			return (arguments == null) ? XPathSupport.unwrap(data, options)
					: Boolean.TRUE;
		}
		}
		return null;
	}

	@Override
	public String explain(boolean formatted)
	{
		StringBuffer buf = new StringBuffer();
		String functionName;
		switch (functionId)
		{
		case 224:
			functionName = "node";
			break;
		case 226:
			functionName = "text";
			break;
		case POSITION_ID:
			functionName = "position";
			break;
		case LAST_ID:
			functionName = "last";
			break;
		default:
			functionName = XPathSupport.operatorName(functionId);
		}
		buf.append(functionName);
		buf.append('(');
		if (arguments != null)
		{
			XPathSupport.appendValue(buf, arguments, formatted);
		}
		buf.append(')');
		return buf.toString();
	}
}
