package com.gallenia.modules.common;

import com.scaleout.client.GridConnection;
import com.scaleout.client.util.NetUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for finding the local gateway address, filling objects from parsed JSON maps by
 * reflection, and framing messages in native byte order.
 */
public class Util {

    public static final Logger LOGGER = LogManager.getLogger(Util.class);

    /**
     * Returns null, like getLocalAddressAsBytes, when no gateway is local.
     */
    public static String getLocalAddressAsHexString(GridConnection connection){
        byte[] bytes = Util.getLocalAddressAsBytes(connection);
        return bytes == null ? null : bytesToHex(bytes);
    }

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    /**
     * Output is always exactly twice the input length, in upper case; an empty array gives an
     * empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Bytes are signed in Java, so the mask turns -1 into 255; without it v >>> 4 on a
            // negative byte would index far past the 16-entry table.
            int v = bytes[j] & 0xFF;
            // Worked example: byte 0xAF gives v = 175, so the high nibble 10 maps to 'A' and the
            // low nibble 15 maps to 'F'.
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static InetSocketAddress getLocalAddress(GridConnection connection){
        final Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();
        InetSocketAddress localAddress = null;

        // The loop does not stop at the first match, so when several gateways are local the last
        // one wins.
        for (InetSocketAddress address : connection.getActiveGateways()) {
            if (localInterfaces.contains(address.getAddress())) {
                localAddress = address;
            }
        }
        if(localAddress != null){
            return localAddress;
        }
        LOGGER.error("Can't find local server address... exiting.");
        // Returns null rather than throwing; callers must check for it.
        return null;
    }

    /**
     * Same lookup as getLocalAddress, with the address packed into a 4-byte int.
     */
    public static byte[] getLocalAddressAsBytes(GridConnection connection){
        final Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();
        InetSocketAddress localAddress = null;

        for (InetSocketAddress address : connection.getActiveGateways()) {
            if (localInterfaces.contains(address.getAddress())) {
                localAddress = address;
            }
        }
        if(localAddress != null){
            return ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(NetUtils.iPAddressToUInt(localAddress.getAddress())).array();
        }
        LOGGER.error("Can't find local server address... exiting.");
        return null;
    }

    /**
     * Same lookup as getLocalAddress, returning only the textual host address.
     */
    public static String getLocalAddressAsString(GridConnection connection){
        final Set<InetAddress> localInterfaces = NetUtils.getLocalInterfaces();
        InetSocketAddress localAddress = null;

        for (InetSocketAddress address : connection.getActiveGateways()) {
            if (localInterfaces.contains(address.getAddress())) {
                localAddress = address;
            }
        }
        if(localAddress != null){
            return localAddress.getAddress().getHostAddress();
        }
        LOGGER.error("Can't find local server address... exiting.");
        return null;
    }

    /**
     * Builds rawClass<paramClass> for APIs that take a Type; there is a single type argument, and
     * the null owner marks a top-level type.
     */
    public static Type getParameterizedType(final Class<?> rawClass, final Class<?> paramClass) {
        return new ParameterizedType() {
            @Override public Type[] getActualTypeArguments() { return new Type[] { paramClass }; }
            @Override public Type getRawType() { return rawClass; }
            @Override public Type getOwnerType() { return null; }
        };
    }

    /**
     * The returned future is already completed exceptionally, so get and join throw with t as the
     * cause.
     */
    public static <T> CompletableFuture<T> failedFuture(Throwable t) {
        CompletableFuture<T> future = new CompletableFuture<>();
        future.completeExceptionally(t);
        return future;
    }

