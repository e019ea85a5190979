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
    private Set<String> mappings = Collections.emptySet();
    private Map<String, String> initalizationParameters = Collections.emptyMap();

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

    public boolean hasInitalizationParameters(final String name) {
        return initalizationParameters.containsKey(name);
    }

    public String getInitalizationParameters(final String name) {
        return initalizationParameters.get(name);
    }

    @Override
    public String toString() {
        return registrationType + " " + name + " (" + className + ") mappings=" + mappings
                + " init=" + initalizationParameters;
    }

    public static class Builder {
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
            info.mappings = Collections.unmodifiableSet(new HashSet<String>(mappings));
            return this;
        }

        public Builder initalizationParameters(final Map<String, String> initalizationParameters) {
            info.initalizationParameters = new HashMap<String, String>(initalizationParameters);
            return this;
        }

        public RegistrationInfo build() {
            return info;
        }
    }
}
