/*
 * Stand-in for the workflow engine: runs one node as the host does, and no more. It builds the
 * process context with the DatabaseModule named db, creates the node, calls init with the node's
 * parameters, hands it the context and calls nodeEntered, then prints every process variable and
 * every logged error.
 *
 * Usage: NodeRunner <node class> [name=value ...] [--order <imsi> <msisdn> <target parameter>]
 * A simple class name is taken from the nodes' package. --order puts an order into the process
 * variable "order", so that variable0=order hands it to the node.
 */
package com.hp.ov.activator.mwfm.component;

import com.hp.ov.activator.mwfm.engine.module.DatabaseModule;
import com.hp.ov.activator.mwfm.engine.module.extend.OrderDescriptor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NodeRunner {

    public static final String NODE_PACKAGE = "com.hp.ov.activator.component.extend.spsNewSR";
    public static final String ORDER_VARIABLE = "order";

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: NodeRunner <node class> [name=value ...] [--order <imsi> <msisdn> <target parameter>]");
            System.exit(2);
        }
        ProcessContext context = run(args);
        for (Map.Entry<String, Object> variable : context.getAttributes().entrySet()) {
            Object value = variable.getValue();
            String text = value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
            if (value instanceof OrderDescriptor) {
                OrderDescriptor order = (OrderDescriptor) value;
                text = "order " + order.getImsi() + " " + order.getMsisdn() + " " + order.getTargetParam();
            }
            System.out.println("variable " + variable.getKey() + " = " + text);
        }
        for (String error : context.getErrors()) {
            System.out.println("error " + error);
        }
    }

    /** Runs the node named by args[0] on the parameters and order that follow; returns the context. */
    public static ProcessContext run(String... args) throws Exception {
        String className = args[0].contains(".") ? args[0] : NODE_PACKAGE + "." + args[0];
        WFProcessNode node = (WFProcessNode) Class.forName(className).getDeclaredConstructor().newInstance();
        return run(node, Arrays.copyOfRange(args, 1, args.length));
    }

    /** Enters the node, new or entered before, with a new context, as the host does for each process. */
    public static ProcessContext run(WFProcessNode node, String... args) throws Exception {
        HashMap<String, Object> config = new HashMap<String, Object>();
        ProcessContext context = new ProcessContext();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--order")) {
                context.setAttribute(ORDER_VARIABLE, new OrderDescriptor(args[i + 1], args[i + 2], args[i + 3]));
                i += 3;
            } else {
                int eq = args[i].indexOf('=');
                config.put(args[i].substring(0, eq), args[i].substring(eq + 1));
            }
        }
        context.addModule("db", new DatabaseModule());
        node.init(config);
        node.context = context;
        node.nodeEntered();
        return context;
    }
}