    /**
     * Fills instance from a map of field name to parsed JSON value. Fields are set on instance
     * even when private. Nested maps become new objects through a public no-argument constructor
     * of the field's type. Base-class fields are set in a second pass.
     */
    public static Object hydrateObjectInstance(Map<String, Object> jsonValues, Object instance, Class<?> clazz) throws Exception {
        LOGGER.info("Attempting to assign values to fields: " + clazz.getName());
        Map<String, Object> superClassFields = new HashMap<>();
        //Loop over all entries in the map and attempt to hydrate it
        for (Map.Entry<String, Object> entry : jsonValues.entrySet()) {
            // Any exception for one entry (unknown field, failed cast, failed parse) is caught
            // below, so the other entries are still assigned.
            try{
                //Base class properties are assigned in the superclass pass below
                if("Model".equals(entry.getKey()) || "Id".equals(entry.getKey()) || "SourceNamespaceAppId".equals(entry.getKey()) || "NextSimulationTimeUnixMsec".equals(entry.getKey())){
                    superClassFields.put(entry.getKey(), entry.getValue());
                }
                else{
                    Object propValue = null; //Will be set with the final value

                    // The JSON key must match the declared Java field name exactly, including
                    // case; inherited fields are not found here.
                    Field field = clazz.getDeclaredField(entry.getKey());
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType(); //Type of this particular field

                    //If our field is a map
                    if(Map.class.isAssignableFrom(fieldType)){

                        //Get the value of the generic type because it is a map
                        ParameterizedType t = (ParameterizedType) field.getGenericType();

                        // The field must be declared with concrete type arguments; a raw Map fails
                        // the cast above and the entry is deferred.
                        Type keyType = t.getActualTypeArguments()[0];
                        Type valType = t.getActualTypeArguments()[1];

                        //The above types (an interface type) do not allow us to create a new instance for later assignment, so we need to get their classes
                        Class<?> keyClass = Class.forName(keyType.getTypeName());
                        // Class.forName needs a plain class name, so a nested generic argument
                        // such as List<String> fails here and the entry is deferred.
                        Class<?> valClass = Class.forName(valType.getTypeName());

                        //Create a new instance of the map type
                        Map userMap = (Map) fieldType.getConstructor().newInstance();

                        //Cast out untyped value
                        HashMap<?, ?> untypedmap = (HashMap<?, ?>) entry.getValue();

                        //Loop over each entry in the map and attempt to populate the values
                        for (Map.Entry<?, ?> untypedEntry : untypedmap.entrySet()) {
                            //Holds the key instance we will use
                            Object keyInstance = null;
                            //Holds the value instance we will use
                            Object valInstance = null;

                            //If the key is actually a map, we will instantiate what we know it to be, and attempt to hydrate it with the returned JSON values
                            if(untypedEntry.getKey() instanceof Map){
                                // A map key is built from keyClass, so keyClass needs a public
                                // no-argument constructor.
                                keyInstance = keyClass.getConstructor().newInstance();
                            }
                            //If the key is not a map, we can just hydrate the values directly without another instance
                            else{
                                // A key that is not a map must already be an instance of keyClass,
                                // because the single-value overload only casts it.
                                keyInstance = untypedEntry.getKey();
                            }
                            //If the value is a map, as with the key,instantiate what we know the value is, and hydrate it with the returned JSON values
                            if(untypedEntry.getValue() instanceof Map){
                                valInstance = valClass.getConstructor().newInstance();
                            }
                            //If the value is not a map, we can just hydrate the values directly without another instance
                            else{
                                // Likewise a plain value must already be an instance of valClass.
                                valInstance = untypedEntry.getValue();
                            }

                            //Hydrate (or assign) the key
                            keyInstance = hydrateObjectInstance(untypedEntry.getKey(), keyInstance, keyClass);
                            //Hydrate (or assign) the value
                            valInstance = hydrateObjectInstance(untypedEntry.getValue(), valInstance, valClass);

                            //Cast them to the class method and put them in the instantiated object
                            userMap.put(keyClass.cast(keyInstance), valClass.cast(valInstance));
                        }
                        //Cast the object to the type
                        propValue = fieldType.cast(userMap);
                    }
                    else if(fieldType.isArray()){
                        // Arrays arrive as a HashMap keyed by decimal index strings. The array
                        // length is the map size, so the keys must be exactly "0" to size-1; for
                        // example {"0": a, "1": b} gives length 2, and a gap makes Array.set
                        // throw.
                        HashMap<String, Object> convertToList = (HashMap<String, Object>) entry.getValue();
                        //Get the array actual type
                        Class<?> actualType = fieldType.getComponentType();

                        //Initialize the array
                        Object array = Array.newInstance(actualType, convertToList.size());

                        //Loop over all the items inside of the array
                        for (Map.Entry<String, Object> mapEntry : convertToList.entrySet()) {
                            //The element value at this position
                            Object userObj = mapEntry.getValue();
                            //If the item is a map of JSON values, we must instantiate the class, and then hydrate it
                            if(mapEntry.getValue() instanceof HashMap){
                                //Instantiate
                                userObj = actualType.getConstructor().newInstance();

                                //Hydrate
                                userObj = hydrateObjectInstance((Map<String, Object>) mapEntry.getValue(), userObj, actualType);
                            }
                            //Cast the object to it's real type
                            Array.set(array, Integer.parseInt(mapEntry.getKey()), actualType.cast(userObj));
                        }
                        //Cast the final array
                        propValue = fieldType.cast(array);
                    }
                    else if(Collection.class.isAssignableFrom(fieldType)){
                        //Get the value of the generic type because it is a collection
                        ParameterizedType t = (ParameterizedType) field.getGenericType();

                        // Only the first type argument is used; the field type itself must be a
                        // concrete collection class with a public no-argument constructor.
                        Type actualType = t.getActualTypeArguments()[0];

                        //The above types (an interface type) do not allow us to create a new instance for later assignment, so we need to get their classes
                        Class<?> actualClass = Class.forName(actualType.getTypeName());

                        //Cast out untyped value
                        HashMap<String, Object> convertToList = (HashMap<String, Object>) entry.getValue();
                        //Create a new instance of the collection type
                        Collection col = (Collection) fieldType.getConstructor().newInstance();
                        //For each item in the original collection object
                        for (Map.Entry<String, Object> mapEntry : convertToList.entrySet()) {
                            //The element value at this position
                            Object userObj = mapEntry.getValue();
                            //If the item is a map of JSON values, we must instantiate the class, and then hydrate it
                            if(mapEntry.getValue() instanceof Map){
                                //Instantiate
                                userObj = actualClass.getConstructor().newInstance();
                                //Hydrate
                                userObj = hydrateObjectInstance((Map<String, Object>) mapEntry.getValue(), userObj, actualClass);
                            }
                            //Add the object, converted to a usable type
                            col.add(actualClass.cast(userObj));
                        }
                        //Cast final collection
                        propValue = fieldType.cast(col);
                    }
                    //If our field type is a Date
                    else if(fieldType == Date.class){
                        propValue = Date.from(Instant.parse(entry.getValue().toString()));
                    }
                    else if(fieldType.isEnum()){
                        // The value is the constant's ordinal, so "2" selects the third constant;
                        // reordering the enum changes the mapping, and an out-of-range index
                        // defers the entry.
                        propValue = fieldType.getEnumConstants()[Integer.parseInt(entry.getValue().toString())];
                    }
                    //If the field is not a primitive type and the value is a key value pair of other properties
                    else if(!fieldType.isPrimitive() && entry.getValue() instanceof Map){
                        //Cast the other properties
                        Map<String, Object> props = (Map<String, Object>) entry.getValue();
                        //Instantiate the object
                        Object userObj = fieldType.getConstructor().newInstance();
                        //Hydrate it
                        userObj = hydrateObjectInstance(props, userObj, fieldType);
                        //Cast it to the class type
                        propValue = fieldType.cast(userObj);
                    }
                    //If its not a primitive type or a map then we simply cast it
                    else if(!fieldType.isPrimitive() && !(entry.getValue() instanceof Map)){
                        // Boxed types must match exactly: an Integer value for a Long field throws
                        // ClassCastException.
                        propValue = fieldType.cast(entry.getValue());
                    }
                    //If the field is a primitive type, we can just assign it
                    else{
                        propValue = entry.getValue();
                    }

                    // Primitives go through toString and parse, so a value of 3.0 for an int field
                    // gives "3.0" and a NumberFormatException.
                    if(fieldType.isPrimitive()){
                        String primitive = fieldType.getName();
                        if(primitive.compareTo("double") == 0){
                            field.setDouble(instance, Double.parseDouble(propValue.toString()));
                        }
                        else if(primitive.compareTo("int") == 0){
                            field.setInt(instance, Integer.parseInt(propValue.toString()));
                        }
                        else if(primitive.compareTo("short") == 0){
                            field.setShort(instance, Short.parseShort(propValue.toString()));
                        }
                        else if(primitive.compareTo("long") == 0){
                            field.setLong(instance, Long.parseLong(propValue.toString()));
                        }
                        else if(primitive.compareTo("float") == 0){
                            field.setFloat(instance, Float.parseFloat(propValue.toString()));
                        }
                        else if(primitive.compareTo("boolean") == 0){
                            // Any text other than "true", ignoring case, sets false.
                            field.setBoolean(instance, Boolean.parseBoolean(propValue.toString()));
                        }
                        else if(primitive.compareTo("char") == 0){
                            // char and byte are not parsed; the value must already be a Character
                            // or a Byte.
                            field.setChar(instance, (Character) propValue);
                        }
                        else if(primitive.compareTo("byte") == 0){
                            field.setByte(instance, (Byte) propValue);
                        }
                    }
                    else{
                        // Reference fields are set directly; a null propValue clears the field.
                        field.set(instance, propValue);
                    }
                }
            //If we can't find the field in the instance we are hydrating, we will add it to the "parent class" list
            }
            catch(Exception e){
                // Failed entries are deferred to the superclass pass instead of aborting, because
                // the field may be declared on a base class.
                LOGGER.error("Could not assign value to field: {}-{}; attempting to add to superclazz", entry.getKey(), entry.getValue(), e);
                superClassFields.put(entry.getKey(), entry.getValue());
            }
        }

        // Walks from the direct superclass upward and stops before Object, trying every deferred
        // entry on each level, so a base field is set at whichever level declares it.
        for(Class<?> superClass = clazz.getSuperclass(); superClass != null && superClass != Object.class; superClass = superClass.getSuperclass()) {
            // An entry that fails on one level stays in the map and is tried again on the next
            // level up; if no level declares it, it is only logged.
            for (Map.Entry<String, Object> entry : superClassFields.entrySet()) {
                try{
                    Object propValue = null; //Will be set with the final value

                    Field field = superClass.getDeclaredField(entry.getKey());
                    field.setAccessible(true);
                    Class<?> fieldType = field.getType(); //Type of this particular field

                    //If our field is a map
                    if(Map.class.isAssignableFrom(fieldType)){

                        //Get the value of the generic type because it is a map
                        ParameterizedType t = (ParameterizedType) field.getGenericType();

                        Type keyType = t.getActualTypeArguments()[0];
                        Type valType = t.getActualTypeArguments()[1];

                        //The above types (an interface type) do not allow us to create a new instance for later assignment, so we need to get their classes
                        Class<?> keyClass = Class.forName(keyType.getTypeName());
                        Class<?> valClass = Class.forName(valType.getTypeName());

                        //Create a new instance of the map type
                        Map userMap = (Map) fieldType.getConstructor().newInstance();

                        //Cast out untyped value
                        HashMap<?, ?> untypedmap = (HashMap<?, ?>) entry.getValue();

                        //Loop over each entry in the map and attempt to populate the values
                        for (Map.Entry<?, ?> untypedEntry : untypedmap.entrySet()) {
                            //Holds the key instance we will use
                            Object keyInstance = null;
                            //Holds the value instance we will use
                            Object valInstance = null;

                            //If the key is actually a map, we will instantiate what we know it to be, and attempt to hydrate it with the returned JSON values
                            if(untypedEntry.getKey() instanceof Map){
                                keyInstance = keyClass.getConstructor().newInstance();
                            }
                            //If the key is not a map, we can just hydrate the values directly without another instance
                            else{
                                keyInstance = untypedEntry.getKey();
                            }
                            //If the value is a map, as with the key,instantiate what we know the value is, and hydrate it with the returned JSON values
                            if(untypedEntry.getValue() instanceof Map){
                                valInstance = valClass.getConstructor().newInstance();
                            }
                            //If the value is not a map, we can just hydrate the values directly without another instance
                            else{
                                valInstance = untypedEntry.getValue();
                            }

                            //Hydrate (or assign) the key
                            keyInstance = hydrateObjectInstance(untypedEntry.getKey(), keyInstance, keyClass);
                            //Hydrate (or assign) the value
                            valInstance = hydrateObjectInstance(untypedEntry.getValue(), valInstance, valClass);

                            //Cast them to the class method and put them in the instantiated object
                            userMap.put(keyClass.cast(keyInstance), valClass.cast(valInstance));
                        }
                        //Cast the object to the type
                        propValue = fieldType.cast(userMap);
                    }
                    else if(fieldType.isArray()){
                        HashMap<String, Object> convertToList = (HashMap<String, Object>) entry.getValue();
                        //Get the array actual type
                        Class<?> actualType = fieldType.getComponentType();

                        //Initialize the array
                        Object array = Array.newInstance(actualType, convertToList.size());

                        //Loop over all the items inside of the array
                        for (Map.Entry<String, Object> mapEntry : convertToList.entrySet()) {
                            //The element value at this position
                            Object userObj = mapEntry.getValue();
                            //If the item is a map of JSON values, we must instantiate the class, and then hydrate it
                            if(mapEntry.getValue() instanceof HashMap){
                                //Instantiate
                                userObj = actualType.getConstructor().newInstance();

                                //Hydrate
                                userObj = hydrateObjectInstance((Map<String, Object>) mapEntry.getValue(), userObj, actualType);
                            }
                            //Cast the object to it's real type
                            Array.set(array, Integer.parseInt(mapEntry.getKey()), actualType.cast(userObj));
                        }
                        //Cast the final array
                        propValue = fieldType.cast(array);
                    }
                    else if(Collection.class.isAssignableFrom(fieldType)){
                        //Get the value of the generic type because it is a collection
                        ParameterizedType t = (ParameterizedType) field.getGenericType();

                        Type actualType = t.getActualTypeArguments()[0];

                        //The above types (an interface type) do not allow us to create a new instance for later assignment, so we need to get their classes
                        Class<?> actualClass = Class.forName(actualType.getTypeName());

                        //Cast out untyped value
                        HashMap<String, Object> convertToList = (HashMap<String, Object>) entry.getValue();
                        //Create a new instance of the collection type
                        Collection col = (Collection) fieldType.getConstructor().newInstance();
                        //For each item in the original collection object
                        for (Map.Entry<String, Object> mapEntry : convertToList.entrySet()) {
                            //The element value at this position
                            Object userObj = mapEntry.getValue();
                            //If the item is a map of JSON values, we must instantiate the class, and then hydrate it
                            if(mapEntry.getValue() instanceof Map){
                                //Instantiate
                                userObj = actualClass.getConstructor().newInstance();
                                //Hydrate
                                userObj = hydrateObjectInstance((Map<String, Object>) mapEntry.getValue(), userObj, actualClass);
                            }
                            //Add the object, converted to a usable type
                            col.add(actualClass.cast(userObj));
                        }
                        //Cast final collection
                        propValue = fieldType.cast(col);
                    }
                    //If our field type is a Date
                    else if(fieldType == Date.class){
                        propValue = Date.from(Instant.parse(entry.getValue().toString()));
                    }
                    else if(fieldType.isEnum()){
                        propValue = fieldType.getEnumConstants()[Integer.parseInt(entry.getValue().toString())];
                    }
                    //If the field is not a primitive type and the value is a key value pair of other properties
                    else if(!fieldType.isPrimitive() && entry.getValue() instanceof Map){
                        //Cast the other properties
                        Map<String, Object> props = (Map<String, Object>) entry.getValue();
                        //Instantiate the object
                        Object userObj = fieldType.getConstructor().newInstance();
                        //Hydrate it
                        userObj = hydrateObjectInstance(props, userObj, fieldType);
                        //Cast it to the class type
                        propValue = fieldType.cast(userObj);
                    }
                    //If its not a primitive type or a map then we simply cast it
                    else if(!fieldType.isPrimitive() && !(entry.getValue() instanceof Map)){
                        propValue = fieldType.cast(entry.getValue());
                    }
                    //If the field is a primitive type, we can just assign it
                    else{
                        propValue = entry.getValue();
                    }

                    if(fieldType.isPrimitive()){
                        String primitive = fieldType.getName();
                        if(primitive.compareTo("double") == 0){
                            field.setDouble(instance, Double.parseDouble(propValue.toString()));
                        }
                        else if(primitive.compareTo("int") == 0){
                            field.setInt(instance, Integer.parseInt(propValue.toString()));
                        }
                        else if(primitive.compareTo("short") == 0){
                            field.setShort(instance, Short.parseShort(propValue.toString()));
                        }
                        else if(primitive.compareTo("long") == 0){
                            field.setLong(instance, Long.parseLong(propValue.toString()));
                        }
                        else if(primitive.compareTo("float") == 0){
                            field.setFloat(instance, Float.parseFloat(propValue.toString()));
                        }
                        else if(primitive.compareTo("boolean") == 0){
                            field.setBoolean(instance, Boolean.parseBoolean(propValue.toString()));
                        }
                        else if(primitive.compareTo("char") == 0){
                            field.setChar(instance, (Character) propValue);
                        }
                        else if(primitive.compareTo("byte") == 0){
                            field.setByte(instance, (Byte) propValue);
                        }
                    }
                    else{
                        field.set(instance, propValue);
                    }
                }
                catch(Exception e){
                    // Logged once per superclass level that does not declare the field.
                    LOGGER.error("Could not assign value to field" +  entry.getKey() +  entry.getValue(), e);
                    superClassFields.put(entry.getKey(), entry.getValue());
                }
            }
        }

        return instance;
    }

