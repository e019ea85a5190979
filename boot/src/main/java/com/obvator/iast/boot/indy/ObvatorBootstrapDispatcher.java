/*
 * Links invokedynamic call sites in instrumented classes to advice methods that live in a separate
 * class loader. putChildClassLoader records, under the hashCode of an application class loader,
 * the child loader that holds the advice classes. When the JVM first runs an instrumented call
 * site, it calls bootstrap. bootstrap finds the child loader for the instrumented class's loader,
 * loads the named advice class from it and binds the call site permanently to the matching advice
 * method. Registration must therefore happen before the instrumented code first executes.
 */
package com.obvator.iast.boot.indy;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObvatorBootstrapDispatcher {
    
    // parent classloader hashCode as key, child classloader as value
    private static final Map<Integer, ClassLoader> PARENT_CHILD_CLASSLOADER_REPO = new ConcurrentHashMap<>();

    public static boolean hasChildClassLoader(Integer parentHashCode){
        return PARENT_CHILD_CLASSLOADER_REPO.containsKey(parentHashCode);
    }

    public static void putChildClassLoader(Integer parentHashCode, ClassLoader classloader){
        // putIfAbsent keeps the first loader registered for a key, and later calls with the same
        // hashCode are ignored.
        PARENT_CHILD_CLASSLOADER_REPO.putIfAbsent(parentHashCode, classloader);
    }

    public static ClassLoader getChildClassLoader(Integer parentHashCode){
        return PARENT_CHILD_CLASSLOADER_REPO.get(parentHashCode);
    }
    
    @SuppressWarnings("unused")
    public static CallSite bootstrap(MethodHandles.Lookup instrumentedClassLookup,
            String adviceMethodName, MethodType adviceMethodType,
            String adviceClassName, int adviceType,
            Class<?> instrumentedClass, String instrumentedMethodName,
            MethodHandle instrumentedMethod) {

        MethodHandle adviceMethodHandle;

        try {

            // A class from the bootstrap loader has a null loader, so this throws
            // NullPointerException, which the catch below turns into BootstrapMethodError; the
            // same happens one line later when no child loader was registered.
            Integer code = instrumentedClass.getClassLoader().hashCode();
            ClassLoader adviceClassLoader = PARENT_CHILD_CLASSLOADER_REPO.get(code);
            Class<?> adviceClass = adviceClassLoader.loadClass(adviceClassName);
            // Matching is case-insensitive over all public methods, including inherited ones, and
            // the first match wins; getMethods has no defined order, so overloads or names
            // differing only in case may resolve to any of them, and no match makes get() throw
            // NoSuchElementException.
            Method adviceMethod = Arrays.asList(adviceClass.getMethods()).stream()
                .filter(m -> m.getName().equalsIgnoreCase(adviceMethodName))
                .findFirst().get();
            adviceMethodHandle = MethodHandles.lookup().unreflect(adviceMethod);
            
        } catch (Exception e) {

            throw new BootstrapMethodError("No advice method " + adviceClassName + "." + adviceMethodName, e);

        }

        // The constant call site is linked once and never relinked; its handle type must equal the
        // call site's descriptor type or the JVM rejects the linkage.
        return new ConstantCallSite(adviceMethodHandle);
    }


}
