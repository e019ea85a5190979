package com.obvator.iast.sensor.configs;

import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;

import java.util.Set;

/**
 * Interface for spring framework specific configuration processing
 */
public interface SpringConfigHandler {
    /**
     * process spring framework specific configs
     */
    public Set<String> processSpringConfigs(ContextObjectWrapper ctx);

    /**
     * @return Framework type for this handler
     */
    public FrameworkType getFrameworkType();
}