    /**
     * Converts one parsed value to valueType. A map value recurses into the map overload using the
     * given instance; the value must not be null, since both toString and getClass are called on
     * it.
     */
    public static Object hydrateObjectInstance(Object value, Object instance, Class<?> valueType) throws Exception {
        // Primitive targets return the parsed boxed value; the passed instance is ignored.
        if(valueType.isPrimitive()){
            String primitive = valueType.getName();
            if(primitive.compareTo("double") == 0){
                instance = Double.parseDouble(value.toString());
            }
            else if(primitive.compareTo("int") == 0){
                instance = Integer.parseInt(value.toString());
            }
            else if(primitive.compareTo("short") == 0){
                instance = Short.parseShort(value.toString());
            }
            else if(primitive.compareTo("long") == 0){
                instance = Long.parseLong(value.toString());
            }
            else if(primitive.compareTo("float") == 0){
                instance = Float.parseFloat(value.toString());
            }
            else if(primitive.compareTo("boolean") == 0){
                instance = Boolean.parseBoolean(value.toString());
            }
            else if(primitive.compareTo("char") == 0){
                instance = (char) value;
            }
            else if(primitive.compareTo("byte") == 0){
                instance = (byte) value;
            }
        }
        else if(valueType == Duration.class){
            instance = Duration.ofMillis(Long.parseLong(value.toString()));
        }
        else if(Map.class.isAssignableFrom(value.getClass())){
            // The map overload fills the instance passed in, so it must be of valueType and not
            // null.
            Map<String, Object> jsonValues = (Map<String, Object>) value;
            //clazz and instance are the same type
            instance = hydrateObjectInstance(jsonValues, instance, valueType);
        }
        else{
            // Non-map values are only cast, never converted.
            instance = valueType.cast(value);
        }
        return instance;
    }

