/*
 * Reports whether a servlet object's class declares HTTP method constraints through a
 * ServletSecurity annotation, under either the javax or the jakarta servlet API. The constructor
 * walks the object's superclasses and interfaces and picks a holder for the first whose name
 * starts with one of the two package prefixes. hasMethodConstraints then delegates to that holder,
 * and returns false when none was chosen.
 */
package com.obvator.iast.sensor.servlet;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.sensor.util.ReflectionUtils;

import java.util.Iterator;
import java.util.Set;

import javax.servlet.annotation.ServletSecurity;

public class ServletObjectWrapper {
    
    private ServletHolder servletHolder = null;

    public ServletObjectWrapper(Object servlet) {
        // Throwable is caught so any failure during lookup or holder creation, errors included,
        // leaves servletHolder null instead of propagating.
        try {
            Set<Class<?>> classHierarchy = ReflectionUtils.getSuperClassesAndInterfaces(servlet.getClass());            
            Class<?> ancestorClassOrInterface;
            for (Iterator<Class<?>> iterator = classHierarchy.iterator(); iterator.hasNext();) {
                ancestorClassOrInterface = iterator.next();
                // The prefix test matches any type in the package tree, so a class extending
                // javax.servlet.http.HttpServlet selects the javax holder.
                if (ancestorClassOrInterface.getName().startsWith("javax.servlet")) {
                    servletHolder = new JavaxServletHolder(servlet);
                    break;
                }
                if (ancestorClassOrInterface.getName().startsWith("jakarta.servlet")) {
                    servletHolder = new JakartaServletHolder(servlet);
                    break;
                }
            }            
        } catch (Throwable t) {
            ObvatorLogger.debug("Failed to initialize Servlet Object: %s", t.getMessage());
        }
    }
    
    public boolean hasMethodConstraints() {
        // Null means no servlet ancestor matched or the constructor failed.
        if (servletHolder == null) return false;
        return servletHolder.hasMethodConstraints();        
    }
    
    interface ServletHolder {
        boolean hasMethodConstraints();
    }
    
    class JavaxServletHolder implements ServletHolder {

        private javax.servlet.Servlet holder = null;
        
        JavaxServletHolder(Object servlet) {
            holder = (javax.servlet.Servlet)servlet;
        }

        @Override
        public boolean hasMethodConstraints() {
            ServletSecurity servletSecurity = holder.getClass().getAnnotation(ServletSecurity.class);
            // A ServletSecurity annotation that sets only its general constraint and has an empty
            // httpMethodConstraints array gives false.
            return (servletSecurity != null && servletSecurity.httpMethodConstraints() != null
                    && servletSecurity.httpMethodConstraints().length > 0);
        }        
    }
    
    class JakartaServletHolder implements ServletHolder {
        
        private jakarta.servlet.Servlet holder = null;
        
        JakartaServletHolder(Object servlet) {
            holder = (jakarta.servlet.Servlet)servlet;
        }

        @Override
        public boolean hasMethodConstraints() {
            jakarta.servlet.annotation.ServletSecurity servletSecurity = holder.getClass().getAnnotation(jakarta.servlet.annotation.ServletSecurity.class);
            return (servletSecurity != null && servletSecurity.httpMethodConstraints() != null
                    && servletSecurity.httpMethodConstraints().length > 0);
        }        
    }
}
