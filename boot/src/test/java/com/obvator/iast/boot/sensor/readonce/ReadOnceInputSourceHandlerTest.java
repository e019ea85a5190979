/*
 * Checks that inspecting a stream, a reader or a SAX InputSource reports content holding both tags
 * near its start. The source handed back must still read the whole content, including what the
 * inspection consumed. A system id alone is enough for an InputSource, and a stream that fails is
 * handed back without being reported.
 */
package com.obvator.iast.boot.sensor.readonce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.LogManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

class ReadOnceInputSourceHandlerTest {

    /**
     * Three hundred NUL characters, each replaced with 'x'.
     */
    private static final String PADDING = new String(new char[300]).replace('\0', 'x');
    /**
     * Both tags come first, followed by padding, so the returned source must replay the inspected
     * head and then the rest.
     */
    private static final String INJECTED = "<a>AcuStart<b/>AcuEnd</a>" + PADDING;

    @BeforeAll
    static void initLogger() {
        ObvatorLogger.initLogger(LogManager.getLogManager());
    }

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String readAll(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        for (int c = reader.read(); c != -1; c = reader.read()) {
            text.append((char) c);
        }
        return text.toString();
    }

    @Test
    void injectedStreamsAndReadersAreReportedAndStillReadWhole() throws Exception {
        ReadOnceInputSourceInspectionResponse<InputStream> streamResult = ReadOnceInputSourceHandler.inspectInputStream(stream(INJECTED));
        assertTrue(streamResult.isContentInjected());
        // The bytes read during inspection must come back ahead of the unread remainder.
        assertEquals(INJECTED, new String(streamResult.getReadOnceSource().readAllBytes(), StandardCharsets.UTF_8));

        ReadOnceInputSourceInspectionResponse<Reader> readerResult = ReadOnceInputSourceHandler.inspectReader(new StringReader(INJECTED));
        assertTrue(readerResult.isContentInjected());
        assertEquals(INJECTED, readAll(readerResult.getReadOnceSource()));
    }

    @Test
    void oneTagOrTagsPastTheInspectedHeadAreNotReported() {
        // A start tag without an end tag is not enough to be reported.
        assertFalse(ReadOnceInputSourceHandler.inspectInputStream(stream("<a>AcuStart</a>" + PADDING)).isContentInjected());
        // With 300 padding characters before the tags, they fall outside what is inspected.
        assertFalse(ReadOnceInputSourceHandler.inspectReader(new StringReader(PADDING + INJECTED)).isContentInjected());
    }

    @Test
    void inputSourcesAreInspectedByStreamOrSystemIdAndKeepTheirSystemId(@TempDir Path dir) throws Exception {
        InputSource withReader = new InputSource(new StringReader(INJECTED));
        withReader.setSystemId("urn:doc");
        ReadOnceInputSourceInspectionResponse<InputSource> readerResult = ReadOnceInputSourceHandler.inspectInputSource(withReader);
        assertTrue(readerResult.isContentInjected());
        // The rebuilt source keeps the original system id.
        assertEquals("urn:doc", readerResult.getReadOnceSource().getSystemId());
        assertEquals(INJECTED, readAll(readerResult.getReadOnceSource().getCharacterStream()));

        Path file = Files.write(dir.resolve("doc.xml"), INJECTED.getBytes(StandardCharsets.UTF_8));
        String systemId = file.toUri().toString();
        // Only a file URI is given, so the handler has to open the content from the system id
        // itself.
        ReadOnceInputSourceInspectionResponse<InputSource> systemIdResult = ReadOnceInputSourceHandler.inspectInputSource(new InputSource(systemId));
        assertTrue(systemIdResult.isContentInjected());
        assertEquals(systemId, systemIdResult.getReadOnceSource().getSystemId());
        // The returned source carries the system id but no byte stream.
        assertNull(systemIdResult.getReadOnceSource().getByteStream());
    }

    @Test
    void aStreamThatFailsIsHandedBackUninspected() throws Exception {
        // Every read throws, so inspection cannot look at any content.
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        };
        ReadOnceInputSourceInspectionResponse<InputStream> result = ReadOnceInputSourceHandler.inspectInputStream(failing);
        assertFalse(result.isContentInjected());
        // Even then, a source is handed back for the caller to use.
        assertNotNull(result.getReadOnceSource());
    }
}
