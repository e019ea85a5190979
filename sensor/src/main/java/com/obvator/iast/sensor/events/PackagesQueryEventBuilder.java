/*
 * Answers the packages query by listing the application's library folder
 * (SensorConstants.WEB_APP_LIB) on disk and sending back only the bare file names of the entries
 * that match the jar pattern.
 */
package com.obvator.iast.sensor.events;

import com.obvator.iast.boot.sensor.util.SensorConstants;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;
import com.obvator.iast.sensor.servlet.WebAppContext;
import com.obvator.iast.sensor.util.AcuSensorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the answer to the packages query: the names of the jars in the application's WEB-INF/lib.
 */
public class PackagesQueryEventBuilder {

    private PackagesQueryEventBuilder() {
    }

    public static QueryEvent build(final ContextObjectWrapper ctx, final String scanId) {
        final List<String> jars = new ArrayList<String>();
        // The folder is searched at any depth, and a real path of null yields an empty list, so
        // the event then carries no names.
        for (final File jar : AcuSensorUtils.getFileListInDir(ctx.getRealPath("/" + SensorConstants.WEB_APP_LIB),
                SensorConstants.JAR_FILE_PATH_REGEX)) {
            jars.add(jar.getName());
        }
        return new QueryEvent(WebAppContext.ACUNETIX_ASPECT_PACKAGES, jars, scanId);
    }
}
