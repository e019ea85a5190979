/*
 * Small reflection helpers that check method modifiers and annotations, look up a class's own
 * methods without throwing, and list a type's supertypes.
 */
package com.obvator.iast.sensor.util;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    public static boolean isMethodPublic(final Method method) {
        return Modifier.isPublic(method.getModifiers());
    }

    public static boolean isMethodAnnotatedWithOneOf(final Method method,
            final Set<Class<? extends Annotation>> annotations) {
        for (final Class<? extends Annotation> annotation : annotations) {
            // isAnnotationPresent sees only annotations kept at run time, and an empty set gives
            // false.
            if (method.isAnnotationPresent(annotation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The method that the class itself declares with this name and these parameters, or null.
     */
    public static Method getDeclaredMethod(final Class<?> type, final String name, final Class<?>... parameterTypes) {
        try {
            return type.getDeclaredMethod(name, parameterTypes);
        } catch (final NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * The superclasses, nearest first, then every interface they implement, the class's own
     * included.
     */
    public static Set<Class<?>> getSuperClassesAndInterfaces(final Class<?> type) {
        final Set<Class<?>> result = new LinkedHashSet<Class<?>>();
        // This loop starts at the superclass, leaving the type itself out; an interface has no
        // superclass, so for an interface only its super-interfaces are listed.
        for (Class<?> current = type.getSuperclass(); current != null; current = current.getSuperclass()) {
            result.add(current);
        }
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            addInterfaces(current, result);
        }
        return result;
    }

    private static void addInterfaces(final Class<?> type, final Set<Class<?>> result) {
        for (final Class<?> anInterface : type.getInterfaces()) {
            // Recursion goes on only for a newly added interface, so an interface reached twice is
            // listed and walked once.
            if (result.add(anInterface)) {
                addInterfaces(anInterface, result);
            }
        }
    }
}
