/*
 * Holds one servlet or filter registration: its name, class, kind, URL mappings and init
 * parameters. It is filled in through the nested Builder, since the constructor is private.
 */
package com.obvator.iast.sensor.servlet;

import com.obvator.iast.sensor.enums.RegistrationType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a servlet context knows of one registered servlet or filter, apart from either API.
 */
public class RegistrationInfo {

    private String name;
    private String className;
    private RegistrationType registrationType;
    /**
     * Both collections start empty, so an info built without them answers with empty mappings and
     * no parameters rather than null.
     */
    private Set<String> mappings = Collections.emptySet();
    private Map<String, String> initializationParameters = Collections.emptyMap();

    private RegistrationInfo() {
    }

    public String getName() {
        return name;
    }

    public String getClassName() {
        return className;
    }

    public Set<String> getMappings() {
        return mappings;
    }

    public boolean hasInitializationParameter(final String name) {
        return initializationParameters.containsKey(name);
    }

    public String getInitializationParameter(final String name) {
        return initializationParameters.get(name);
    }

    @Override
    public String toString() {
        return registrationType + " " + name + " (" + className + ") mappings=" + mappings
                + " init=" + initializationParameters;
    }

    public static class Builder {
        /**
         * The builder fills a single instance, and build returns that same instance. Setters
         * called after build therefore change the info already handed out, so use a new builder
         * for each registration.
         */
        private final RegistrationInfo info = new RegistrationInfo();

        public static Builder create() {
            return new Builder();
        }

        public Builder name(final String name) {
            info.name = name;
            return this;
        }

        public Builder className(final String className) {
            info.className = className;
            return this;
        }

        public Builder registrationType(final RegistrationType registrationType) {
            info.registrationType = registrationType;
            return this;
        }

        public Builder mappings(final Collection<String> mappings) {
            // The mappings are copied and wrapped unmodifiable, so callers of getMappings cannot
            // change them, and a duplicated mapping is kept once.
            info.mappings = Collections.unmodifiableSet(new HashSet<String>(mappings));
            return this;
        }

        public Builder initializationParameters(final Map<String, String> initializationParameters) {
            // The parameters are copied, so later changes to the caller's map are not seen.
            info.initializationParameters = new HashMap<String, String>(initializationParameters);
            return this;
        }

        public RegistrationInfo build() {
            return info;
        }
    }
}
