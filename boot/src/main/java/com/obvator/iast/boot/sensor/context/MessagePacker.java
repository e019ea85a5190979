/*
 * Serializes event data into the text format the scanner reads and Base64-encodes the result.
 * Numbers are written as eight upper-case hex digits, and strings as a byte-length number followed
 * by the text. A record is a label, typed data, a file and line, and an end marker. Every buffer
 * starts with a fixed header; popEncodedData appends the sensor-version and optional scan-id
 * records, encodes and resets, so one packer can build several messages in turn. The encoder is
 * chosen by Java version and found by reflection: java.util.Base64 from Java 8 on,
 * javax.xml.bind.DatatypeConverter before that.
 */
package com.obvator.iast.boot.sensor.context;

import com.obvator.iast.boot.sensor.reflect.SourceLocation;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;
import com.obvator.iast.boot.sensor.util.SensorConstants;

import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Event message packer.
 */
class MessagePacker implements IMessagePacker {

    private static final String IDS_STRING_IDENTIFIER = "s";
    private static final String IDS_ARRAY_IDENTIFIER = "a";
    private static final String IDS_END_IDENTIFIER = "n";
    private static final String IDS_NUMBER_FORMAT = "%08X";
    private static final String IDS_PONG_MESSAGE = "00000004PONGn0000000000000000n";
    private static final int NO_FILENAME = 0;
    private static final int NO_LINE_NUM = 0;
    /**
     * Stays -1 when the version string cannot be parsed, which selects the DatatypeConverter
     * encoder.
     */
    private static float jvmVersion = -1;
    /**
     * For java.util.Base64 this holds the Encoder instance; for DatatypeConverter it stays null
     * because printBase64Binary is static.
     */
    private static volatile Object invoker = null;
    private static volatile Method encodeMethod = null;

    private static String sensorVersion;

    private StringWriter stringWriter;
    private String scanId;

    static {
        // An unset version property is appended as the text null.
        sensorVersion = SensorConstants.SENSOR_VERSION_PREFIX + System.getProperty(SensorConstants.SENSOR_PROP_VERSION);
        try {
            String jvm = System.getProperty("java.version");
            ObvatorLogger.debug("java.version=%s", jvm);
            // Keeps only the first two version components. Examples: "1.8.0_292" becomes "1.8" and
            // parses to 1.8; "11.0.2" becomes "11.0"; "17" has no dot and parses to 17; "17-ea"
            // fails to parse and leaves jvmVersion at -1.
            int firstDot  = jvm.indexOf(".");
            int secondDot = firstDot > 0 ? jvm.indexOf(".", firstDot + 1) : -1;
            String version = (secondDot > 0) ? jvm.substring(0, secondDot) : jvm;
            jvmVersion = Float.parseFloat(version);
            ObvatorLogger.debug("Java version detected: %s", version);
        } catch (NumberFormatException | IndexOutOfBoundsException nfe) {
            ObvatorLogger.debug("Failed to read Java version");
        }
    }

    public MessagePacker() {
        reset();
    }

    private Method getEncoder(float jvmVersion) {
        try {
            // Versions reported from Java 9 on, such as 11.0 or 17, also pass this check.
            if (jvmVersion >= 1.8f) {
                Class<?> clsBase64 = Class.forName("java.util.Base64");
                Method getEncoder = clsBase64.getDeclaredMethod("getEncoder");
                // getEncoder is static, so invoke takes null as its target.
                invoker = getEncoder.invoke(null);
                Class<?> clsBase64Encoder = invoker.getClass();
                return clsBase64Encoder.getDeclaredMethod("encodeToString", byte[].class);
            } else {
                Class<?> dtcClass = Class.forName("javax.xml.bind.DatatypeConverter");
                return dtcClass.getDeclaredMethod("printBase64Binary", byte[].class);
            }
        } catch (InvocationTargetException | IllegalAccessException | ClassNotFoundException | NoSuchMethodException
                | SecurityException | IllegalArgumentException e) {
            ObvatorLogger.debug("Failed to load Base64 encoder method");
            return null;
        }
    }

    private String encode(byte[] bytes) {
        // Resolved on first use and then shared by every instance; a failed lookup leaves it null,
        // so the lookup is retried on each later call.
        if (encodeMethod == null) {
            encodeMethod = getEncoder(jvmVersion);
        }
        if (encodeMethod != null) {
            try {
                return (String) encodeMethod.invoke(invoker, bytes);
            } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                ObvatorLogger.debug("Failed to execute Base64 encoder method");
                // Returning null makes popEncodedData return null instead of a payload.
                return null;
            }
        }

