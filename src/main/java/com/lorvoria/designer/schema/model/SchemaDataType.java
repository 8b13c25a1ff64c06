/*
 * Describes the data type of a value node as a built-in XML Schema type plus the facet values and
 * enumeration that restrict it. The built-ins are shared constants listed in BUILT_IN_TYPES.
 * fromXS turns a Xerces simple type into a new instance whose base is the nearest built-in, and
 * getTypeName or toSimpleType write it back for SchemaAttribute and SimpleElement. Each built-in's
 * facet mask sets the allowedFacets of types derived from it through the public constructor.
 */
package com.lorvoria.designer.schema.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.xs.StringList;
import org.apache.xerces.xs.XSSimpleTypeDefinition;
import org.apache.xerces.xs.XSTypeDefinition;

/**
 * The data type of a simple element or attribute: a built-in type plus the facets that restrict
 * it. Facet codes: 1 enumeration, 2 length, 4 minLength, 8 maxLength, 16 minExclusive, 32
 * maxExclusive, 64 minInclusive, 128 maxInclusive, 256 totalDigits, 512 fractionDigits. Two data
 * types are equal when their names and namespaces are.
 */
public class SchemaDataType implements Serializable
{
    private static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * Masks of the facet codes a built-in allows; integers take totalDigits but not
     * fractionDigits.
     */
    private static final int STRING_FACETS = 1 | 2 | 4 | 8;
    private static final int ORDERED_FACETS = 1 | 16 | 32 | 64 | 128;
    private static final int DECIMAL_FACETS = ORDERED_FACETS | 256 | 512;
    private static final int INTEGER_FACETS = ORDERED_FACETS | 256;

    /**
     * Parallel arrays: entry i of each gives one facet's code, element name and Xerces constant.
     * Enumeration is handled apart, through its own list.
     */
    private static final int[] FACET_CODES = {2, 4, 8, 16, 32, 64, 128, 256, 512};
    private static final String[] FACET_NAMES = {"length", "minLength", "maxLength", "minExclusive", "maxExclusive", "minInclusive", "maxInclusive", "totalDigits", "fractionDigits"};
    private static final short[] XS_FACETS = {XSSimpleTypeDefinition.FACET_LENGTH, XSSimpleTypeDefinition.FACET_MINLENGTH,
        XSSimpleTypeDefinition.FACET_MAXLENGTH, XSSimpleTypeDefinition.FACET_MINEXCLUSIVE, XSSimpleTypeDefinition.FACET_MAXEXCLUSIVE,
        XSSimpleTypeDefinition.FACET_MININCLUSIVE, XSSimpleTypeDefinition.FACET_MAXINCLUSIVE, XSSimpleTypeDefinition.FACET_TOTALDIGITS,
        XSSimpleTypeDefinition.FACET_FRACTIONDIGITS};

    public static final SchemaDataType STRING = new SchemaDataType("string", XSD, null, STRING_FACETS);
    public static final SchemaDataType BOOLEAN = new SchemaDataType("boolean", XSD, null, 0);
    public static final SchemaDataType DECIMAL = new SchemaDataType("decimal", XSD, null, DECIMAL_FACETS);
    public static final SchemaDataType FLOAT = new SchemaDataType("float", XSD, null, ORDERED_FACETS);
    public static final SchemaDataType DOUBLE = new SchemaDataType("double", XSD, null, ORDERED_FACETS);
    public static final SchemaDataType DURATION = new SchemaDataType("duration", XSD, null, ORDERED_FACETS);
    public static final SchemaDataType DATE_TIME = new SchemaDataType("dateTime", XSD, null, ORDERED_FACETS);
    public static final SchemaDataType TIME = new SchemaDataType("time", XSD, null, ORDERED_FACETS);
    public static final SchemaDataType DATE = new SchemaDataType("date", XSD, null, ORDERED_FACETS);
    public static final SchemaDataType G_YEAR = new SchemaDataType("gYear", XSD, null, ORDERED_FACETS);
    public static final SchemaDataType ANY_URI = new SchemaDataType("anyURI", XSD, null, STRING_FACETS);

