/*
 * Translates between PALIO type names and Java classes in both directions. palioToJavaClass
 * matches fourteen exact, case-sensitive names and returns null for anything else.
 * javaClassToPalio compares classes by identity, falls back to "Object[]" for arrays of reference
 * types and otherwise to the Java class name. Every class returned by palioToJavaClass maps back
 * to the same name.
 */
package palio;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import palio.compiler.PalioCode;

/**
 * Default class mapping table for classes in EvvoTix. Maps Palio class names
 * to Java classes and vice-versa.
 *
 */
public class DefaultClassMappingTable {

    /**
     * A null className throws NullPointerException; names such as "string" or "java.lang.String"
     * return null.
     */
    public static Class palioToJavaClass(final String className) {

        if (className.equals("String")) {
            return String.class;
        }
        if (className.equals("Date")) {
            return Date.class;
        }
        if (className.equals("Long")) {
            return Long.class;
        }
        if (className.equals("BigDecimal")) {
            return BigDecimal.class;
        }
        if (className.equals("Boolean")) {
            return Boolean.class;
        }
        if (className.equals("Object[]")) {
            return Object[].class;
        }
        if (className.equals("List")) {
            return List.class;
        }
        if (className.equals("LinkedList")) {
            return LinkedList.class;
        }
        if (className.equals("Collection")) {
            return Collection.class;
        }
        if (className.equals("Enumeration")) {
            return Enumeration.class;
        }
        if (className.equals("Map")) {
            return Map.class;
        }
        if (className.equals("byte[]")) {
            return byte[].class;
        }
        if (className.equals("PalioCode")) {
            return PalioCode.class;
        }
        if (className.equals("Object")) {
            return Object.class;
        }

        return null;
    }

    /**
     * Identity comparison means subclasses are not mapped: ArrayList does not become "List" and
     * falls through to its Java name.
     */
    public static String javaClassToPalio(final Class clazz) {

        if (clazz == String.class) {
            return "String";
        }
        if (clazz == Date.class) {
            return "Date";
        }
        if (clazz == Long.class) {
            return "Long";
        }
        if (clazz == BigDecimal.class) {
            return "BigDecimal";
        }
        if (clazz == Boolean.class) {
            return "Boolean";
        }
        if (clazz == List.class) {
            return "List";
        }
        if (clazz == LinkedList.class) {
            return "LinkedList";
        }
        if (clazz == Collection.class) {
            return "Collection";
        }
        if (clazz == Enumeration.class) {
            return "Enumeration";
        }
        if (clazz == Map.class) {
            return "Map";
        }
        if (clazz == byte[].class) {
            return "byte[]";
        }
        if (clazz == PalioCode.class) {
            return "PalioCode";
        }
        if (clazz == Object.class) {
            return "Object";
        }
        // non explicit class mapping, just check for general arrays
        if (clazz.isArray() && !clazz.getComponentType().isPrimitive()) {
            return "Object[]";
        }

        return clazz.getName();
    }
}
