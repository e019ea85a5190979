/*
 * Checks the exact records that sensor events write through MessagePacker, decoded from its Base64
 * output. A record holds a label, a value marked s (string), a (array) or n (none), a file, an
 * 8-hex-digit line and an extra value, and each string carries its byte length in 8 hex digits.
 * Every message starts with a PONG record.
 */
package com.obvator.iast.boot.sensor.context;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvator.iast.boot.sensor.reflect.SourceLocation;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.sensor.enums.FrameworkType;
import com.obvator.iast.sensor.enums.HttpMethod;
import com.obvator.iast.sensor.events.ParameterEvent;
import com.obvator.iast.sensor.events.Route;
import com.obvator.iast.sensor.events.RouteQueryEvent;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.logging.LogManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The records the sensor's own events write through MessagePacker, as the bridge receives them.
 */
class EventRecordTest {

    private static final String PONG = "00000004PONGn0000000000000000n";

    @BeforeAll
    static void initLogger() {
        ObvatorLogger.initLogger(LogManager.getLogManager());
    }

    private static String pack(com.obvator.iast.boot.sensor.events.Event event) {
        MessagePacker packer = new MessagePacker();
        event.sendtoScanner(packer);
        return new String(Base64.getDecoder().decode(packer.popEncodedData()), StandardCharsets.UTF_8);
    }

    @Test
    void routeQueryIsAnArrayRecordWithoutLocationAndCarriesTheScanId() {
        String message = pack(new RouteQueryEvent(Collections.singleton(new Route(HttpMethod.GET, "/app/x")),
                "scan-1", FrameworkType.SERVLET));

        // The value is "java-" plus the sv system property, so its length prefix is computed the
        // same way rather than fixed.
        String sv = "00000002sv" + "s" + String.format("%08X", ("java-" + System.getProperty("sv")).length())
                + "java-" + System.getProperty("sv") + "0000000000000000n";
        assertEquals(PONG + "00000006routes" + "a00000001" + "0000000AGET /app/x" + "0000000000000000n"
                + sv + "00000007scan-id" + "a00000001" + "00000006scan-1" + "0000000000000000n", message);
    }

    @Test
    void parameterReadIsLabelledWithItsMethodAndPlacedAtTheReader() {
        SourceLocation location = new SourceLocation("app.web.Form", "Form.java", 42, "doGet", null);
        String message = pack(new ParameterEvent(location, "POST", "name"));

        assertEquals(PONG + "00000004POST" + "s00000004name" + "00000011app.web.Form.java" + "0000002A" + "n",
                message.substring(0, message.indexOf("00000002sv")));
    }
}
