/*
 * Wraps one servlet context from either the javax or the Jakarta API so the rest of the sensor can
 * use a single type for both. Most accessors test oldCtx and otherwise call newCtx without a null
 * check, so a wrapper built from null throws on them; getJavaApiType and the two registration
 * methods handle that case instead. The registration methods copy each servlet or filter
 * registration into a RegistrationInfo through the same builder chain for both APIs. The only
 * state is the two context fields set by the constructors, and no call order is required.
 */
package com.obvator.iast.sensor.servlet;

import com.obvator.iast.sensor.enums.JavaApiType;
import com.obvator.iast.sensor.enums.RegistrationType;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterRegistration;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionTrackingMode;

/**
 * Holds a javax or a Jakarta servlet context, depending on which constructor was used. Every
 * accessor delegates to whichever is non-null, preferring javax.
 */
public class ContextObjectWrapper {
    /**
     * Each constructor assigns just one of these fields, so the other stays null; a subclass could
     * set both, and then javax wins everywhere.
     */
    protected ServletContext oldCtx = null;
    protected jakarta.servlet.ServletContext newCtx = null;

    /**
     * A null argument leaves both contexts null. getJavaApiType then reports UNKNOWN, and the
     * delegating accessors throw NullPointerException on the Jakarta branch.
     */
    public ContextObjectWrapper(final ServletContext ctx) {
        this.oldCtx = ctx;
    }

    /**
     * With a non-null Jakarta context, oldCtx stays null, so every ternary below falls through to
     * newCtx.
     */
    public ContextObjectWrapper(final jakarta.servlet.ServletContext ctx) {
        this.newCtx = ctx;
    }

    public JavaApiType getJavaApiType() {
        // The javax test comes first to match the delegation order of the accessors, which prefer
        // oldCtx.
        if (oldCtx != null) {
            return JavaApiType.JAVAX;
        } else if (newCtx != null) {
            return JavaApiType.JAKARTA;
        } else {
            return JavaApiType.UNKNOWN;
        }
    }

    public String getContextPath() {
        // Example: a wrapper built from a Jakarta context has oldCtx null, so this returns
        // newCtx.getContextPath().
        return oldCtx != null ? oldCtx.getContextPath() : newCtx.getContextPath();
    }

    public String getRealPath(String path) {
        return oldCtx != null ? oldCtx.getRealPath(path) : newCtx.getRealPath(path);
    }

    public String getServerInfo() {
        return oldCtx != null ? oldCtx.getServerInfo() : newCtx.getServerInfo();
    }

    public int getMajorVersion() {
        return oldCtx != null ? oldCtx.getMajorVersion() : newCtx.getMajorVersion();
    }

    public int getMinorVersion() {
        return oldCtx != null ? oldCtx.getMinorVersion() : newCtx.getMinorVersion();
    }

    public int getEffectiveMajorVersion() {
        // Unlike getMajorVersion, this version comes from the deployed application rather than
        // from the container itself.
        return oldCtx != null ? oldCtx.getEffectiveMajorVersion() : newCtx.getEffectiveMajorVersion();
    }

    public int getEffectiveMinorVersion() {
        return oldCtx != null ? oldCtx.getEffectiveMinorVersion() : newCtx.getEffectiveMinorVersion();
    }

    /**
     * Takes the enum constant name, e.g. "COOKIE" or "URL", case-sensitive; valueOf throws
     * IllegalArgumentException for any other name.
     */
    public boolean usesTrackingMode(String trackingMode) {
        if (oldCtx != null) {
            Set<SessionTrackingMode> trackingModes = oldCtx.getEffectiveSessionTrackingModes();
            // Only the modes the container actually uses are checked, not merely the modes that
            // were configured.
            return trackingModes.contains(SessionTrackingMode.valueOf(trackingMode));
        } else {
            Set<jakarta.servlet.SessionTrackingMode> trackingModes = newCtx.getEffectiveSessionTrackingModes();
            // The same name string is parsed with the Jakarta enum, so callers pass identical
            // names whichever API is wrapped.
            return trackingModes.contains(jakarta.servlet.SessionTrackingMode.valueOf(trackingMode));
        }
    }

    public Enumeration<String> getInitParameterNames() {
        return oldCtx != null ? oldCtx.getInitParameterNames() : newCtx.getInitParameterNames();
    }

