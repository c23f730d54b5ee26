/*
 * Converts a String[] parameter to and from Java serialization bytes. toBytes writes the array
 * with ObjectOutputStream. getParam reads it back through a stream that resolves only the String[]
 * and String class names and refuses proxies, so bytes holding any other object fail to
 * deserialize.
 */
package com.gallenia.modules.connectors.common;

import com.scaleout.client.caching.ParamHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;

public class StringArrayParamHolder implements ParamHolder<String[]> {
    @Override
    public String[] getParam(byte[] bytes) {
        String[] ret = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            ObjectInputStream objectInputStream = new StringArrayInputStream(byteArrayInputStream);

            // A refused class raises InvalidClassException, which is an IOException and surfaces
            // as the "(1)" error; "(2)" covers ClassNotFoundException. Neither keeps the cause.
            ret = (String[])objectInputStream.readObject();
            objectInputStream.close();
            byteArrayInputStream.close();
            return ret;
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't deserialize param object (1).");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Couldn't deserialize param object (2).");
        }
    }

    private static class StringArrayInputStream extends ObjectInputStream {
        StringArrayInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
            String name = desc.getName();
            // Any other class name throws before super.resolveClass is reached, so that class is
            // never loaded.
            if (!name.equals(String[].class.getName()) && !name.equals(String.class.getName())) {
                throw new InvalidClassException(name, "Unexpected class in param object.");
            }
            return super.resolveClass(desc);
        }

        @Override
        protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
            // Dynamic proxy descriptors are refused outright, whatever interfaces they name.
            throw new InvalidClassException("Unexpected proxy class in param object.");
        }
    }

    public static byte[] toBytes(String[] params) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
        objectOutputStream.writeObject(params);

        // Flushing and closing the object stream before toByteArray ensures that all of its
        // buffered bytes are in the output.
        objectOutputStream.flush();
        objectOutputStream.close();
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }
}
