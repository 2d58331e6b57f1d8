/*
 * Converts between Atom XML streams and model objects by reflection over @Key fields. parse reads
 * the root element into a new instance through parseElement, which looks each attribute and child
 * element up in the key map from keyFields, and recurses through parseChild for nested objects and
 * readText for plain values. serializeEntry walks the same key map outward through writeFields and
 * writeElement. changedKeys picks the keys that serializeEntry then limits its output to.
 * NAMESPACES is the prefix table used in both directions.
 */
package com.google.api.services.picasa;

import android.util.Xml;

import com.google.api.client.util.Key;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps Atom XML to and from the model classes through their @Key fields. A key is
 * "prefix:name" for an element of a namespace below (no prefix: the Atom namespace), and starts
 * with "@" for an attribute. Elements without a matching field are skipped.
 */
final class AtomXml {
    static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    static final String GD_NS = "http://schemas.google.com/g/2005";

    /**
     * Looked up by prefix when writing (namespaceOf) and searched by URI when reading (keyOf); the
     * empty prefix stands for Atom, so unprefixed keys resolve to ATOM_NS.
     */
    private static final Map<String, String> NAMESPACES = new HashMap<String, String>();

    static {
        NAMESPACES.put("", ATOM_NS);
        NAMESPACES.put("gd", GD_NS);
        NAMESPACES.put("gphoto", "http://schemas.google.com/photos/2007");
        NAMESPACES.put("media", "http://search.yahoo.com/mrss/");
        NAMESPACES.put("openSearch", "http://a9.com/-/spec/opensearch/1.1/");
        NAMESPACES.put("app", "http://www.w3.org/2007/app");
    }

    private AtomXml() {
    }

