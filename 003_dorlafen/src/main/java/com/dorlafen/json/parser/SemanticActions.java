package com.dorlafen.json.parser;

import com.dorlafen.parser.LrParser;
import com.dorlafen.parser.ParseNode;
import com.dorlafen.global.ObjectArrayList;
import com.dorlafen.global.ObjectStack;
import com.dorlafen.json.AbstractNode;
import com.dorlafen.json.EntryList;
import com.dorlafen.json.JsonObject;
import com.dorlafen.json.JsonObject2;
import com.dorlafen.json.ListNode;
import com.dorlafen.json.SingleValueNode;
import com.dorlafen.json.StringKeyEntry;

// This class contains the semantic actions of the parser.
// Each action is a case in the big switch statement
// of the "execute" method.

class SemanticActions
{
	Parser parser;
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
				Object JSON = ((ParseNode) stack.get(top-1)).value;
				RESULT = JSON;
				psr.stop();
				return new ParseNode(0, RESULT);
			}
		case 1:
			{
				// propagate value up 
				Object RESULT = null;
				String s = (String)((ParseNode) stack.get(top-0)).value;
				RESULT = s;
				return new ParseNode(6, RESULT);
			}
		case 2:
			{
				// propagate value up
				Object RESULT = null;
				RESULT = Boolean.TRUE;
				
				return new ParseNode(6, RESULT);
			}
		case 3:
			{
				// propagate value up
				Object RESULT = null;
				RESULT = Boolean.FALSE;
				
				return new ParseNode(6, RESULT);
			}
		case 4:
			{
				// propagate value up
				Object RESULT = null;
				RESULT = null;
				return new ParseNode(6, RESULT);
			}
		case 5:
			{
				// propagate value up 
				Object RESULT = null;
				Number dn = (Number)((ParseNode) stack.get(top-0)).value;
				RESULT = dn;
				return new ParseNode(6, RESULT);

			}
		case 6:
			{
				// propagate value up 
				Object RESULT = null;
				Number d = (Number)((ParseNode) stack.get(top-0)).value;
				RESULT = d;
				return new ParseNode(6, RESULT);
			}
		case 7:
			{
				// propagate object up as a list reference 
				Object RESULT = null;
				AbstractNode on = (AbstractNode)((ParseNode) stack.get(top-0)).value;
				RESULT = on;
				return new ParseNode(6, RESULT);
			}
		case 8:
			{
				// propagate array up as a list reference
				Object RESULT = null;
				ListNode s = (ListNode)((ParseNode) stack.get(top-0)).value;
				RESULT =  s;
				return new ParseNode(6, RESULT);
			}
		case 9:
			{
				// create a new object and propagate it up as a list reference 
				Object RESULT = null;
				ObjectArrayList p = (ObjectArrayList)((ParseNode) stack.get(top-1)).value;
				
				if (p == null) p = new ObjectArrayList(0);
				JsonObject o=null;
				if (parser.unicodeMode){
					o = new JsonObject2(p, parser.verbose);
				}else{
					o = new EntryList(p);
				}
				
				parser.transferStack(o);
				return new ParseNode(1, o);
			}
		case 10:
			{
				// no pairs: propagate null up, the object action turns it into an empty list
				Object RESULT = null;
				return new ParseNode(3, null);
			}
		case 11:
			{
				// propagate list up 
				Object RESULT = null;
				ObjectArrayList dl = (ObjectArrayList)((ParseNode) stack.get(top-0)).value;
				RESULT = dl;
				return new ParseNode(3, RESULT);
			}
		case 12:
			{
				// start new list of SingleValue and return its reference 
				Object RESULT = null;
				SingleValueNode p = (SingleValueNode)((ParseNode) stack.get(top-0)).value;
				ObjectArrayList l = new ObjectArrayList();
				l.add(p);
				return new ParseNode(4, l);
			}
		case 13:
			{
				// continue updating list of SingleValue and return its reference 
				Object RESULT = null;
				ObjectArrayList l = (ObjectArrayList)((ParseNode) stack.get(top-2)).value;
				SingleValueNode p = (SingleValueNode)((ParseNode) stack.get(top-0)).value;
				l.add(p);

				return new ParseNode(4, l);
			}
		case 14:
			{
				// create a name-value pair correspondingly 
				Object RESULT = null;
				String n = (String)((ParseNode) stack.get(top-2)).value;
				Object v = ((ParseNode) stack.get(top-0)).value;
				StringKeyEntry entry = new StringKeyEntry(n, v);
				parser.transferStack(entry);
				return new ParseNode(5, entry);
			}
		case 15:
			{
				// create an array and propagate it up as a list reference 
				Object RESULT = null;
				ObjectArrayList l = (ObjectArrayList)((ParseNode) stack.get(top-1)).value;
				if (l == null) {
					l = new ObjectArrayList(0);
				}
				ListNode sr = new ListNode(l);
				parser.transferStack(sr);
				return new ParseNode(2, sr);
			}
		case 16:
			{
				// no contents: propagate null up, the array action turns it into an empty list
				Object RESULT = null;
				return new ParseNode(8, null);
			}
		case 17:
			{
				// propagate list up 
				Object RESULT = null;
				ObjectArrayList l = (ObjectArrayList)((ParseNode) stack.get(top-0)).value;
				return new ParseNode(8, l);
			}
		case 18:
			{
				// start new list of Object and return its reference 
				Object RESULT = null;
				Object p = ((ParseNode) stack.get(top-0)).value;
				ObjectArrayList l = new ObjectArrayList();
				l.add(p);
				return new ParseNode(9, l);
			}
		case 19:
			{
				// continue updating list of Object and return its reference 
				Object RESULT =null;

				ObjectArrayList l = (ObjectArrayList)((ParseNode) stack.get(top-2)).value;
				Object p = ((ParseNode) stack.get(top-0)).value;
				l.add(p);
				return new ParseNode(9, l);
			}
		case 20:
			{
				// propagate the value up as a single value 
				Object RESULT = null;
				Object d = ((ParseNode) stack.get(top-0)).value;
				return new ParseNode(7, d);
			}
		case 21:
			{
				// propagate array up as a single value
				Object RESULT = null;
				SingleValueNode s = (SingleValueNode)((ParseNode) stack.get(top-0)).value;
				return new ParseNode(7, s);
			}
		default:
			throw new Exception(
		   "Invalid action number found in internal parse table");

		}
	}
}