    /**
     * Layout: code(2), version(1), flags(1), msgType(2), count(2), then for each message
     * itemCode(2), length(4) and its bytes.
     */
    public static byte[] createDigitalTwinMsgModuleList(List<byte[]> messageList){
        short code = Constants.MSG_MODULE_MESSAGE_LIST_CODE;
        byte version = Constants.MSG_MODULE_MESSAGE_LIST_VERSION_ONE;
        byte flags = Constants.MSG_MODULE_MESSAGE_LIST_FLAGS_DEFAULT;
        short msgType = Constants.MSG_MODULE_MESSAGE_LIST_TYPE_MESSAGE;
        // The count is a short, so the list must hold at most 32767 messages or the count and size
        // wrap.
        short count = (short) messageList.size();
        short itemCode = Constants.MSG_MODULE_MESSAGE_LIST_ITEM_CODE;
        // 8 header bytes plus 6 per item; two messages of 10 and 3 bytes give 8 + 12 + 13 = 33.
        int size = 8 + (6 * count);
        for(byte[] message:messageList){
            size += message.length;
        }

        // Native order must match the reader, which also uses nativeOrder; a blob only round-trips
        // between hosts with the same byte order.
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        buffer.putShort(code);
        buffer.put(version);
        buffer.put(flags);
        buffer.putShort(msgType);
        buffer.putShort(count);
        //WARNING: Even thought Java is generally big endian we are writing the mesage module in native order here, (little probably)
        for(byte[] message:messageList){
            // Each item carries its own marker, so the reader can detect misaligned data.
            buffer.putShort(itemCode);
            buffer.putInt(message.length);
            buffer.put(message);
        }
        return buffer.array();
    }

