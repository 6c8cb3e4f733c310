package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.Serializable;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRAND;
import org.melnolin.sn.protocol.message.parser.javacc.TRAdd;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRMultiply;
import org.melnolin.sn.protocol.message.parser.javacc.TROR;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRShift;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;
import org.melnolin.sn.protocol.message.parser.javacc.TRXOR;

/**
 * Interpret one argument for a param reference.
 * The param reference is in the format messageNumber.argumentNumber.
 */
class ArgumentInterpreter extends MessageInterpreter {

    /**
     * Target of the search: the message id and the 1-based position of the argument within that
     * message.
     */
    int msgNumber;
    int argNumber;
    /**
     * Count of arguments seen so far in the current description; it is compared with argNumber.
     */
    int currentArgNumber;

    /**
     * Must be called before each traversal, since all counters and offsets are reset here and
     * nowhere else in this class.
     */
    public void init(DeviceCallable callback, int msg, int arg) {
        sessionCB = callback;
        msgNumber = msg;
        argNumber = arg;
        argIndex = 0;
        currentArgNumber = 0;
        currentMsg = 0;
    }

    /** Visit a device node */
    public Object visit(TRDevice node, Object data) {
        Object result;

        // Only description and data structure children can hold the argument. The search stops at
        // the first ArgumentWrapper, so later children are never visited.
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            if ((node.jjtGetChild(i) instanceof TRDescription) ||
                    (node.jjtGetChild(i) instanceof TRDataStructure)) {
                result = node.jjtGetChild(i).jjtAccept(this, data);
                if ((result != null) && (result instanceof ArgumentWrapper)) {
                    return result;
                }
            }
        }

