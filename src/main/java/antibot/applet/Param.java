/*
 * Describes one parameter slot of a Type: its name, its type, an optional default value and an
 * optional property name. It is read from and written back to a <Param> XML element, and it is
 * Serializable so it can travel inside serialized objects. In XmlTest, toElement followed by the
 * Element constructor gives back the same four values, and absent attributes stay null.
 */
package antibot.applet;

import antibot.org.jdom.Element;

import java.io.Serializable;

/**
 * <Param name="" type="" [defaultValue=""] [propertyName=""] />
 * 
 * 
 */
public class Param implements Serializable {
    private static final long serialVersionUID = 2304539521604218730L;

    private String            name;
    private String            type;
    private String            defaultValue;
    private String            propertyName;

    /**
     * Reads the four attributes of a <Param> element. A missing attribute leaves its field null,
     * and toElement then leaves it out again.
     */
    public Param(Element ele) {
        name = ele.getAttributeValue("name"); // [XPath:Param/@name]
        type = ele.getAttributeValue("type"); // [XPath:Param/@type]
        defaultValue = ele.getAttributeValue("defaultValue"); // [XPath:Param/@defaultValue]
        propertyName = ele.getAttributeValue("propertyName"); // [XPath:Param/@propertyName]
    }

    /**
     * Builds a parameter with no property name.
     */
    public Param(String name, String type, String defaultValue) {
        this(name, type, defaultValue, null);
    }

    public Param(String name, String type, String defaultValue, String propertyName) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.propertyName = propertyName;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    /**
     * Writes only the attributes whose fields are non-null. So a parameter read without
     * defaultValue or propertyName is written back without them and reads back as null.
     */
    public Element toElement() {
        Element ele = new Element("Param"); // [XPath:Param/self]

        if (name != null) {
            ele.setAttribute("name", name); // [XPath:Param/@name]
        }

        if (type != null) {
            ele.setAttribute("type", type); // [XPath:Param/@type]
        }

        if (defaultValue != null) {
            ele.setAttribute("defaultValue", defaultValue); // [XPath:Param/@defaultValue]
        }

        if (propertyName != null) {
            ele.setAttribute("propertyName", propertyName); // [XPath:Param/@propertyName]
        }

        return ele;
    }
}