    /**
     * Parses the root element of the stream into a new instance of type.
     */
    static <T> T parse(InputStream in, String charset, Class<T> type) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Without namespace processing getNamespace would not return URIs, so keyOf could not
            // build keys such as "gphoto:access".
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, charset);
            if (parser.nextTag() != XmlPullParser.START_TAG) {
                throw new IOException("No root element");
            }
            // Needs an accessible no-arg constructor; failures surface as IOException below.
            T result = type.newInstance();
            parseElement(parser, result);
            return result;
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    /**
     * Writes obj as an Atom entry. With keys given, only the fields with those keys are written
     * and listed in gd:fields, which makes it a partial update; null keys writes every field.
     */
    static byte[] serializeEntry(Object obj, Collection<String> keys) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out, "UTF-8");
        serializer.startDocument("UTF-8", null);
        // Each prefix is declared on the entry so nested elements reuse it; the empty prefix makes
        // Atom the default namespace, so Atom elements come out unprefixed.
        for (Map.Entry<String, String> ns : NAMESPACES.entrySet()) {
            serializer.setPrefix(ns.getKey(), ns.getValue());
        }
        serializer.startTag(ATOM_NS, "entry");
        if (keys != null) {
            StringBuilder fields = new StringBuilder();
            for (String key : keys) {
                // Comma-joined in the collection's order, e.g. ["title", "gphoto:access"] gives
                // "title,gphoto:access".
                fields.append(fields.length() > 0 ? "," : "").append(key);
            }
            serializer.attribute(GD_NS, "fields", fields.toString());
        }
        try {
            writeFields(serializer, obj, keys);
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
        serializer.endTag(ATOM_NS, "entry");
        serializer.endDocument();
        return out.toByteArray();
    }

    /**
     * Keys of the plain value elements (text, numbers, flags) whose values differ between the two
     * objects. Attributes (the etag), nested elements and lists are not compared.
     */
    static List<String> changedKeys(Object original, Object patched) throws IOException {
        List<String> keys = new ArrayList<String>();
        try {
            // Fields come from patched's class; if original is not an instance of a class
            // declaring them, field.get throws IllegalArgumentException, wrapped below.
            for (Map.Entry<String, Field> e : keyFields(patched.getClass()).entrySet()) {
                Field field = e.getValue();
                if (e.getKey().startsWith("@") || !isValueType(field.getType())) {
                    continue;
                }
                Object a = field.get(original);
                Object b = field.get(patched);
                // Null-safe: null against "x" counts as changed, two nulls do not; primitive
                // fields are boxed, so an int numPhotos of 3 and 3 compare equal.
                if (a == null ? b != null : !a.equals(b)) {
                    keys.add(e.getKey());
                }
            }
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return keys;
    }

    private static void parseElement(XmlPullParser parser, Object dest)
            throws XmlPullParserException, IOException {
        Map<String, Field> fields = keyFields(dest.getClass());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // Attribute keys are "@" plus keyOf, e.g. gd:etag gives "@gd:etag" and an unprefixed
            // rel gives "@rel".
            Field field = fields.get("@" + keyOf(parser.getAttributeNamespace(i), parser.getAttributeName(i)));
            if (field != null && isValueType(field.getType())) {
                setValue(dest, field, parser.getAttributeValue(i));
            }
        }
        // Each branch consumes its child up to its end tag, so nextTag next returns this element's
        // END_TAG and the loop stops; non-whitespace text directly inside an object element makes
        // nextTag throw.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            Field field = fields.get(keyOf(parser.getNamespace(), parser.getName()));
            if (field == null) {
                // readText reads up to the matching end tag, so unknown elements and their
                // subtrees are passed over.
                readText(parser); // skips the element
            } else if (List.class.isAssignableFrom(field.getType())) {
                // The field has to be declared with a concrete type argument, e.g. List<Link>
                // gives Link.
                Class<?> itemType = (Class<?>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
                Object item = isValueType(itemType) ? readText(parser) : parseChild(parser, itemType);
                // Items are appended in document order to the list already in the field, or to a
                // new one.
                listOf(dest, field).add(item);
            } else if (isValueType(field.getType())) {
                setValue(dest, field, readText(parser));
            } else {
                set(dest, field, parseChild(parser, field.getType()));
            }
        }
    }

    private static Object parseChild(XmlPullParser parser, Class<?> type)
            throws XmlPullParserException, IOException {
        try {
            Object child = type.newInstance();
            parseElement(parser, child);
            return child;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    /**
     * Text of the current element, ignoring nested elements; ends on its end tag.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        // Depth 1 is the current start tag; for <title>a<b>x</b>c</title> only "a" and "c" are at
        // depth 1, giving "ac".
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT && depth == 1) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new IOException("Unexpected end of document");
            }
        }
        return text.toString().trim();
    }

    private static void writeFields(XmlSerializer serializer, Object obj, Collection<String> keys)
            throws IOException, IllegalAccessException {
        Map<String, Field> fields = keyFields(obj.getClass());
        // Attributes have to come before any child element.
        for (Map.Entry<String, Field> e : fields.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue().get(obj);
            // Attributes are written only when non-null and selected; as changedKeys never returns
            // "@" keys, a partial update carries no attributes at this level.
            if (key.startsWith("@") && value != null && (keys == null || keys.contains(key))) {
                String name = key.substring(1);
                // An unprefixed attribute like "@rel" gets no namespace; "@gd:etag" is written in
                // GD_NS.
                serializer.attribute(name.indexOf(':') < 0 ? null : namespaceOf(name), localOf(name), String.valueOf(value));
            }
        }
        for (Map.Entry<String, Field> e : fields.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue().get(obj);
            // keys filters only the top level; nested objects are written with null keys at
            // writeElement.
            if (key.startsWith("@") || value == null || (keys != null && !keys.contains(key))) {
                continue;
            }
            // A list becomes repeated sibling elements of the same name, the form parseElement
            // appends back into a list.
            if (value instanceof List) {
                for (Object item : (List<?>) value) {
                    writeElement(serializer, key, item);
                }
            } else {
                writeElement(serializer, key, value);
            }
        }
    }

    private static void writeElement(XmlSerializer serializer, String key, Object value)
            throws IOException, IllegalAccessException {
        String ns = namespaceOf(key);
        serializer.startTag(ns, localOf(key));
        // Value types become text content; other objects recurse with all their fields.
        if (isValueType(value.getClass())) {
            serializer.text(String.valueOf(value));
        } else {
            writeFields(serializer, value, null);
        }
        serializer.endTag(ns, localOf(key));
    }

    /**
     * The @Key fields of type and its superclasses, by key, in declaration order.
     */
    private static Map<String, Field> keyFields(Class<?> type) {
        Map<String, Field> fields = new LinkedHashMap<String, Field>();
        // Starts at the given class and climbs, so a subclass field is seen before a superclass
        // field.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Key key = field.getAnnotation(Key.class);
                if (key == null || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // "##default" is the annotation's default, meaning no explicit key: the field name
                // is used.
                String name = "##default".equals(key.value()) ? field.getName() : key.value();
                // On a duplicate key the first field met, the most derived one, wins.
                if (!fields.containsKey(name)) {
                    // Lets get and set reach fields that are not public.
                    field.setAccessible(true);
                    fields.put(name, field);
                }
            }
        }
        return fields;
    }

    private static String keyOf(String namespace, String name) {
        // Elements with no namespace or the Atom namespace give bare names, matching unprefixed
        // keys like "title".
        if (namespace == null || namespace.length() == 0 || ATOM_NS.equals(namespace)) {
            return name;
        }
        for (Map.Entry<String, String> ns : NAMESPACES.entrySet()) {
            if (ns.getValue().equals(namespace)) {
                return ns.getKey() + ":" + name;
            }
        }
        // A namespace not in the table gives "{uri}name", which only matches a key written that
        // way.
        return "{" + namespace + "}" + name;
    }

    private static String namespaceOf(String key) {
        int colon = key.indexOf(':');
        // "gphoto:access" gives the photos URI; "title" has no colon and gives ATOM_NS.
        return NAMESPACES.get(colon < 0 ? "" : key.substring(0, colon));
    }

    private static String localOf(String key) {
        // With no colon indexOf is -1, so the whole key is kept; "media:group" gives "group".
        return key.substring(key.indexOf(':') + 1);
    }

    private static boolean isValueType(Class<?> type) {
        // Primitives, String, any Number subclass and Boolean count as plain values, read and
        // written as text.
        return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
                || type == Boolean.class;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listOf(Object dest, Field field) throws IOException {
        try {
            List<Object> list = (List<Object>) field.get(dest);
            if (list == null) {
                list = new ArrayList<Object>();
                // The new list is stored in the field so later items of the same element name join
                // it.
                field.set(dest, list);
            }
            return list;
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    /**
     * Converts text to the field's type; text that is not a valid number leaves the field as it was.
     */
    private static void setValue(Object dest, Field field, String text) throws IOException {
        Class<?> type = field.getType();
        Object value = text;
        try {
            // Text is trimmed before conversion, e.g. " 42 " becomes 42; String fields keep the
            // text as given, which readText has already trimmed but attributes have not.
            if (type == int.class || type == Integer.class) {
                value = Integer.valueOf(text.trim());
            } else if (type == long.class || type == Long.class) {
                value = Long.valueOf(text.trim());
            } else if (type == boolean.class || type == Boolean.class) {
                // Boolean.valueOf never throws: anything but "true", ignoring case, gives false.
                value = Boolean.valueOf(text.trim());
            } else if (type == float.class || type == Float.class) {
                value = Float.valueOf(text.trim());
            } else if (type == double.class || type == Double.class) {
                value = Double.valueOf(text.trim());
            }
        } catch (NumberFormatException e) {
            // Invalid numeric text, e.g. "abc" for an int field, keeps the field's earlier or
            // default value.
            return;
        }
        set(dest, field, value);
    }

    private static void set(Object dest, Field field, Object value) throws IOException {
        try {
            // Access failures become IOException, like every other reflection failure here.
            field.set(dest, value);
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }
}
