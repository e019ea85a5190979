/*
 * Launches the example host jar with the agent, one process per test, and checks when parameter
 * reads reach the bridge: a handshake turns reporting on, a wrong password turns it off, and a
 * failed send turns it off until the next handshake.
 */
package javaxhost;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static support.SensedHost.HANDSHAKE;

import org.junit.jupiter.api.Test;

import support.SensedHost;

/**
 * The example host run as its README says, with the agent attached.
 */
class StartIT {

    /**
     * Options go first, then -jar and the path from the example.jar property; one option gives a
     * three-element command.
     */
    private static SensedHost example(String... jvmOptions) throws Exception {
        String[] command = new String[jvmOptions.length + 2];
        System.arraycopy(jvmOptions, 0, command, 0, jvmOptions.length);
        command[jvmOptions.length] = "-jar";
        command[jvmOptions.length + 1] = System.getProperty("example.jar");
        return new SensedHost(command);
    }

    @Test
    void handshakeTurnsReportingOfParameterReadsOnAndAWrongPasswordOff() throws Exception {
        try (SensedHost host = example()) {
            assertTrue(host.output().contains("INFO com.obvator.iast.agent.Agent premain Obvator Java Sensor Starting ..."));
            host.get("/params?name=before");
            host.assertEvents();

            host.get("/params?name=a", HANDSHAKE);
            host.assertEvents("GET\tname\texample.ParamServlet.java:16");
            host.records.clear();
            host.request("POST", "/params?x=1", "name=b", "Content-Type", "application/x-www-form-urlencoded");
            host.assertEvents("POST\tname\texample.ParamServlet.java:16");
            host.records.clear();
            // With name only in the query and x in the form, the expected event says GET; the
            // request above, with name only in the form, says POST.
            host.request("POST", "/params?name=c", "x=1", "Content-Type", "application/x-www-form-urlencoded");
            host.assertEvents("GET\tname\texample.ParamServlet.java:16");

            host.records.clear();
            // A wrong password turns reporting off, so the plain request after it must yield no
            // events.
            host.get("/params?name=d", SensedHost.WRONG_PASSWORD);
            host.get("/params?name=e");
            host.assertEvents();
            assertFalse(host.output().contains("FINE"), host.output());
        }
    }

    @Test
    void sendingTurnsItselfOffWhenTheBridgeFailsAndDebugOutputFollowsTheProperty() throws Exception {
        try (SensedHost host = example("-Dacusensor.debug.log=ON")) {
            // The handshake's report then fails; the pause gives the agent time to disable its
            // hooks before the bridge comes back.
            host.stopBridge();
            host.get("/params?name=lost", HANDSHAKE);
            Thread.sleep(1500);
            host.startBridge();
            host.get("/params?name=unsent");
            host.assertEvents();

            host.get("/params?name=again", HANDSHAKE);
            host.assertEvents("GET\tname\texample.ParamServlet.java:");
            assertTrue(host.output().contains("Communication with bridge failed : Disabling hooks"), host.output());
        }
    }
}
