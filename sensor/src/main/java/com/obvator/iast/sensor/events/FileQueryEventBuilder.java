package com.obvator.iast.sensor.events;

import com.obvator.iast.sensor.configs.ServletDescriptorConfigHandler;
import com.obvator.iast.sensor.servlet.ContextObjectWrapper;
import com.obvator.iast.sensor.servlet.WebAppContext;

/**
 * Builds the answer to the filelist query: the web root's files as URL paths.
 */
public class FileQueryEventBuilder {

    private FileQueryEventBuilder() {
    }

    public static QueryEvent build(final ContextObjectWrapper ctx, final String scanId) {
        return new QueryEvent(WebAppContext.ACUNETIX_ASPECT_FILELIST,
                ServletDescriptorConfigHandler.getInstance().getWebApplicationFileList(ctx), scanId);
    }
}
