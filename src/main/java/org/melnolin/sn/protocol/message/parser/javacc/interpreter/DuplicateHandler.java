/*
 * Finds names declared more than once in the same scope and renames each duplicate node with a
 * "_index" suffix. Declaration visits add nodes to the map of the innermost open structure. Each
 * structure visit stacks the enclosing map, gives its body a fresh one and processes that map when
 * the body is done. Structure names, qualified with the current scope, collect in a separate map
 * that is processed only after the whole device is visited. Names clash only within one map, so
 * the same name in two structures is left alone.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;

public class DuplicateHandler extends DependencyHandler {

    /**
     * Declarations seen in the innermost open structure, or at top level when none is open, keyed
     * by entry name.
     */
    private Map<String, List<SNPNode>> structureParameters = null;
    private Map<String, List<SNPNode>> dataStructures = null;
    /**
     * Maps of the enclosing structures; empty means the traversal is at top level.
     */
    private final Deque<Map<String, List<SNPNode>>> parameterStack = new ArrayDeque<>();

    public DuplicateHandler(DeviceCallable sessionCallback) {
        super(sessionCallback);
        structureParameters = new HashMap<>();
        dataStructures = new HashMap<>();
    }

    @Override
    public Object visit(TRDeclaration node, Object data) {
        List<SNPNode> parametersEntry = null;
        String entryName = super.visit(node, data).toString();

        if (structureParameters.containsKey(entryName)) {
            parametersEntry = structureParameters.get(entryName);
        } else {
            parametersEntry = new ArrayList<>();
        }

        parametersEntry.add(node);

        structureParameters.put(entryName, parametersEntry);

        return entryName;
    }

    @Override
    public Object visit(TRDevice node, Object data) {
        Object result = super.visit(node, data);

        /* change duplicates in datastructures */
        processEntries(dataStructures);

        return result;
    }

    @Override
    public Object visit(TRDataStructure node, Object data) {

        /* Process entries before entering a top-level datastructure; keep enclosing ones */
        if (parameterStack.isEmpty()) {
            // Top-level declarations made before this structure are renamed and then forgotten, so
            // a later top-level declaration with the same name does not clash with them.
            processEntries(structureParameters);
            structureParameters.clear();
        }
        parameterStack.push(structureParameters);
        structureParameters = new HashMap<>();

        // The first child is taken as the structure's name node; that child, not the structure
        // node, is what gets renamed later.
        String entryName = node.jjtGetChild(0).toString();

        if (currentScope != null) {
            entryName = currentScope + "." + entryName;
        }

        List<SNPNode> parametersEntry = null;

        if (dataStructures.containsKey(entryName)) {
            parametersEntry = dataStructures.get(entryName);
        } else {
            parametersEntry = new ArrayList<>();
        }

        parametersEntry.add((SNPNode) node.jjtGetChild(0));

        dataStructures.put(entryName, parametersEntry);

        Object result = super.visit(node, data);

        /* process all entries for duplicates in this structure, closed or not */
        processEntries(structureParameters);
        // Restores the enclosing map so declarations after this structure go back to the outer
        // scope.
        structureParameters = parameterStack.pop();

        return result;
    }

    @Override
    public Object visit(TRDataStructureEnd node, Object data) {
        Object result = super.visit(node, data);

        /* a closing brace outside any structure: process the top-level entries so far */
        if (parameterStack.isEmpty()) {
            processEntries(structureParameters);
            structureParameters.clear();
        }

        return result;
    }

    private void processEntries(Map<String, List<SNPNode>> map) {

        for (Map.Entry<String, List<SNPNode>> entry : map.entrySet()) {
            String entryName = entry.getKey();
            List<SNPNode> list = entry.getValue();

            // A single entry keeps its name; two nodes that print as "x" become "x_0" and "x_1",
            // in the order they were visited.
            if (list.size() > 1) {

                for (int i=0; i< list.size(); i++) {
                    SNPNode snpNode = list.get(i);
                    String newName = snpNode.toString() + "_" + Integer.toString(i);
                    snpNode.setEntry(newName);
                }
            }
        }
    }

}
