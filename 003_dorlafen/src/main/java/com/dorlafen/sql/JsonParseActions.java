/*
 * Runs the semantic action for each reduction of an LR grammar for JSON text and builds a node
 * tree through jsonBuilder. Open containers live on jsonBuilder.nodeStack. Opening actions push a
 * node, linking it to the container below when a name or separator precedes it, and closing
 * actions pop the node, check that the bracket matches and attach the pending value. The final
 * action fails if any container is still open. Each action reads the current token at symbolCount
 * and the previous token as the value of the entry below, and it rejects sequences by that
 * previous token's symbol with an SQLException with code 270336.
 */
package com.dorlafen.sql;

import com.dorlafen.parser.LrParser;
import com.dorlafen.parse.Token;
import com.dorlafen.xml.DelegatingNode;
import com.dorlafen.xml.QName2;
import com.dorlafen.xml.XmlNode;
import com.dorlafen.table.ContextNode;
import com.dorlafen.global.SQLState;
import com.dorlafen.global.ObjectStack;

class JsonParseActions {
    /**
     * Supplies the node stack and the create, link and register helpers that every action uses; it
     * must be set before performAction runs.
     */
    StatementParser jsonBuilder;
    DelegatingNode jsonContext;

    /**
     * Returns a Token with symbol 0 for action 0 and symbol 1 for every other action. That token
     * wraps the current token or a copy of it, so the next action reads it as its previous token.
     */
    public final Token performAction(int action, LrParser state, ObjectStack stack, int symbolCount) throws Exception {
        Token thisNonterminal = null;
        Token thisToken = null;
        switch(action) {
        case 0:
        {
            thisNonterminal = null;
            // The entry below the top carries the whole parse result as its value.
            Token result = (Token)((Token)stack.get(symbolCount - 1)).value;
            // An object or array still open at the end of the text: the text is cut off (its last
            // value would be lost without a word).
            if(jsonBuilder.nodeStack.size()>0) {
                throw SQLState.SQLException("The json text ends inside an open "+
                    (((XmlNode)jsonBuilder.nodeStack.peek()).getKind()==33?"array":"object")+".", 270336);
            }
            // Stopping the parser here ends the parse after this final reduction.
            state.stop();

            thisNonterminal = new Token(0, result);
            break;
        }
        case 1:
        {
            thisNonterminal = null;
            thisToken = (Token)stack.get(symbolCount - 0);

            // A standalone value token becomes a node of kind 34 holding the token's value;
            // nothing is pushed, so it opens no container.
            XmlNode newNode = jsonBuilder.getOrCreateNode(thisToken, false);
            newNode.setKind((byte)34);
            newNode.addValue(thisToken.value);
            thisNonterminal = new Token(1, thisToken);
            break;
        }
        case 2:
        {
            thisNonterminal = null;
            thisToken = (Token)stack.get(symbolCount - 0);

            // The root container is pushed without a link because it has no parent. Action 3
            // refuses to run on an empty stack, so only this action can start the tree.
            XmlNode root = jsonBuilder.createNode(thisToken);
            jsonBuilder.nodeStack.push(root);

            thisNonterminal = new Token(1, thisToken);
            break;
        }
        case 3:
        {
            thisNonterminal = null;
            Token previous = (Token)((Token)stack.get(symbolCount - 1)).value;
            thisToken = (Token)stack.get(symbolCount - 0);

            // An empty stack means no container is open to take the new one.
            if(jsonBuilder.nodeStack.size()==0) {
                throw SQLState.SQLException(thisToken.value+" can not start another "+
                    "root json at position "+thisToken.position+".", 270336);
            }

            XmlNode top = (XmlNode)jsonBuilder.nodeStack.peek();
            XmlNode container = jsonBuilder.createNode(thisToken);

            // A symbol 4 token with a String value names the new container as a member. Symbols 2
            // and 5 link it without a name, and symbols 3 and 6 mean a value directly precedes it,
            // so they are rejected. Any other symbol pushes it without a link.
            switch(previous.symbol) {
            case 3:
            case 6:
            {
                throw SQLState.SQLException(thisToken.value+" can not follow directly "+
                    "a json value at at position "+thisToken.position+".", 270336);
            }
            case 4:
                if(previous.value instanceof String) {
                    // the preceding string is the member name
                    container.setQName(new QName2(jsonBuilder.getFactory().createString(
                                    (String)previous.value)));
                    jsonBuilder.linkNodes(top, container);
                } else {
                    throw SQLState.SQLException(thisToken.value+" can not follow "+
                            previous.value+" : "+
                            "at position "+thisToken.position+".", 270336);
                }
                break;
            case 2:
            case 5:
                jsonBuilder.linkNodes(top, container);
                break;
            default:
                break;
            }
            jsonBuilder.nodeStack.push(container);

            thisNonterminal = new Token(1, thisToken);
            break;
        }
        case 4:
        {
            thisNonterminal = null;
            Token previous = (Token)((Token)stack.get(symbolCount - 1)).value;
            thisToken = (Token)stack.get(symbolCount - 0);

            if(jsonBuilder.nodeStack.size()==0) {
                throw SQLState.SQLException(thisToken.value+" is unwanted at position "+
                            thisToken.position+".", 270336);
            }

            // The node is popped before the kind checks, so a mismatched node is already off the
            // stack when it is discarded and the error is thrown.
            XmlNode currentNode = (XmlNode)jsonBuilder.nodeStack.pop();
            if(currentNode.getKind()==33 && thisToken.kind!=33) {
                jsonBuilder.discardNode(currentNode);
                throw SQLState.SQLException("} can not close [ at position "+
                                      thisToken.position+".", 270336);
            }

            // By these messages, kind 33 is an array and kind 31 an object; a closer of the other
            // kind is rejected.
            if(currentNode.getKind()==31 && thisToken.kind==33) {
                jsonBuilder.discardNode(currentNode);
                throw SQLState.SQLException("] can not close { at position "+
                                      thisToken.position+".", 270336);
            }

            // A pending value (symbol 6) is linked into the container being closed, symbol 3
            // copies the closer's kind onto the node, and symbol 4 is rejected.
            switch(previous.symbol) {
            default:
            case 5:
                break;
            case 3:
                currentNode.setKind((byte)thisToken.kind);
                break;
            case 4:
                throw SQLState.SQLException(thisToken.value+" can not follow "+
                    previous.value+".", 270336);
            case 6:
                jsonBuilder.linkNodes(currentNode, previous.value);
                break;
            }

            // An open ContextNode records the offset where its text ends.
            if(currentNode instanceof ContextNode && ((ContextNode)currentNode).isOpen()) {
                ((ContextNode)currentNode).setEnd(thisToken.endOffset);
            }

            thisNonterminal = new Token(1, thisToken);
            break;
        }
        case 5:
        {
            thisNonterminal = null;
            Token previous = (Token)((Token)stack.get(symbolCount - 1)).value;
            thisToken = (Token)stack.get(symbolCount - 0);

            if(jsonBuilder.nodeStack.size()==0) {
                throw SQLState.SQLException(thisToken.value+" can not start a "+
                    "root json at position "+thisToken.position+".", 270336);
            }

            // A pending value (symbol 6) is linked into the container on top of the stack, and
            // that container stays open.
            XmlNode array = (XmlNode)jsonBuilder.nodeStack.peek();
            switch(previous.symbol) {
            case 4:
                throw SQLState.SQLException(thisToken.value+" can not follow "+
                            ": at position "+thisToken.position+".", 270336);
            case 6:
                jsonBuilder.linkNodes(array, previous.value);
                break;
            default:
            }
            thisNonterminal = new Token(1, thisToken);
            break;
        }
        case 6:
        {
            thisNonterminal = null;
            Token previous = (Token)((Token)stack.get(symbolCount - 1)).value;
            thisToken = (Token)stack.get(symbolCount - 0);

            if(jsonBuilder.nodeStack.size()==0) {
                throw SQLState.SQLException(thisToken.value+" can not start a "+
                        "root json at position "+thisToken.position+".", 270336);
            }

            // Only a symbol 6 token of kind 14 passes: a copy of the current token takes over its
            // value, so the pending string travels on. A symbol 6 token of any other kind falls
            // through into the default error.
            switch(previous.symbol) {
            case 6:
                if(previous.kind==14) {
                    Token newToken = new Token(thisToken);
                    newToken.value = previous.value;
                    thisNonterminal = new Token(1, newToken);
                    break;
                }
            default:
                // only a string value may precede this token
                throw SQLState.SQLException(thisToken.value+" can only follow "+
                    "string value at position "+thisToken.position+".", 270336);
            }
            break;
        }
        case 7:
        {
            thisNonterminal = null;

            Token previous = (Token)((Token)stack.get(symbolCount - 1)).value;
            thisToken = (Token)stack.get(symbolCount - 0);

            if(jsonBuilder.nodeStack.size()==0) {
                throw SQLState.SQLException(thisToken.value+" can not be a "+
                    "top json value at position "+thisToken.position+".", 270336);
            }
            switch(previous.symbol) {
            case 3:
                throw SQLState.SQLException(thisToken.value+" can not follow "+
                            previous.value+" at position "+thisToken.position+".", 270336);
            case 4:
                // A name followed by this value becomes one node of kind 35 holding both. It is
                // registered but not linked here, and it leaves as the value of the returned
                // token.
                if(previous.value instanceof String) {
                    XmlNode newNode = new XmlNode((String)previous.value, thisToken.value);

                    newNode.setKind((byte)35);

                    // the returned token carries the new node as its value
                    thisToken = new Token(thisToken);
                    thisToken.value = newNode;

                    jsonBuilder.registerNode(newNode);
                } else {
                    throw SQLState.SQLException(thisToken.value+" can not follow "+
                            previous.value+" : at position "+thisToken.position+".", 270336);
                }
                break;
            case 6:
                throw SQLState.SQLException(thisToken.value+" can not follow "+
                            "a json value at position "+thisToken.position+".", 270336);
            default:
                break;
            }
            thisNonterminal = new Token(1, thisToken);
            break;
        }
        // An action number outside 0 to 7 is rejected.
        default:
            throw new Exception("Invalid action number found in internal parse table");
        }

        return thisNonterminal;
    }
}