    /**
     * XHTML content, the type whose value is copied rather than read: it lives in no XSD namespace
     * and takes no facets and no default value.
     */
    public static final SchemaDataType XHTML = new SchemaDataType("xhtml", null, null, 0);
    /**
     * Three more names for the same XHTML instance.
     */
    public static final SchemaDataType NO_NAMESPACE_TYPE = XHTML;
    public static final SchemaDataType COPY = XHTML;
    public static final SchemaDataType NO_DEFAULT_VALUE = XHTML;

    public static final SchemaDataType DEFAULT_BASE_TYPE = STRING;

    /**
     * findBuiltIn returns the first entry with a matching name, so names must stay unique here.
     */
    public static final SchemaDataType[] BUILT_IN_TYPES = {
        STRING,
        new SchemaDataType("normalizedString", XSD, STRING, STRING_FACETS),
        new SchemaDataType("token", XSD, STRING, STRING_FACETS),
        BOOLEAN,
        DECIMAL,
        new SchemaDataType("integer", XSD, DECIMAL, INTEGER_FACETS),
        new SchemaDataType("int", XSD, DECIMAL, INTEGER_FACETS),
        new SchemaDataType("long", XSD, DECIMAL, INTEGER_FACETS),
        new SchemaDataType("nonNegativeInteger", XSD, DECIMAL, INTEGER_FACETS),
        new SchemaDataType("positiveInteger", XSD, DECIMAL, INTEGER_FACETS),
        FLOAT,
        DOUBLE,
        DURATION,
        DATE_TIME,
        DATE,
        TIME,
        G_YEAR,
        ANY_URI,
        XHTML,
    };

    private String name;
    private String namespace;
    private SchemaDataType baseType;
    private SchemaDataType primitiveType;
    private int allowedFacets;

    /**
     * Facet values keyed by code, for every code but enumeration, one value per code.
     */
    private Map facets = new LinkedHashMap();
    /**
     * Enumeration values in the order added, duplicates kept.
     */
    private List enumeration = new ArrayList();

    /**
     * A built-in: its own base type; primitive is null for a primitive type.
     */
    private SchemaDataType(String name, String namespace, SchemaDataType primitive, int allowedFacets)
    {
        this.name = name;
        this.namespace = namespace;
        this.baseType = this;
        // For example integer passes DECIMAL, so its primitive is DECIMAL, while DECIMAL's
        // primitive is itself.
        this.primitiveType = primitive == null ? this : primitive;
        this.allowedFacets = allowedFacets;
    }

    public SchemaDataType(String name, String namespace, SchemaDataType baseType)
    {
        this.name = name;
        this.namespace = namespace;
        this.baseType = baseType;
        this.primitiveType = baseType.getPrimitiveType();
        // the facets follow the built-in of the same name, else the base type
        SchemaDataType builtIn = findBuiltIn(name);
        // For a type named int over DECIMAL, the int built-in's integer mask is used; a name such
        // as price over STRING takes the string mask.
        this.allowedFacets = (builtIn != null ? builtIn : baseType).getAllowedFacets();
    }