    public String getInitParameter(String name) {
        return oldCtx != null ? oldCtx.getInitParameter(name) : newCtx.getInitParameter(name);
    }

    public Enumeration<String> getAttributeNames() {
        return oldCtx != null ? oldCtx.getAttributeNames() : newCtx.getAttributeNames();
    }

    public Object getAttribute(String name) {
        return oldCtx != null ? oldCtx.getAttribute(name) : newCtx.getAttribute(name);
    }

    public String getServletContextName() {
        return oldCtx != null ? oldCtx.getServletContextName() : newCtx.getServletContextName();
    }

    /**
     * Like the getters, this throws NullPointerException when neither context is set, because the
     * else branch calls newCtx.
     */
    public void setAttribute(String name, Object value) {
        if (oldCtx != null) {
            oldCtx.setAttribute(name, value);
        } else {
            newCtx.setAttribute(name, value);
        }
    }

    /**
     * Returns the raw context of whichever API is in use, so callers must test its type, as the
     * Struts handler does with instanceof.
     */
    public Object getContextObject() {
        return oldCtx != null ?
                oldCtx : newCtx;
    }

    /**
     * One entry per registered servlet; the result is an empty set when neither context is set.
     */
    public Set<RegistrationInfo> getServletRegistrationInfo() {
        // A HashSet is used, so callers get no particular order of registrations.
        Set<RegistrationInfo> results = new HashSet<RegistrationInfo>();

        if (oldCtx != null) {
            Map<String, ? extends ServletRegistration> servletRegistrations = oldCtx.getServletRegistrations();
            for (ServletRegistration registration : servletRegistrations.values()) {
                // The loop body is repeated for each API because the javax and Jakarta
                // registration interfaces share no common supertype.
                RegistrationInfo info = RegistrationInfo.Builder.create()
                        .name(registration.getName())
                        .className(registration.getClassName())
                        .registrationType(RegistrationType.SERVLET)
                        .mappings(registration.getMappings())
                        .initializationParameters(registration.getInitParameters())
                        .build();
                results.add(info);
            }
        } else if (newCtx != null) {
            Map<String, ? extends jakarta.servlet.ServletRegistration> servletRegistrations =
                    newCtx.getServletRegistrations();
            for (jakarta.servlet.ServletRegistration registration : servletRegistrations.values()) {
                // Mappings and init parameters are passed through exactly as the Jakarta
                // registration returns them.
                RegistrationInfo info = RegistrationInfo.Builder.create()
                        .name(registration.getName())
                        .className(registration.getClassName())
                        .registrationType(RegistrationType.SERVLET)
                        .mappings(registration.getMappings())
                        .initializationParameters(registration.getInitParameters())
                        .build();
                results.add(info);
            }
        }

        return results;
    }

    /**
     * Like the servlet variant, but mappings are only the filters' URL patterns. Servlet-name
     * mappings of filters are not included.
     */
    public Set<RegistrationInfo> getFilterRegistrationInfo() {
        Set<RegistrationInfo> results = new HashSet<RegistrationInfo>();

        if (oldCtx != null) {
            Map<String, ? extends FilterRegistration> filterRegistrations = oldCtx.getFilterRegistrations();
            for (FilterRegistration registration : filterRegistrations.values()) {
                // A filter registered only by servlet name leaves its mappings without any entries
                // from that registration.
                RegistrationInfo info = RegistrationInfo.Builder.create()
                        .name(registration.getName())
                        .className(registration.getClassName())
                        .registrationType(RegistrationType.FILTER)
                        .mappings(registration.getUrlPatternMappings())
                        .initializationParameters(registration.getInitParameters())
                        .build();
                results.add(info);
            }
        } else if (newCtx != null) {
            // The Jakarta branch is reached only when oldCtx is null, which keeps the javax
            // preference used by every other accessor.
            Map<String, ? extends jakarta.servlet.FilterRegistration> filterRegistrations = newCtx.getFilterRegistrations();
            for (jakarta.servlet.FilterRegistration registration : filterRegistrations.values()) {
                RegistrationInfo info = RegistrationInfo.Builder.create()
                        .name(registration.getName())
                        .className(registration.getClassName())
                        .registrationType(RegistrationType.FILTER)
                        .mappings(registration.getUrlPatternMappings())
                        .initializationParameters(registration.getInitParameters())
                        .build();
                results.add(info);
            }
        }

        return results;
    }
}