    public static List<byte[]> retrieveDigitalTwinMsgModuleList(byte[] blob){
        // Must use the same byte order as createDigitalTwinMsgModuleList.
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.nativeOrder());
        short hdrCode = buffer.getShort();
        if(hdrCode != Constants.MSG_MODULE_MESSAGE_LIST_CODE){
            throw new IllegalArgumentException("Unexpected hdr code: " + hdrCode);
        }
        byte version = buffer.get();
        byte flags = buffer.get();
        // Only version 1 is understood; any other version is rejected, not skipped.
        switch(version){
            case Constants.MSG_MODULE_MESSAGE_LIST_VERSION_ONE:
            {
                short msgType = buffer.getShort();
                short count = buffer.getShort();
                // A negative count in the blob makes this constructor throw
                // IllegalArgumentException.
                ArrayList<byte[]> ret = new ArrayList<>(count);
                for(int i = 0; i< count; i++){
                    short itemCode = buffer.getShort();
                    if(itemCode != Constants.MSG_MODULE_MESSAGE_LIST_ITEM_CODE){
                        throw new IllegalArgumentException("Unexpected item hdr code: " + itemCode);
                    }
                    int length = buffer.getInt();
                    // Rejecting lengths beyond the remaining bytes stops a corrupt header from
                    // forcing a huge allocation; a blob cut off inside a header still throws
                    // BufferUnderflowException.
                    if(length < 0 || length > buffer.remaining()){
                        throw new IllegalArgumentException("Invalid item length: " + length);
                    }
                    byte[] msg = new byte[length];
                    buffer.get(msg, 0, length);
                    ret.add(msg);
                }
                return ret;
            }
            default:
                throw new IllegalArgumentException("Unexpected message list version: " + version);
        }
    }

    /**
     * Header is code(2), version(1), flags(1), key length(4), payload length(4), followed by the
     * UTF-8 key and the payload.
     */
    public static byte[] toApiModuleWire(String key, byte[] payload, byte msgFlags){
        byte[] utf8Key = key.getBytes(StandardCharsets.UTF_8);
        short code = Constants.API_MODULE_MESSAGE_REQUEST_CODE;
        byte version = Constants.API_MODULE_MESSAGE_REQUEST_VERSION_TWO;
        byte flags = msgFlags;
        int strLen = utf8Key.length;
        // A null payload is written as length -1 so the reader can tell it apart from an empty
        // payload, which is length 0.
        int bytesLen = payload == null? -1:payload.length;
        int size = 12 + strLen + (bytesLen == -1?0:bytesLen);
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
        buffer.putShort(code);
        buffer.put(version);
        buffer.put(flags);
        buffer.putInt(strLen);
        buffer.putInt(bytesLen);
        buffer.put(utf8Key);
        if(payload != null){
            buffer.put(payload);
        }

        return buffer.array();
    }

    /**
     * Reads the layout written by toApiModuleWire, in the same native byte order.
     */
    public static ApiModuleMessage fromApiModuleWire(byte[] blob){
        ByteBuffer buffer = ByteBuffer.wrap(blob).order(ByteOrder.nativeOrder());
        short hdrCode = buffer.getShort();
        if(hdrCode != Constants.API_MODULE_MESSAGE_REQUEST_CODE){
            throw new IllegalArgumentException("Unexpected hdr code: " + hdrCode);
        }
        byte version = buffer.get();

        // Versions 1 and 2 are parsed the same way.
        switch(version) {
            case Constants.API_MODULE_MESSAGE_REQUEST_VERSION_ONE:
            case Constants.API_MODULE_MESSAGE_REQUEST_VERSION_TWO: {
                byte flags = buffer.get();
                int strLen = buffer.getInt();
                int byteslen = buffer.getInt();
                if (strLen < 0 || strLen > buffer.remaining()) {
                    throw new IllegalArgumentException("Invalid key length: " + strLen);
                }
                byte[] utf8Key = new byte[strLen];
                byte[] bytes = null;
                buffer.get(utf8Key, 0, strLen);
                // -1 restores a null payload; any other negative length is rejected below.
                if (byteslen != -1) {
                    if (byteslen < 0 || byteslen > buffer.remaining()) {
                        throw new IllegalArgumentException("Invalid payload length: " + byteslen);
                    }
                    bytes = new byte[byteslen];
                    buffer.get(bytes, 0, byteslen);
                }
                return new ApiModuleMessage(new String(utf8Key, StandardCharsets.UTF_8), bytes, flags);
            }
            default:
                throw new IllegalArgumentException("Unexpected message list version: " + version);
        }
    }
}
