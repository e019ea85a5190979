package com.obvator.iast.sensor.spring.util;

import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * Finds the Spring web application contexts that a servlet context holds as attributes. Each
 * Spring version's subclass tells its context type and the root context's attribute name.
 *
 * @param <T> the Spring web application context type
 */
public abstract class ObvatorSpringUtils<T> {

    public abstract boolean isInstanceTypeValid(Object obj);

    public abstract String getRootWebAppContextAttribute();

    /**
     * The context that ContextLoaderListener stored, or null.
     */
    @SuppressWarnings("unchecked")
    public T getRootSpringWebApplicationContext(final ContextObjectWrapper ctx) {
        final Object root = ctx.getAttribute(getRootWebAppContextAttribute());
        return isInstanceTypeValid(root) ? (T) root : null;
    }

    /**
     * Every context among the attributes: the root one and those each DispatcherServlet publishes.
     */
    @SuppressWarnings("unchecked")
    public Set<T> getAllSpringWebApplicationContexts(final ContextObjectWrapper ctx) {
        final Set<T> contexts = new HashSet<T>();
        for (final Enumeration<String> names = ctx.getAttributeNames(); names.hasMoreElements();) {
            final Object attribute = ctx.getAttribute(names.nextElement());
            if (isInstanceTypeValid(attribute)) {
                contexts.add((T) attribute);
            }
        }
        return contexts;
    }
}
