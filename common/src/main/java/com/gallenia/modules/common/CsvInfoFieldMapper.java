/*
 * Builds a map from field name to a coarse type label (string, boolean, double, integer or
 * unsupported) for a class and its superclasses. The public entry starts mapSupportedFields with
 * no type bindings; that method walks the declared fields, resolves generic type variables through
 * a map carried down the superclass chain, labels each field with toSimpleType and then recurses
 * into the parent.
 */
package com.gallenia.modules.common;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class to extract field names and their simple types from a class type (including inherited fields)
 * for use in CSV schema info.
 */
public class CsvInfoFieldMapper {

    public static HashMap<String, String> getClassFieldsForCsvInfo(Type type) {
        return mapSupportedFields(type, new HashMap<>());
    }

    private static HashMap<String, String> mapSupportedFields(Type type, Map<TypeVariable<?>, Type> typeVarMap) {

        HashMap<String, String> result = new HashMap<>();

        Class<?> rawClass = getRawClass(type);
        // Types with no raw class, such as wildcards or type variables, and Object itself give an
        // empty map.
        if (rawClass == null || rawClass == Object.class)
            return result;

        // Merge the type substitutions; an argument that is a subclass's type variable is
        // replaced by what that variable is bound to
        Map<TypeVariable<?>, Type> localMap = extractTypeArguments(type);
        Map<TypeVariable<?>, Type> combinedMap = new HashMap<>(typeVarMap);
        localMap.forEach((var, arg) -> combinedMap.put(var, resolveTypeVars(arg, typeVarMap)));

        for (Field field : rawClass.getDeclaredFields()) {
                field.setAccessible(true);
                // Static fields are listed too; a field type that stays generic, such as
                // List<String>, is not a Class, so toSimpleType returns null and the field is left
                // out.
                Type fieldType = resolveTypeVars(field.getGenericType(), combinedMap);
                String mapped = toSimpleType(fieldType);
                if (mapped != null)
                    result.put(field.getName(), mapped);
        }

            Type superclassType = rawClass.getGenericSuperclass();
            if (superclassType != null && superclassType != Object.class) {
                // Example: for Child extends Base<Integer>, where Base<T> declares T value, this
                // call gets Base<Integer>, extractTypeArguments binds T to Integer, and value is
                // labelled "double".
                HashMap<String, String> parentMap = mapSupportedFields(superclassType, combinedMap);
                // putAll runs after this class's own fields, so a parent field with the same name
                // overwrites the child's label.
                result.putAll(parentMap);
            }

            // These two names are dropped at every level of the recursion, whichever class
            // declares them.
            result.remove("SourceNamespaceAppId");
            result.remove("NextSimulationTimeUnixMsec");

            return result;
    }

    private static String toSimpleType(Type type) {

        if (type instanceof Class<?>) {
            Class<?> cls = (Class<?>) type;
            if (cls == String.class)
                return "string";
            if (cls == Boolean.class || cls == Boolean.TYPE)
                return "boolean";
            // Every Number subclass, such as BigDecimal or AtomicInteger, and each listed numeric
            // primitive maps to double; char is not listed and falls through to unsupported.
            if (Number.class.isAssignableFrom(cls) || (cls.isPrimitive() &&
                    (cls == int.class || cls == long.class ||
                            cls == float.class || cls == double.class || cls == short.class || cls == byte.class)))
                return "double";
            if (cls.isEnum())
                return "integer";
            return "unsupported";
        }
        return null;
    }

    private static Type resolveTypeVars(Type type, Map<TypeVariable<?>, Type> typeVarMap) {
        if (type instanceof TypeVariable<?>) {
            Type resolved = typeVarMap.get(type);
            // An unbound variable becomes Object, which toSimpleType labels "unsupported".
            return resolved != null ? resolved : Object.class;
        }
        return type;
    }

    private static Class<?> getRawClass(Type type) {
        if (type instanceof Class<?>) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            Type raw = ((ParameterizedType) type).getRawType();
            if (raw instanceof Class<?>)
                return (Class<?>) raw;
        }
        return null;
    }

    private static Map<TypeVariable<?>, Type> extractTypeArguments(Type type) {
        Map<TypeVariable<?>, Type> map = new HashMap<>();
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Type raw = pt.getRawType();
            if (raw instanceof Class<?>) {
                Class<?> rawClass = (Class<?>) raw;
                TypeVariable<?>[] vars = rawClass.getTypeParameters();
                Type[] args = pt.getActualTypeArguments();
                // Pairs each declared type parameter with the argument at the same position.
                for (int i = 0; i < vars.length; i++) {
                    map.put(vars[i], args[i]);
                }
            }
        }
        return map;
    }
}
