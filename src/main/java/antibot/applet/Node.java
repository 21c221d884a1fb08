/*
 * Represents one value in a configuration tree that is read from and written back to nested <Node>
 * XML elements, and turns that tree into live objects. Each node holds a type tag, a value string,
 * an optional property name and an ordered array of child nodes. newInstance walks the tree depth
 * first: the five primitive tags become wrapper objects parsed from the value text, and any other
 * node names a class that a BeanShell interpreter constructs. Children without a property name
 * become constructor arguments, and children with one are assigned to fields afterwards. toElement
 * mirrors the Element constructor, so a tree can round-trip through XML.
 */
package antibot.applet;

import antibot.bsh.EvalError;
import antibot.bsh.Interpreter;
import antibot.org.jdom.Element;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * <Node> <Node type="" value=""/> <Node type="" value=""> <Node type=""
 * value="" /> ... </Node>
 * 
 * </Node>
 * 
 * 
 */
public class Node implements Serializable {

    private static final long serialVersionUID = 4739937124742435852L;
    private String type;
    private String value;
    private String propertyName;
    /**
     * Starts empty rather than null, so newInstance, equals, toElement and dump can read its
     * length without a null test.
     */
    private Node[] params = new Node[0]; // [XPath:Node/Node]

    /**
     * Missing attributes come back from JDOM as null and stay null; toElement later omits them.
     * Children are built recursively in document order, which fixes the constructor argument
     * order.
     */
    public Node(Element ele) {
        type = ele.getAttributeValue("type"); // [XPath:Node/@type]
        value = ele.getAttributeValue("value"); // [XPath:Node/@value]
        propertyName = ele.getAttributeValue("propertyName"); // [XPath:Node/@propertyName]

        List list = ele.getChildren("Node"); // [XPath:Node/Node]
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Object child = i.next();

            if (child instanceof Element) {
                add(new Node((Element)child));
            }
        }
    }

    public Node(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public Node(String type, String value, String propertyName) {
        this.type = type; // [XPath:Node/@type]
        this.value = value; // [XPath:Node/@value]
        this.propertyName = propertyName; // [XPath:Node/@propertyName]
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    public Node[] getParams() {
        return params;
    }

    public void setParams(Node[] params) {
        this.params = params;
    }

    /**
     * Copies into an array one slot longer, so arrays obtained earlier from getParams keep their
     * old contents; returns this so calls can be chained.
     */
    public Node add(Node param) {
        Node[] old = params;
        params = new Node[old.length + 1];
        System.arraycopy(old, 0, params, 0, old.length);
        params[params.length - 1] = param;

        return this;
    }

    /**
     * A null value gives null. Numeric and boolean tags parse the value text, so text such as
     * "abc" under an int tag throws NumberFormatException out of this method.
     */
    public Object newInstance() {
        if (value == null) {
            return null;
        }

        if ("int".equals(type)) {
            return new Integer(value);
        }
        
        if ("float".equals(type)) {
            return new Float(value);
        }

        if ("double".equals(type)) {
            return new Double(value);
        }

        if ("boolean".equals(type)) {
            return new Boolean(value);
        }

        if ("string".equals(type)) {
            return new String(value);
        }

        // The value is the only node text spliced into the script below, so it must first pass as
        // a dotted Java name; otherwise the result is null.
        if (!isJavaName(value, true)) {
            return null;
        }

        StringBuffer buf = new StringBuffer();
        buf.append("Object obj = new ").append(value).append("(");

        try {
            Interpreter inter = new Interpreter();

            // constructor arguments are the params without a property name
            boolean first = true;
            // Each argument is bound to a variable named after its index in params, so the
            // numbering can skip: children [int 3, property child, string "a"] produce "Object obj
            // = new X(_0, _2)".
            for (int i = 0; i < params.length; i++) {
                if (params[i].getPropertyName() == null) {
                    inter.set("_" + i, params[i].newInstance());

                    if (!first) {
                        buf.append(", ");
                    }
                    first = false;
                    buf.append("_" + i);
                }
            }
            buf.append(")");
            inter.eval(buf.toString());

            // Properties are set only after construction, in array order, each as "obj.<name> =
            // property" through one reused variable. An invalid property name abandons the partly
            // built object and returns null.
            for (int i = 0; i < params.length; i++) {
                if (params[i].getPropertyName() != null) {
                    if (!isJavaName(params[i].getPropertyName(), false)) {
                        return null;
                    }
                    inter.set("property", params[i].newInstance());
                    inter.eval("obj." + params[i].getPropertyName() + " = property");
                }
            }
            return inter.get("obj");
        } catch (EvalError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Two nodes match when type, value and property name are equal, with null equal only to null,
     * and their children match pairwise in the same order, recursively.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof Node)) {
            return false;
        }

        Node node = (Node)obj;
        if (type == null && node.type != null || type != null && !type.equals(node.type)) {
            return false;
        }

        if (value == null && node.value != null || value != null && !value.equals(node.value)) {
            return false;
        }

        if (propertyName == null && node.propertyName != null || propertyName != null && !propertyName.equals(node.propertyName)) {
            return false;
        }

        if (params.length != node.params.length) {
            return false;
        }

        for (int i = 0; i < params.length; i++) {
            if (!params[i].equals(node.params[i])) {
                return false;
            }
        }

        return true;
    }

    public Element toElement() {
        Element ele = new Element("Node"); // [XPath:Node/self]

        if (type != null) {
            ele.setAttribute("type", type); // [XPath:Node/@type]
        }

        if (value != null) {
            ele.setAttribute("value", value); // [XPath:Node/@value]
        }

        if (propertyName != null) {
            ele.setAttribute("propertyName", propertyName); // [XPath:Node/@propertyName]
        }

        for (int i = 0; i < params.length; i++) {
            ele.addContent(params[i].toElement()); // [XPath:Node/Node]
        }

        return ele;
    }

    /**
     * Checks identifier characters, and when qualified is true a dot starts a new segment.
     * "java.awt.Color" passes, "a..b" fails at the second dot, and "a." fails because it ends with
     * start still true. When qualified is false a dot is not an identifier part, so "a.b" fails.
     */
    private static boolean isJavaName(String s, boolean qualified) {
        if (s == null || s.length() == 0) {
            return false;
        }
        boolean start = true;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (start) {
                if (!Character.isJavaIdentifierStart(ch)) {
                    return false;
                }
                start = false;
            } else if (qualified && ch == '.') {
                start = true;
            } else if (!Character.isJavaIdentifierPart(ch)) {
                return false;
            }
        }
        return !start;
    }

    private void tab(int depth) {
        for (int i = 0; i < depth; i++) {
            System.out.print("\t");
        }
    }

    /**
     * Prints the subtree to standard output, one line per node, indented one tab per level and
     * marking property children.
     */
    public void dump(int depth) {
        tab(depth);
        System.out.println(type + " " + value + (propertyName != null ? " (property)" : ""));

        for (int i = 0; i < params.length; i++) {
            params[i].dump(depth + 1);
        }
    }
}