        return null;
    }

    private void addNumber(int number) {
        // Example: 5 becomes "00000005" and 255 becomes "000000FF"; a negative value prints its
        // two's-complement form, so -1 becomes "FFFFFFFF".
        stringWriter.append(String.format(IDS_NUMBER_FORMAT, number));
    }

    private void addString(String message) {
        // The prefix counts bytes in the platform default charset, not characters, so "abc"
        // becomes "00000003abc"; a null message throws NullPointerException.
        addNumber(message.getBytes().length);
        stringWriter.append(message);
    }

    public void addEventLabel(String message) {
        addString(message);
    }

    public void addStringData(String message) {
        stringWriter.append(IDS_STRING_IDENTIFIER);
        // Null is written as an empty string, giving "s00000000".
        addString(message != null ? message : "");
    }

    public void addArrayData(List<String> messageList) {
        // Example: ["x", "yz"] becomes "a00000002" followed by "00000001x" and "00000002yz".
        stringWriter.append(IDS_ARRAY_IDENTIFIER);
        addNumber(messageList.size());
        for (String message : messageList) {
            addString(message);
        }
    }

    private void unknownFileNameAndLineNumber() {
        // A zero length and a zero line mark an unknown location, written as sixteen zero digits.
        addNumber(NO_FILENAME);
        addNumber(NO_LINE_NUM);
    }

    /**
     * Writes the file as a length-prefixed name and the line as a hex number, then returns the
     * filtered stack as a one-element list, or null when no stack is given, for the caller to add.
     */
    public List<String> addFileNameAndLineNumber(SourceLocation srcLocation, StackTraceElement[] stack) {

        // Add FILE:LINE info
        if (srcLocation != null && srcLocation.isKnownLocation()) {

            String fileName = srcLocation.getFileName();
            int lineNumber = srcLocation.getLine();

            if (fileName != null && !fileName.isEmpty()) {
                // Example: invoker type "a.b.Foo" and file "Foo.java" give "a.b.Foo.java".
                addString(getPackageName(srcLocation) + fileName);
                addNumber(lineNumber);
            } else {
                unknownFileNameAndLineNumber();
            }

        } else {
            unknownFileNameAndLineNumber();
        }

        // Add stack trace
        if (stack != null) {
            return processStack(stack);
        }

        return null;
    }

    private String getPackageName(SourceLocation srcLocation) {
        if (srcLocation == null) {
            return "";
        }

        if (srcLocation.getInvokerType() == null) {
            return "";
        }

        if (srcLocation.getInvokerType().isEmpty()) {
            return "";
        }

        // A name without a dot, or with its only dot at index 0, yields no package prefix.
        int classNameSeparator = srcLocation.getInvokerType().lastIndexOf(".");
        String packageName = (classNameSeparator > 0) ? srcLocation.getInvokerType().substring(0, classNameSeparator) : "";

        if (!packageName.isEmpty()) {
            packageName = packageName + ".";
        }

        return packageName;
    }

    public void addEndIdentifier() {
        stringWriter.append(IDS_END_IDENTIFIER);
    }

    public void addSensorVersion() {
        // Writes a complete record: label, version string, unknown location and end marker.
        addEventLabel("sv");
        addStringData(sensorVersion);
        unknownFileNameAndLineNumber();
        addEndIdentifier();
    }

    public void addScanId() {
        // Without a scan id no record is written.
        if (scanId != null) {
            addEventLabel("scan-id");
            List<String> data = new ArrayList<String>();
            data.add(scanId);
            addArrayData(data);
            unknownFileNameAndLineNumber();
            addEndIdentifier();
        }
    }

    public String popEncodedData() {

        // Add sensor information
        addSensorVersion();

        // Add scan id
        addScanId();

        // Taken before reset, since reset replaces the writer.
        final String message = stringWriter.toString();
        ObvatorLogger.debug("Sending to scanner: %s", message);

        reset();
        // Encodes the default-charset bytes of the message; the result is null when no encoder is
        // available.
        return message.isEmpty() ? message : encode(message.getBytes());
    }

    private void reset() {
        stringWriter = new StringWriter();
        // Every message starts with this fixed header, including one built with no events.
        stringWriter.append(IDS_PONG_MESSAGE);
    }

    /**
     * Skips the .aj frames near the top of the stack and renders the rest as one line per frame.
     * Example: frames [getStackTrace, A.aj, B.aj, Foo.java, Main.java] give topAJ 1 and bottomAJ
     * 3, so only Foo and Main are printed. Without any .aj frame, or when every frame from topAJ
     * on is .aj, bottomAJ stays 0 and the whole stack is printed.
     */
    private List<String> processStack(StackTraceElement[] stack) {

        int topAJ = 0;

        /* Find topAJ (starting from 1) */
        for (int i = 1; i < stack.length; i++) {
            if (stack[i].getFileName() != null && stack[i].getFileName().endsWith(".aj")) {
                topAJ = i;
                break;
            }
        }

        int bottomAJ = 0;

        /* Find bottomAJ starting from topAJ */
        for (int i = topAJ; i < stack.length; i++) {
            if (stack[i].getFileName() == null || !stack[i].getFileName().endsWith(".aj")) {
                bottomAJ = i;
                break;
            }
        }

        /* Remove pointcut.advice calls */
        StringBuilder sb = new StringBuilder();
        for (int i = bottomAJ; i < stack.length; i++) {
            // Each line is four spaces, then class name, line number and method name joined by
            // colons, as in "    a.b.Foo:42:run()".
            sb.append("    ").append(stack[i].getClassName()).append(":").append(stack[i].getLineNumber()).append(":")
                    .append(stack[i].getMethodName()).append("()\n");
        }

        List<String> filtered = new ArrayList<String>(3);
        filtered.add(sb.toString());

        return filtered;
    }

    public void setScanId(final String scanId) {
        // popEncodedData reads it for every later message, and null leaves out the scan-id record.
        this.scanId = scanId;
    }
}
