/*
 * Uses reflection to map each field name of a type, including fields declared in its superclasses,
 * to a simple category: "string", "boolean" or "number". Generic type arguments are carried down
 * the class hierarchy, so a field typed by a type variable takes the concrete argument a subclass
 * supplied; an unresolved variable becomes Object and the field is dropped. Fields of any other
 * type are left out, and two fixed names are removed. For example, with A<T> holding T x and B
 * extends A<String> holding int n, mapping B.class gives n as number, then x as string through the
 * binding T to String.
 */
package com.gallenia.modules.common;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.HashMap;
import java.util.Map;

public class WidgetFieldMapper
{
    public static HashMap<String, String> getClassFieldsForWidgets(Type type)
    {
        // Starts with no bindings, so when a raw Class with its own type parameters is passed,
        // fields typed by those parameters resolve to Object and are skipped; passing a
        // ParameterizedType supplies the arguments.
        return mapSupportedFields(type, new HashMap<>());
    }

    private static HashMap<String, String> mapSupportedFields(Type type, Map<TypeVariable<?>, Type> typeVarMap)
    {
        HashMap<String, String> result = new HashMap<>();
        Class<?> rawClass = getRawClass(type);
        // Null covers types that are neither a Class nor a ParameterizedType, such as wildcards or
        // type variables, and yields an empty map; reaching Object ends the recursion.
        if (rawClass == null || rawClass == Object.class)
            return result;

        Map<TypeVariable<?>, Type> localMap = extractTypeArguments(type);
        // Bindings passed down from the subclass come first. This level's own type arguments are
        // added over them, each resolved through those bindings when it is a subclass's variable.
        Map<TypeVariable<?>, Type> combinedMap = new HashMap<>(typeVarMap);
        localMap.forEach((var, arg) -> combinedMap.put(var, resolveTypeVars(arg, typeVarMap)));

        // getDeclaredFields returns this class's own fields, static ones included, but not
        // inherited ones; those are added by the superclass recursion below.
        for (Field field : rawClass.getDeclaredFields()) {
            field.setAccessible(true);
            // Only a bare type variable is replaced; a field such as List<T> stays parameterized
            // and toSimpleType rejects it.
            Type fieldType = resolveTypeVars(field.getGenericType(), combinedMap);

            // Map to a simple category, or null if unsupported
            String mapped = toSimpleType(fieldType);
            if (mapped != null) {
                result.put(field.getName(), mapped);
            }
        }

        // Recurse into superclass
        Type superclassType = rawClass.getGenericSuperclass();

        if (superclassType != null && superclassType != Object.class) {
            HashMap<String, String> parentMap = mapSupportedFields(superclassType, combinedMap);
            // putAll lets a superclass field overwrite a subclass field of the same name in the
            // result.
            result.putAll(parentMap);
        }

        // exclude these two fields if they are present
        result.remove("SourceNamespaceAppId");
        // The removal runs at every level of the recursion, after the merge, so these names are
        // excluded wherever they are declared.
        result.remove("NextSimulationTimeUnixMsec");

        return result;
    }

    /** Map a Type to either "string", "boolean", "number", or null. */
    private static String toSimpleType(Type type) {
        if (type instanceof Class<?>) {
            Class<?> cls = (Class<?>) type;
            if (cls == String.class) {
                return "string";
            } else if (cls == Boolean.class || cls == boolean.class) {
                return "boolean";
            } else if (Number.class.isAssignableFrom(cls) || (cls.isPrimitive() && (cls == int.class || cls == long.class || cls == float.class || cls == double.class || cls == short.class || cls == byte.class))) {
                return "number";
            } else if (cls.isEnum()) {
                return "number";
            }
        }
        // Any other type is unsupported
        return null;
    }

    /** Replace TypeVariables with their actual types (or Object if unknown). */
    private static Type resolveTypeVars(Type type, Map<TypeVariable<?>, Type> typeVarMap) {
        if (type instanceof TypeVariable<?>) {
            Type resolved = typeVarMap.get(type);
            // Falling back to Object makes toSimpleType return null, so a field whose variable has
            // no binding is silently left out.
            return resolved != null ? resolved : Object.class;
        }
        return type;
    }

    private static Class<?> getRawClass(Type type)
    {
        if (type instanceof Class<?>) {
            return (Class<?>) type;
        } else if (type instanceof ParameterizedType) {
            Type raw = ((ParameterizedType) type).getRawType();
            if (raw instanceof Class<?>)
                return (Class<?>) raw;
        }
        return null;
    }

    private static Map<TypeVariable<?>, Type> extractTypeArguments(Type type)
    {
        Map<TypeVariable<?>, Type> map = new HashMap<>();
        if (type instanceof ParameterizedType) {
            ParameterizedType pt = (ParameterizedType) type;
            Type raw = pt.getRawType();
            if (raw instanceof Class<?>) {
                Class<?> rawClass = (Class<?>) raw;
                TypeVariable<?>[] vars = rawClass.getTypeParameters();
                Type[] args = pt.getActualTypeArguments();
                // Variables and actual arguments are paired by position, so the first declared
                // parameter binds to the first argument.
                for (int i = 0; i < vars.length; i++) {
                    map.put(vars[i], args[i]);
                }
            }
        }
        return map;
    }
}
