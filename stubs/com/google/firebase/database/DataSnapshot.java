/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (a server, not served here): a node's key
 * and value. getValue() gives Maps (whose toString() is JSON) and String/Long/Double/Boolean
 * leaves; getValue(Class) also fills beans through their public no-arg constructor and setters.
 */
package com.google.firebase.database;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        // Children come in the stored map's iteration order, whereas Firebase orders them by key.
        if (value instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot((String) e.getKey(), e.getValue()));
        return children;
    }

    public Object getValue() {
        return plain(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) convert(value, valueType);
    }

    private static Object plain(Object v) {
        if (!(v instanceof Map))
            return v;
        Map<String, Object> copy = new JsonMap();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
            copy.put((String) e.getKey(), plain(e.getValue()));
        return copy;
    }

    private static Object convert(Object v, Type type) {
        Class<?> c = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (v == null || c == Object.class)
            return plain(v);
        if (c == String.class && v instanceof String || (c == Boolean.class || c == boolean.class) && v instanceof Boolean)
            return v;
        if (v instanceof Number) {
            Number n = (Number) v;
            if (c == Long.class || c == long.class)
                return n.longValue();
            if (c == Integer.class || c == int.class)
                return n.intValue();
            if (c == Double.class || c == double.class)
                return n.doubleValue();
        }
        if (v instanceof Map && Map.class.isAssignableFrom(c)) {
            Type valueType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[1] : Object.class;
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                map.put((String) e.getKey(), convert(e.getValue(), valueType));
            return map;
        }
        if (v instanceof Map && !c.isPrimitive() && !c.getName().startsWith("java."))
            return bean((Map<?, ?>) v, c);
        throw new DatabaseException("Failed to convert a value of type " + v.getClass().getName() + " to " + c.getName());
    }

    /** Fills a bean by its setters; a setter's key is its name after "set", leading capitals lower-cased. */
    private static Object bean(Map<?, ?> v, Class<?> c) {
        try {
            Object bean = c.getConstructor().newInstance();
            // Only setters are used; Firebase also fills public fields and logs keys that match no
            // property.
            for (Method m : c.getMethods()) {
                String name = m.getName();
                if (!name.startsWith("set") || name.length() == 3 || m.getParameterTypes().length != 1
                        || Modifier.isStatic(m.getModifiers()))
                    continue;
                int upper = 3;
                while (upper < name.length() && Character.isUpperCase(name.charAt(upper)))
                    upper++;
                Object child = v.get(name.substring(3, upper).toLowerCase() + name.substring(upper));
                if (child != null)
                    m.invoke(bean, convert(child, m.getGenericParameterTypes()[0]));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Cannot fill " + c.getName() + ": " + e);
        }
    }

    /** A node as a Map whose toString() is JSON, so it can be parsed back with JSONObject. */
    private static class JsonMap extends LinkedHashMap<String, Object> {
        @Override
        public String toString() {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<String, Object> e : entrySet()) {
                if (out.length() > 1)
                    out.append(',');
                Object v = e.getValue();
                out.append(JSONObject.quote(e.getKey())).append(':')
                        .append(v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v));
            }
            return out.append('}').toString();
        }
    }
}
