package com.dorlafen.json.parser;

import com.dorlafen.parser.LrParser;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectStack;

// This class contains the semantic actions of the array parser.
// Each action is a case in the big switch statement
// of the "execute" method.

class ArrayActions
{
	JsonParser parser;
	public final ParseNode execute(
	int which_action,
	LrParser psr,
	ObjectStack stack,
	int top)

	throws Exception {
		// The stack holds the semantic values of the symbols being reduced;
		// top is the index of the topmost one.
		switch(which_action)
		{
		case 0:
			{
				// propagate RESULT up
				Object RESULT = null;
				Object[] s = (Object[])((ParseNode)stack.get(top-1)).value;
				RESULT = s;
				psr.stop();
				return new ParseNode(0, RESULT);
			}
		case 1:
			{
				// create an array and propagate it up as a list reference
				Object RESULT = null;
				ObjectArrayList l = (ObjectArrayList)((ParseNode)stack.get(top-1)).value;
				return new ParseNode(1, l.toArray());
			}
		case 2:
			{
				// start new list of Object and return its reference 
				Object RESULT = null;
				Number p = (Number)((ParseNode) stack.get(top-0)).value;
				ObjectArrayList l = new ObjectArrayList();
				l.add(p);
				return new ParseNode(2, l);

			}
		case 3:
			{
				// start new list of Object and return its reference 
				Object RESULT = null;
				String p = (String)((ParseNode)stack.get(top-0)).value;
				ObjectArrayList l = new ObjectArrayList();
				l.add(p);
				return new ParseNode(2, l);
			}
		case 4:
			{
				// continue updating list of Object and return its reference 
				Object RESULT =null;
				ObjectArrayList l = (ObjectArrayList)((ParseNode)stack.get(top-2)).value;
				Number p = (Number)((ParseNode)stack.get(top-0)).value;
				l.add(p);
				return new ParseNode(2, l);
			}
		case 5:
			{
				// continue updating list of Object and return its reference 
				Object RESULT =null;
				ObjectArrayList l = (ObjectArrayList)((ParseNode)stack.get(top-2)).value;
				String p = (String)((ParseNode)stack.get(top-0)).value;
				l.add(p);
				return new ParseNode(2, l);
			}
		default:
			throw new Exception(
		   "Invalid action number found in internal parse table");

		}
	}
}
