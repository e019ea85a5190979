/*
 * Checks how the template inspector extracts the section from the start tag to the first end tag
 * that follows it. A short section is returned whole, and a long one as its head and tail. The
 * template reader handed back must still yield the full text. A template with only the start tag
 * is not reported.
 */
package com.obvator.iast.boot.sensor.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.logging.LogManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TemplateContentInspectorTest {

    @BeforeAll
    static void initLogger() {
        ObvatorLogger.initLogger(LogManager.getLogManager());
    }

    private static String repeat(char c, int count) {
        return new String(new char[count]).replace('\0', c);
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c = reader.read(); c != -1; c = reader.read()) {
            text.append((char) c);
        }
        return text.toString();
    }

    private static TemplateContentResponse<Reader> inspect(String template) {
        return TemplateContentInspector.inspectReaderForInjectedContent(new StringReader(template));
    }

    @Test
    void aShortSectionIsKeptWholeAndTheTemplateStillReadsWhole() throws Exception {
        // The 2000 dots after the end tag belong to the template but not to the section.
        String template = "<p>${user}</p> AcuStart<#if x>AcuEnd" + repeat('.', 2000);
        TemplateContentResponse<Reader> response = inspect(template);
        assertEquals("AcuStart<#if x>AcuEnd", response.getInjectedContent());
        assertEquals(template, readAll(response.getOriginalTemplateSource()));
    }

    @Test
    void aLongSectionIsKeptAsItsHeadAndTail() {
        // The head is 8 + 242 = 250 characters and the tail is 244 + 6 = 250. The 300 'm'
        // characters between them make the section 800 long, and the expected result is only the
        // 500 characters of head and tail.
        String head = "AcuStart" + repeat('h', 242);
        String tail = repeat('t', 244) + "AcuEnd";
        String injected = inspect("x " + head + repeat('m', 300) + tail + " y").getInjectedContent();
        assertEquals(head + tail, injected);
    }

    @Test
    void theSectionEndsAtTheFirstEndTagAfterTheStartTag() throws Exception {
        // The end tag that appears before the start tag is ignored.
        String template = "AcuEnd of the intro, then AcuStart${7*7}AcuEnd";
        TemplateContentResponse<Reader> response = inspect(template);
        assertEquals("AcuStart${7*7}AcuEnd", response.getInjectedContent());
        assertEquals(template, readAll(response.getOriginalTemplateSource()));
    }

    @Test
    void aTemplateWithoutBothTagsHoldsNothingInjected() {
        assertFalse(inspect("Hello AcuStart ${name}").isContentInjected());
    }
}
