/*
 * Describes one selectable class for the editor: a display name, a description, a category tag,
 * the class path that becomes a Node value, and an ordered list of Params. Each Param supplies the
 * type, default value and optional property name for one child node. A Type is read from a <Type>
 * element with <Param> children and written back by toElement, which omits null attributes so that
 * they stay null after a round trip.
 */
package antibot.applet;

import antibot.org.jdom.Element;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * <Type name="" description="" type="" [classPath=""]> <Param name="" />
 * ... </Type>
 * 
 * 
 */

public class Type implements Serializable {
    private static final long serialVersionUID = -4245065121947970557L;

    private String            name;
    private String            description;
    /**
     * Category tag; NodeComponent compares it with the ImageFilter and TextDecorator names to
     * decide whether to offer a blank choice.
     */
    private String            type;
    private String            classPath;
    /**
     * Order matters: NodeComponent labels child i with the i-th Param name, and its init builds
     * default children in this order.
     */
    private Param[]           params           = new Param[0];

    /**
     * JDOM returns null for absent attributes, so fields left out of the XML stay null. Param
     * children are read in document order.
     */
    public Type(Element ele) {
        name = ele.getAttributeValue("name"); // [XPath:Type/@name]
        description = ele.getAttributeValue("description"); // [XPath:Type/@description]
        type = ele.getAttributeValue("type"); // [XPath:Type/@type]
        classPath = ele.getAttributeValue("classPath"); // [XPath:Type/@classPath]

        List list = ele.getChildren("Param"); // [XPath:Type/Param]
        for (Iterator i = list.iterator(); i.hasNext(); ) {
            Object child = i.next();

            if (child instanceof Element) {
                add(new Param((Element)child));
            }
        }
    }

    public Type(String name, String description, String type, String classPath) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.classPath = classPath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClassPath() {
        return classPath;
    }

    public void setClassPath(String classPath) {
        this.classPath = classPath;
    }

    public Param[] getParams() {
        return params;
    }

    public void setParams(Param[] params) {
        this.params = params;
    }

    /**
     * Copies into an array one slot longer and returns this for chaining; arrays obtained earlier
     * from getParams keep their old contents.
     */
    public Type add(Param param) {
        Param[] old = params;
        params = new Param[old.length + 1];
        System.arraycopy(old, 0, params, 0, old.length);
        params[params.length - 1] = param;

        return this;
    }

    /**
     * Inverse of the Element constructor: attributes are written only when set, followed by one
     * child element per Param in array order.
     */
    public Element toElement() {
        Element ele = new Element("Type"); // [XPath:Type/self]

        if (name != null) {
            ele.setAttribute("name", name); // [XPath:Type/@name]
        }

        if (description != null) {
            ele.setAttribute("description", description); // [XPath:Type/@description]
        }

        if (type != null) {
            ele.setAttribute("type", type); // [XPath:Type/@type]
        }

        if (classPath != null) {
            ele.setAttribute("classPath", classPath); // [XPath:Type/@classPath]
        }

        for (int i = 0; i < params.length; i++) {
            ele.addContent(params[i].toElement()); // [XPath:Type/Param]
        }

        return ele;
    }
}
