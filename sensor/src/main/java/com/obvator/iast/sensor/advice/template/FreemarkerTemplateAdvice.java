/*
 * Runs before an instrumented FreeMarker Template method when the sensor transaction is enabled.
 * It writes the template's text into memory and asks TemplateContentInspector whether injected
 * content is present. If so, it sends a TEMPLATE_RENDER event carrying that content, with the
 * instrumented type as the source location, through the shared sensor facade.
 */
package com.obvator.iast.sensor.advice.template;

import com.obvator.iast.boot.sensor.enums.SimpleStringEventType;
import com.obvator.iast.boot.sensor.events.SimpleStringEvent;
import com.obvator.iast.boot.sensor.reflect.SourceLocation;
import com.obvator.iast.boot.sensor.template.TemplateContentInspector;
import com.obvator.iast.boot.sensor.template.TemplateContentResponse;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.sensor.servlet.WebAppContext;

import freemarker.template.Template;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import net.bytebuddy.asm.Advice;

public class FreemarkerTemplateAdvice {

    /**
     * With inline = false, Byte Buddy calls this method instead of copying its code into the
     * instrumented method. The #t pattern fills callingType with the instrumented method's
     * declaring type name.
     */
    @Advice.OnMethodEnter(inline = false)
    public static void invokeOnTemplateProcess(
        @Advice.Origin("#t") String callingType,
        @Advice.This Template targetObject)
    {
        // Returning here skips all the work, including the template dump.
        if(!WebAppContext.sensorFacade.isSensorTxEnabled()) {
            return;
        }
        try {
            //Get the contents of the template object


            StringWriter templateContentWriter = new StringWriter();
            targetObject.dump(templateContentWriter);

            // The dumped text is wrapped as a Reader because the inspector takes a Reader.
            StringReader templateContentReader = new StringReader(templateContentWriter.toString());

            TemplateContentResponse<Reader> response = TemplateContentInspector.inspectReaderForInjectedContent(templateContentReader);

            if(response.isContentInjected()) {

                SimpleStringEvent event = SimpleStringEvent.buildEvent(SimpleStringEventType.TEMPLATE_RENDER,  SourceLocation.build(callingType), response.getInjectedContent());
                // The debug line is written only when send reports success, so a failed send
                // leaves no trace.
                if (WebAppContext.sensorFacade.send(event)) {
                    ObvatorLogger.debug(" -> sent %s", event);
                }
            } else {
                ObvatorLogger.debug("No Content Injection: Proceeding Silently");
            }
        } catch(IOException ioe) {
            // An IOException raised in the try block is logged at debug level and not rethrown.
            ObvatorLogger.debug("Failed to extract template content");
        }
    }
}
