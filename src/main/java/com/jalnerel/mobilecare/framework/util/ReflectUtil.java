/*
 * Thin wrappers over java.lang.reflect that find methods, fields and constructors by name and then
 * invoke, read or write them. Two lookup styles are used. The public style calls getMethod or
 * getConstructor, which see only public members but include inherited methods. The declared style
 * calls getDeclaredMethod or getDeclaredField, which see members of any visibility declared on
 * that exact class, then calls setAccessible(true). Variants that take an instance use its runtime
 * class, and variants that take a class name load the class with Class.forName. Every method
 * declares throws Exception and passes reflection failures straight back to the caller.
 */
package com.jalnerel.mobilecare.framework.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * Looks up on the instance's runtime class; a name or parameter list with no public match
     * throws NoSuchMethodException.
     */
    public static Method findMethod(Object instance, String name, Class<?>... parameterType)
            throws Exception {
        return getPublicMethod(instance.getClass(), name, parameterType);
    }

    public static Method findMethodByClassName(String className, String name, Class<?>... parameterType)
            throws Exception {
        Class<?> clazz = Class.forName(className);
        return getPublicMethod(clazz, name, parameterType);
    }

    /**
     * getDeclaredField does not search superclasses, so a field that the instance's class inherits
     * is not found here.
     */
    public static Object getFieldValue(Object instance, String fieldName)
            throws Exception {
        Field field = instance.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(instance);
    }

    /**
     * Finds private and protected methods declared on clazz itself, but not inherited ones.
     */
    public static Method getAccessibleMethod(Class<?> clazz, String name,
                                             Class<?>... parameterType) throws Exception {
        Method method = clazz.getDeclaredMethod(name, parameterType);
        method.setAccessible(true);
        return method;
    }

    public static Method getPublicMethod(Class<?> clazz, String name,
                                         Class<?>... parameterType) throws Exception {
        return clazz.getMethod(name, parameterType);
    }

    public static Method findPublicMethod(Object instance, String name, Class<?>... parameterType)
            throws Exception {
        return getPublicMethod(instance.getClass(), name, parameterType);
    }

    public static Method getPublicMethodByClassName(String className,
                                                    String name, Class<?>... parameterType) throws Exception {
        Class<?> clazz = Class.forName(className);
        return getPublicMethod(clazz, name, parameterType);
    }

    /**
     * The null receiver works only for static fields; for an instance field, get throws
     * NullPointerException.
     */
    public static Object getStaticFieldValue(Class<?> clazz,
                                             String fieldName) throws Exception {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * The object serves only to name its runtime class, and the static field must be declared on
     * that class, not on a superclass.
     */
    public static Object getStaticFieldValueOf(Object objInClazz,
                                               String fieldName) throws Exception {
        Class<?> clazz = objInClazz.getClass();
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Method.invoke wraps any exception thrown by the target in InvocationTargetException; for a
     * static method, instance may be null.
     */
    public static Object invokeMethod(Object instance,
                                      Method method, Object... params) throws Exception {
        return method.invoke(instance, params);
    }

    public static Object invokeAccessibleMethod(Class<?> clazz, Object instance,
                                                String methodName, Class<?>[] parameterTypes, Object[] params)
            throws Exception {
        Method m = getAccessibleMethod(clazz, methodName, parameterTypes);
        return m.invoke(instance, params);
    }

    /**
     * Uses the declared lookup on the runtime class, so a private method declared in a superclass
     * is not reached.
     */
    public static Object invokeMethodByName(Object instance, String methodName,
                                            Class<?>[] parameterTypes, Object[] params) throws Exception {
        return invokeAccessibleMethod(instance.getClass(), instance, methodName, parameterTypes,
                params);
    }

    public static Object invokeMethodByClassName(String className,
                                                 Object instance, String methodName, Class<?>[] parameterTypes,
                                                 Object[] params) throws Exception {
        return invokeAccessibleMethod(Class.forName(className), instance, methodName, parameterTypes, params);
    }

    /**
     * Uses the public lookup on clazz, which can find a method inherited from a superclass or an
     * interface.
     */
    public static Object invokePublicMethod(Class<?> clazz, Object instance,
                                            String methodName, Class<?>[] parameterTypes, Object[] params)
            throws Exception {
        Method method = getPublicMethod(clazz, methodName, parameterTypes);
        return method.invoke(instance, params);
    }

    public static Object invokePublicMethodOf(Object instance, String methodName, Class<?>[] parameterTypes,
                                              Object[] params) throws Exception {
        return invokePublicMethod(instance.getClass(), instance, methodName, parameterTypes,
                params);
    }

    public static Object invokePublicMethodByClassName(String className,
                                                       Object instance, String methodName, Class<?>[] parameterTypes,
                                                       Object[] params) throws Exception {
        return invokePublicMethod(Class.forName(className), instance, methodName, parameterTypes, params);
    }

    /**
     * getConstructor finds only public constructors whose parameter types exactly equal
     * constructArgsClazz.
     */
    public static Object newInstance(Class<?> clazz,
                                     Class<?>[] constructArgsClazz, Object[] constructArgs) throws Exception {
        Constructor<?> constructor = clazz.getConstructor(constructArgsClazz);
        constructor.setAccessible(true);
        return constructor.newInstance(constructArgs);
    }

    public static Object newInstanceByClassName(String className,
                                                Class<?>[] constructArgsClazz, Object[] constructArgs) throws Exception {
        Class<?> clazz = Class.forName(className);
        return newInstance(clazz, constructArgsClazz, constructArgs);
    }

    /**
     * Writes the field on the instance's runtime class; for a primitive field, value is unboxed,
     * and a type mismatch throws IllegalArgumentException.
     */
    public static void setFieldValue(Object instance, String fieldName,
                                     Object value) throws Exception {
        Field field = instance.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(instance, value);
    }

    public static void setStaticFieldValue(Class<?> clazz, String fieldName,
                                           Object value) throws Exception {
        Field field = clazz.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * The instance only names its class; the field must be static and, as with the other declared
     * lookups, declared on that class itself.
     */
    public static void setStaticFieldValueOf(Object instance,
                                             String fieldName, Object value) throws Exception {
        Field field = instance.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, value);
    }
}