        return null;
    }

    /** Visit a description node */
    public Object visit(TRDescription node, Object data) {
        Object value;

        int msgID = node.getID();

        // The second flag is true only for the description whose id equals the searched message
        // number.
        initArgs(msgID, msgID == msgNumber, true, false);

        // Reset per description so argument positions start again at 1. For example, the second
        // argument of any message brings this counter to 2.
        currentArgNumber = 0;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if ((value != null) && (value instanceof ArgumentWrapper)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the {@link org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure} node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRDataStructure node, Object data) {
        Object value;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if ((value != null) && (value instanceof ArgumentWrapper)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the {@link org.melnolin.sn.protocol.message.parser.javacc.TRAssignment} node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRAssignment node, Object data) {
        Object value;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if ((value != null) && (value instanceof ArgumentWrapper)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the TRGeneralExpression node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRGeneralExpression node, Object data) {

        // Only the first TRExpression child is visited. Its result is returned as is, even when it
        // is not an ArgumentWrapper.
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            if (node.jjtGetChild(i) instanceof TRExpression) {
                return (node.jjtGetChild(i).jjtAccept(this, data));
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the TRExpression node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRExpression node, Object data) {
        Object value;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if ((value != null) && (value instanceof ArgumentWrapper)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the TRCrossReference node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRCrossReference node, Object data) {
        Object msgNumberObject;
        Object argNumberObject;
        // A reference without children cannot name a message, so nothing is resolved.
        if (node.jjtGetNumChildren() < 1) return null;

        msgNumberObject = node.jjtGetChild(0).jjtAccept(this, data);

        SNPNode root = sessionCB.getRootParseNode();

        // A String from the first child stands for an entry name rather than a message.argument
        // pair.
        if (msgNumberObject instanceof String) {
            // The cross reference is an entry reference, not an aPDU reference.
            return null;
        } else if (msgNumberObject instanceof Operand) {
            Operand msgNumberOperand = (Operand) msgNumberObject;
            if ((msgNumberOperand.getValue() instanceof Integer)
                    && (node.jjtGetNumChildren() >= 2)) {
                argNumberObject = node.jjtGetChild(1).jjtAccept(this, data);
                if ((argNumberObject instanceof Operand)
                        && (((Operand) argNumberObject).getValue() instanceof Integer)) {
                    int msg = ((Integer) msgNumberOperand.getValue()).intValue();
                    int argument = ((Integer) ((Operand) argNumberObject).getValue())
                            .intValue();

                    // A reference to the very argument being searched is not followed. A fresh
                    // interpreter with the same target would reach this node again and recurse
                    // without end.
                    if ((msg != msgNumber) || (argument != argNumber)) {
                        ArgumentInterpreter interpreter = new ArgumentInterpreter();

                        interpreter.init(sessionCB, msg, argument);

                        if (root != null) {
                            // The nested search runs over the whole tree from the root, with its
                            // own counters and offsets.
                            Object result = root.jjtAccept(interpreter, null);
                            if (result instanceof ArgumentWrapper) {
                                // The value is unwrapped, so the caller receives the Operand
                                // rather than the wrapper.
                                return ((ArgumentWrapper) result).value;
                            } else {
                                return result;
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the {@link org.melnolin.sn.protocol.message.parser.javacc.TROR} node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TROR node, Object data) {
        Object value;

        // Operator nodes are not evaluated here. Each operand is visited only to look for the
        // argument.
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if (value instanceof ArgumentWrapper) {
                return value;
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the {@link org.melnolin.sn.protocol.message.parser.javacc.TRXOR} node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRXOR node, Object data) {
        Object value;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if (value instanceof ArgumentWrapper) {
                return value;
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the {@link org.melnolin.sn.protocol.message.parser.javacc.TRAND} node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRAND node, Object data) {
        Object value;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if (value instanceof ArgumentWrapper) {
                return value;
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the {@link org.melnolin.sn.protocol.message.parser.javacc.TRShift} node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRShift node, Object data) {
        Object value;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if (value instanceof ArgumentWrapper) {
                return value;
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the {@link org.melnolin.sn.protocol.message.parser.javacc.TRAdd} node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRAdd node, Object data) {
        Object value;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if (value instanceof ArgumentWrapper) {
                return value;
            }
        }

        return null;
    }

    /**
     * Visitor pattern function for the {@link org.melnolin.sn.protocol.message.parser.javacc.TRMultiply} node
     *
     * @param node A reference to the corresponding node
     */
    @Override
    public Object visit(TRMultiply node, Object data) {
        Object value;

        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            value = node.jjtGetChild(i).jjtAccept(this, data);
            if (value instanceof ArgumentWrapper) {
                return value;
            }
        }

        return null;
    }

    /** Visit an Argument node */
    public Object visit(TRArgument node, Object data) {

        // Incremented before the comparison, so the first argument of a description has number 1.
        currentArgNumber++;

        // The offset is advanced for every argument, matching or not. Later arguments are then
        // fetched at the right position. The fetch must happen before the advance.
        int length = argLength(node.toString());
        Serializable value = fetchArg(argIndex, length, node.toString());
        argIndex += length;

        // Calculate the precision of the number
        double precision = Double.NaN;
        Object obj = (node.jjtGetNumChildren() > 0) ? node.jjtGetChild(0) : null;
        if (obj instanceof TRPrecision) {
            precision = (Double) (((SNPNode) obj).jjtAccept(this, data));
        }

        // A match also needs a fetched value. A null fetch yields no result, even at the right
        // position.
        if ((currentArgNumber == argNumber) && (currentMsg == msgNumber)
                && (value != null)) {
            // The timestamp is taken only on a match.
            argTimestamp = sessionCB.getLastUpdated(currentMsg);
            return new ArgumentWrapper(node.toString(), new Operand(value, 0.5, precision));
        }

        return null;
    }

    /**
     * Text segments are not visited when looking for an argument.
     */
    @Override
    public Object visit(TRTextSegment segment, Object data) {

        return null;
    }

    /**
     * Dummy function for {@link org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat}
     */
    @Override
    public Object visit(TRTextFormat node, Object data) {
        return null;
    }

    @Override
    public Object visit(SimpleNode node, Object data) {
        return null;
    }

    @Override
    public Object visit(TRDataStructureEnd node, Object data) {
        return null;
    }

    @Override
    public Object visit(TRDeclaration node, Object data) {
        return null;
    }

    @Override
    public Object visit(TRUnit node, Object data) {
        return null;
    }

}
