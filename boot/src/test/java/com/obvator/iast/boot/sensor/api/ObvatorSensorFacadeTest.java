/*
 * Checks what the facade sends through its sender to a small HTTP server that stands in for the
 * bridge. Each request body is Base64-decoded and recorded. The tests then search the recorded
 * text for what should or should not have arrived. The server answers with the status in
 * bridgeStatus, which lets one test make every send fail.
 */
package com.obvator.iast.boot.sensor.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvator.iast.boot.sensor.context.EventConsumer;
import com.obvator.iast.boot.sensor.reflect.SourceLocation;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.LogManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The facade's calls, through the sender, to a bridge of the test's own.
 */
class ObvatorSensorFacadeTest {

    /**
     * Written by the server's handler thread and read by the test thread, so it uses a
     * copy-on-write list.
     */
    private static final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * Volatile so that the handler thread sees the status each test sets before it sends.
     */
    private static volatile int bridgeStatus = 200;
    private static HttpServer bridge;
    private final ObvatorSensorFacade facade = new ObvatorSensorFacade();
    private final SourceLocation location = new SourceLocation("app.Repo", "Repo.java", 7, "void find(String)", null);

    @BeforeAll
    static void startBridge() throws Exception {
        // Port 0 lets the system pick a free port, which is then put into the sensoragent URL.
        bridge = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        bridge.createContext("/", exchange -> {
            // The body arrives Base64-encoded and is stored as UTF-8 text.
            messages.add(new String(Base64.getDecoder().decode(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(bridgeStatus, -1);
            exchange.close();
        });
        bridge.start();
        // Set in the all-tests setup, so it is in place before any test sends an event.
        System.setProperty("sensoragent", "http://localhost:" + bridge.getAddress().getPort() + "/");
        ObvatorLogger.initLogger(LogManager.getLogManager());
    }

    @AfterAll
    static void stopBridge() {
        bridge.stop(0);
    }

    private static String awaitMessagesWith(String text) throws InterruptedException {
        // Polls for up to 100 × 50 ms, five seconds, until some message holds the text.
        for (int i = 0; i < 100 && !String.join("\n", messages).contains(text); i++) {
            Thread.sleep(50);
        }
        // The extra wait lets later or unwanted messages arrive too, so the assertFalse checks
        // that follow are meaningful.
        Thread.sleep(300);
        return String.join("\n", messages);
    }

    @Test
    void eventsReachTheBridgeOnlyWhileSendingIsOnAndNestedReflectionIsSentOnce() throws Exception {
        bridgeStatus = 200;
        facade.disableSensorTx();
        // Sent while sending is off, so it must never reach the bridge.
        facade.sendExecCmdEvent("rm -rf /", location);

        facade.enableSensorTx();
        facade.sendSQLEvent("select 1", "MySQL 8", location);
        // A reflection event sent before the previous one is marked complete counts as nested, and
        // the test expects only the outer one to be sent.
        facade.sendReflectionEvent("AcuStart.Outer", location);
        facade.sendReflectionEvent("AcuStart.Nested", location);
        facade.markReflectionEventComplete();
        facade.sendReflectionEvent("AcuStart.After", location);
        facade.markReflectionEventComplete();
        // This name lacks the start tag, and the test expects it not to be sent.
        facade.sendReflectionEvent("not.Injected", location);
        String sent = awaitMessagesWith("AcuStart.After");

        assertFalse(sent.contains("rm -rf"), sent);
        assertTrue(sent.contains("00000009Sql_Querys00000008select 10000000Dapp.Repo.java00000007a00000002"
                + "0000000Edatabase=mysql0000000Cfind(String)"), sent);
        assertTrue(sent.contains("AcuStart.Outer") && sent.contains("AcuStart.After"), sent);
        assertFalse(sent.contains("AcuStart.Nested") || sent.contains("not.Injected"), sent);
    }

    @Test
    void aBridgeThatFailsTurnsSendingOff() throws Exception {
        // Every request now gets a 500, and the facade is expected to switch sending off by
        // itself.
        bridgeStatus = 500;
        facade.enableSensorTx();
        facade.sendUrlOpenEvent("http://example.invalid/", location);
        for (int i = 0; i < 100 && facade.isSensorTxEnabled(); i++) {
            Thread.sleep(50);
        }
        assertFalse(facade.isSensorTxEnabled());
    }

    @Test
    void anInterruptedConsumerEnds() throws Exception {
        // The consumer runs on its own thread and must end within five seconds of being
        // interrupted.
        Thread consumer = new Thread(EventConsumer.getInstance());
        consumer.start();
        consumer.interrupt();
        consumer.join(5000);
        assertFalse(consumer.isAlive());
    }
}
