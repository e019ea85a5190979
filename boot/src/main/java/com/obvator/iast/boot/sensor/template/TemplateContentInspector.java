/*
 * Drains a template Reader into a byte buffer and returns a fresh Reader over that copy, so the
 * template can still be rendered. It also extracts the section between the injected start and end
 * tags, shortening long ones to a head and tail summary. Both the encoding of the characters read
 * and the decoding of the copy use the platform default charset.
 */
package com.obvator.iast.boot.sensor.template;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;

import static com.obvator.iast.boot.sensor.util.SensorConstants.INJECTED_END_TAG;
import static com.obvator.iast.boot.sensor.util.SensorConstants.INJECTED_START_TAG;

public class TemplateContentInspector {

    private static final int TEMPLATE_SUMMARY_SIZE = 500;

    /**
     * The given reader is read to its end and is not closed here; callers must render from
     * getOriginalTemplateSource afterwards.
     */
    public static TemplateContentResponse<Reader> inspectReaderForInjectedContent(Reader reader) {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        TemplateContentResponse<Reader> response = new TemplateContentResponse<>();

        try (WritableByteChannel outChannel = Channels.newChannel(baos)) {

            CharBuffer buffer = CharBuffer.allocate(1024);

            // flip switches the buffer from filling to draining before it is encoded, and clear
            // resets it for the next read; without these steps chunks would be lost or repeated.
            while (reader.read(buffer) != -1) {
                buffer.flip();
                outChannel.write(Charset.defaultCharset().encode(buffer));
                buffer.clear();
            }

            outChannel.close();

            // Hand a copy of the consumed content back as the template source
            InputStream copiedStream = new ByteArrayInputStream(baos.toByteArray());
            InputStreamReader copiedReader = new InputStreamReader(copiedStream);

            response.setOriginalTemplateSource(copiedReader);

            StringBuffer templateContent = new StringBuffer(new String(baos.toByteArray()));

            String injectedContent = retrieveInjectedContent(templateContent);

            response.setInjectedContent(injectedContent);

        } catch (Exception ex) {
            // Without a copy the original reader is handed back here, and may already be partly read.
            ObvatorLogger.debug(String.format("An Error occured while cloning the templateReader %s", ex.getMessage()));
            if (response.getOriginalTemplateSource() == null) {
                response.setOriginalTemplateSource(reader);
            }
        }

        return response;
    }

    /**
     * Returns "" unless both tags occur. The start tag is located by its first occurrence, the end
     * tag by its first occurrence after it.
     */
    private static String retrieveInjectedContent(StringBuffer content) {

        int acuStartIndex = content.indexOf(INJECTED_START_TAG);
        int acuEndIndex = content.indexOf(INJECTED_END_TAG, acuStartIndex);
        String summaryTemplateContent = "";

        if (acuStartIndex >= 0 && acuEndIndex >= 0) {

            // Long injected sections are summarized by their head and tail
            if (acuStartIndex < acuEndIndex - (TEMPLATE_SUMMARY_SIZE - INJECTED_END_TAG.length())) {
                summaryTemplateContent = content.substring(acuStartIndex, acuStartIndex + (TEMPLATE_SUMMARY_SIZE / 2));
                int startIndexEndSection = acuEndIndex - (TEMPLATE_SUMMARY_SIZE/2 - INJECTED_END_TAG.length());
                int endIndexEndSection = acuEndIndex + INJECTED_END_TAG.length();
                summaryTemplateContent += content.substring(startIndexEndSection, endIndexEndSection);
            }
            else {
                summaryTemplateContent = content.substring(acuStartIndex, acuEndIndex + INJECTED_END_TAG.length());

            }
        }

        return summaryTemplateContent;
    }

}