    /**
     * Reads an XML Schema simple type: the nearest listed built-in among its ancestors becomes the
     * base, and the facets it adds to that built-in are copied.
     */
    static SchemaDataType fromXS(XSSimpleTypeDefinition xst)
    {
        SchemaDataType base = null;
        XSTypeDefinition t = xst;

        while(t != null)
        {
            // Only types in the XSD namespace whose name is listed count, so xsd:short, absent
            // from the list, passes on to its base, xsd:int.
            if(XSD.equals(t.getNamespace()) && (base = findBuiltIn(t.getName())) != null)
                break;

            // A type that is its own base ends the walk at the top of the hierarchy.
            t = (t == t.getBaseType()) ? null : t.getBaseType();
        }

        if(base == null)
        {
            base = DEFAULT_BASE_TYPE;
            // With no built-in found, the type falls back to string, and t is cleared so that
            // every facet of xst counts as new.
            t = null;
        }

        // The base is the built-in itself, so getTypeName gives its xsd name and the new type
        // equals that built-in.
        SchemaDataType type = new SchemaDataType(base.getName(), XSD, base);

        for(int i = 0; i < XS_FACETS.length; i++)
        {
            String value = xst.getLexicalFacetValue(XS_FACETS[i]);
            String inherited = (t instanceof XSSimpleTypeDefinition) ? ((XSSimpleTypeDefinition)t).getLexicalFacetValue(XS_FACETS[i]) : null;

            // Only facets that differ from the built-in's own are kept: a maxInclusive of 100
            // where the built-in has another value is kept, and a value equal to the built-in's is
            // dropped.
            if(value != null && !value.equals(inherited))
                type.addFacet(FACET_CODES[i], value);
        }

        StringList values = xst.getLexicalEnumeration();

        // Every enumeration value of xst is added, with no comparison against the built-in.
        for(int i = 0; values != null && i < values.getLength(); i++)
            type.addFacet(1, values.item(i));

        return type;
    }

    private static SchemaDataType findBuiltIn(String name)
    {
        for(int i = 0; i < BUILT_IN_TYPES.length; i++)
        {
            if(BUILT_IN_TYPES[i].getName().equals(name))
                return BUILT_IN_TYPES[i];
        }

        return null;
    }

    public String getName()
    {
        return name;
    }

    public SchemaDataType getBaseType()
    {
        return baseType;
    }

    public SchemaDataType getPrimitiveType()
    {
        return primitiveType;
    }

    public int getAllowedFacets()
    {
        return allowedFacets;
    }

    public void addFacet(int code, String value)
    {
        // Enumeration values accumulate; any other code replaces its earlier value.
        if(code == 1)
            enumeration.add(value);
        else
            facets.put(Integer.valueOf(code), value);
    }

    /**
     * The value of a facet, null when it is not set.
     */
    public String getFacet(int code)
    {
        return (String)facets.get(Integer.valueOf(code));
    }

    public List getEnumerationValues()
    {
        return enumeration;
    }

    boolean isXhtml()
    {
        // Compares by name and namespace through equals, so any type whose base is named xhtml
        // with no namespace counts.
        return getBaseType().equals(XHTML);
    }

    boolean hasFacets()
    {
        return facets.size() > 0 || enumeration.size() > 0;
    }

    /**
     * The qualified name of the built-in type, such as xsd:int.
     */
    String getTypeName()
    {
        // Uses the base's name, so a facet-restricted int still gives xsd:int.
        return "xsd:" + getBaseType().getName();
    }

    /**
     * An anonymous xsd:simpleType restricting the built-in type by the facets.
     */
    String toSimpleType()
    {
        StringBuffer sb = new StringBuffer("<xsd:simpleType><xsd:restriction base=\"" + getTypeName() + "\">");

        // Facets are written in the order of FACET_CODES, whatever order they were added in, then
        // the enumeration values. Each value is escaped, so a<b is written as a&lt;b.
        for(int i = 0; i < FACET_CODES.length; i++)
        {
            if(getFacet(FACET_CODES[i]) != null)
                sb.append("<xsd:" + FACET_NAMES[i] + " value=\"" + SchemaNode.escape(getFacet(FACET_CODES[i])) + "\"/>");
        }

        for(Iterator it = enumeration.iterator(); it.hasNext();)
            sb.append("<xsd:enumeration value=\"" + SchemaNode.escape((String)it.next()) + "\"/>");

        sb.append("</xsd:restriction></xsd:simpleType>");
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if(!(o instanceof SchemaDataType))
            return false;

        SchemaDataType other = (SchemaDataType)o;
        // Facets and enumeration are ignored, so a restricted int equals the built-in int;
        // hashCode uses the name alone, which equal types share.
        return name.equals(other.name) && (namespace == null ? other.namespace == null : namespace.equals(other.namespace));
    }

    public int hashCode()
    {
        return name.hashCode();
    }
}
