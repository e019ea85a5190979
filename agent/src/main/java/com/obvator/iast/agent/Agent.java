package com.obvator.iast.agent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Java agent entry point. It unpacks the jars bundled in its own jar to temp files and hands off
 * to AgentLoader, which runs inside a separate class loader built on the extracted core jar.
 */
public class Agent {
    private static final Logger LOGGER;
    public static final String OBVATOR_PROP_DEBUG = "acusensor.debug.log";
    // obvator debug on/off
    public static final String OBVATOR_PROP_DEBUG_ON = "ON";
    private static final String OBVATOR_PROP_DEBUG_OFF = "OFF";

    // format to use across all output & log handlers
    private static final String format =
        "%1$tY-%1$tm-%1$td %1$tH:%1$tM:%1$tS [obvator.debug] %4$s %2$s %5$s%6$s%n";

    // URLs of the extracted advice jars, passed on to the core loader
    private static List<URL> tempAdviceJars = new ArrayList<>();

    // temporarily extracted Core Jar
    private static File tempCoreJarFile;

    static {
        // Set the level to FINE for all handlers of the root logger
        // and wrap their formatters
        Logger rootLogger = Logger.getLogger("");
        // Runs once at class init, before premain, so every root handler prints at FINE through
        // the shared format. Collecting into a set visits each handler instance only once.
        Set<Handler> rootHandlersSet = Arrays.stream(rootLogger.getHandlers())
                                             .collect(Collectors.toSet());
        for (Handler handler : rootHandlersSet) {
            // always fine level
            handler.setLevel(Level.FINE);

            // get current formatter set if any
            Formatter currentFormatter = handler.getFormatter(); 
            // use dual formatter
            handler.setFormatter(new ConfigurableDualFormatter(format, currentFormatter)); 
        }
        
        // init sensor logger
        LOGGER = Logger.getLogger("obvator.debug");
        // always log with parent handlers - if any
        LOGGER.setUseParentHandlers(true);
    }

    /**
     * Debug output is opt-in. It is enabled only when the property equals "ON", ignoring case, and
     * the default "OFF" keeps null out of the check. Returns whether debug logging was enabled.
     */
    private static boolean initLogging() {
        
        // read java property
        String debugSet = System.getProperty(OBVATOR_PROP_DEBUG, OBVATOR_PROP_DEBUG_OFF);
        if (OBVATOR_PROP_DEBUG_ON.equalsIgnoreCase(debugSet)) {
            // sets the logging mechanism at the lowest level => FINE
            initGeneralLogging();
            // set the log level at FINE
            LOGGER.setLevel(Level.FINE);
            return true;
        }
        
        // always info level by default
        LOGGER.setLevel(Level.INFO);
        // no debug logging
        return false;
    }

    private static void initGeneralLogging() {
        // if parent handlers aren't used and no handlers are added,
        // then we create one to output to the console
        if (!LOGGER.getUseParentHandlers() 
                && LOGGER.getHandlers().length <= 0) {
            // Only taken when this logger would otherwise have no output at all.
            LoggerUtils.addConsoleHandlerToLogger(LOGGER, format);
        }

        // On WebSphere a console handler is added even if one was just added above, so both
        // branches can stack two handlers. Adding one also turns off parent handlers, so root
        // handlers stop receiving these records.
        if (ServerCheckUtils.isWebSphere()) {
            // let's force it to use same format as all the other loggers
            // NOTE: This might add some duplicate logs
            LoggerUtils.addConsoleHandlerToLogger(LOGGER, format);
        }
    }
    
    /**
     * Order matters: logging is set up first, then the boot jar, then the core and advice jars,
     * and the hand-off comes last. Any exception ends startup with a single SEVERE line and the
     * application keeps running.
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        System.setProperty("logging.level.com.obvator", "TRACE");
        System.setProperty("logging.level.obvator.debug", "TRACE");
        
        // classloader of the agent
        ClassLoader agentClassLoader = Agent.class.getClassLoader();

        try {
            // init logging as requested
            initLogging();
            logMessage(Level.INFO, "Obvator Java Sensor Starting ...");
            // log when running on WebSphere Traditional
            if (ServerCheckUtils.isWebSphereTraditional()) {
                logMessage(Level.INFO, "The Java Sensor is being loaded in a Web Sphere Traditional environment...");
            }
    
    
            // if jboss, add our package to the system classloader exemption
            if (System.getProperty("jboss.home.dir") != null) {
                // it might have been provided, so we append to existing
                String jbossSystemPackages = System.getProperty("jboss.modules.system.pkgs");
                // A blank value counts as unset; otherwise our package is appended comma-separated
                // to keep what was already provided.
                if (jbossSystemPackages == null || jbossSystemPackages.trim().length() == 0) {
                    System.setProperty("jboss.modules.system.pkgs", "com.obvator.iast.boot");
                } else {
                    System.setProperty("jboss.modules.system.pkgs", 
                        jbossSystemPackages + ",com.obvator.iast.boot");
                }
            }
    
            // bootstrap JAR is added to the boot classloader search
            InputStream bootstrapJarStream = agentClassLoader.getResourceAsStream("lib/obvator-bootstrap.jar");
            // A missing resource gives a null stream; copy then fails and the outer catch ends
            // premain.
            File tempJarFile = getTempFileForInputStream(null, bootstrapJarStream);
            inst.appendToBootstrapClassLoaderSearch(new JarFile(tempJarFile));

            // copied and referenced by ObvatorShadedClassLoader
            InputStream coreJarStream = agentClassLoader.getResourceAsStream("lib/obvator-agent-core.jar");
            tempCoreJarFile = getTempFileForInputStream(null, coreJarStream);
            URL agentCoreJar = null;
            try {
                // On failure agentCoreJar stays null and is still passed to
                // ObvatorShadedClassLoader below.
                agentCoreJar = convertFileURLtoJarURL(tempCoreJarFile.toURI().toURL());
                logMessage(Level.FINE, "Obvator Sensor Core located at %s", agentCoreJar.toString());
            } catch (MalformedURLException ex) {
                // the extracted core jar location couldn't be turned into a jar URL
                logMessage(Level.SEVERE, "An error occured while identifying location of Sensor Core", ex);
            }

            // =====================================================================
            // START: TEMPORARILY EXTRACT ADVICE JARS FOR THEIR 
            //        RUNTIME LOCATION TO BE ACCESSED BY CORE CLASSLOADER
            try {
                // advice -- generic
                InputStream adviceJarStream = agentClassLoader.getResourceAsStream("lib/obvator-advice.jar");
                File adviceJarFile = getTempFileForInputStream("core-advice", adviceJarStream);
                // Jars are added in fixed order: generic, Spring 5, Spring 6. A failure here keeps
                // the jars already added and skips the rest.
                tempAdviceJars.add(convertFileURLtoJarURL(adviceJarFile.toURI().toURL()));
                // advice -- spring 5
                InputStream adviceS5JarStream = agentClassLoader.getResourceAsStream("lib/obvator-advice-spring5.jar");
                File adviceS5JarFile = getTempFileForInputStream(null, adviceS5JarStream);
                tempAdviceJars.add(convertFileURLtoJarURL(adviceS5JarFile.toURI().toURL()));
                // advice -- spring 6
                InputStream adviceS6JarStream = agentClassLoader.getResourceAsStream("lib/obvator-advice-spring6.jar");
                File adviceS6JarFile = getTempFileForInputStream(null, adviceS6JarStream);
                tempAdviceJars.add(convertFileURLtoJarURL(adviceS6JarFile.toURI().toURL()));
            } catch(MalformedURLException ex) {
                // not fatal, loading continues
                logMessage(Level.SEVERE, "An error occured while preparing advice jars", ex);
            }
            // END: TEMPORARILY EXTRACT ADVICE JARS FOR THEIR 
            //      RUNTIME LOCATION TO BE ACCESSED BY CORE CLASSLOADER
            // =====================================================================
    
            // properties file to be read by the core; the stream is left open
            InputStream propsInputStream = agentClassLoader.getResourceAsStream("acu.properties");
            
            // shaded class loader for loading Core
            URLClassLoader agentCoreClassLoader = new ObvatorShadedClassLoader(
                agentCoreJar, agentClassLoader);

            // hand off to AgentLoader inside the shaded classloader
            Class.forName("com.obvator.iast.agent.AgentLoader", 
                true, 
                agentCoreClassLoader)
                .getMethod("loadAgent", 
                    String.class, 
                    Instrumentation.class, 
                    List.class, 
                    InputStream.class)
                .invoke(null, agentArgs, inst, tempAdviceJars, propsInputStream);    
        } catch(Exception e) {
            // A failure inside loadAgent arrives wrapped by the reflective call; the failure itself
            // is logged.
            Throwable failure = e instanceof InvocationTargetException ? e.getCause() : e;
            logMessage(
                Level.SEVERE, 
                "An error occured while loading Sensor Core with error %s", 
                failure,
                failure.getMessage());
        }
    }


    /**
     * Copies until end of stream in 8192-byte chunks. Neither stream is closed here.
     */
    static void copy(InputStream source, OutputStream target) throws IOException {
        byte[] buf = new byte[8192];
        int length;
        while ((length = source.read(buf)) != -1) {
            target.write(buf, 0, length);
        }
    }

    /**
     * Converts File based URL into Jar based URL
     * Useful for locating Jar file via URLClassLoader
     * @param fileURL      Source file based URL (file:///tmp/test.jar)
     * @return             Jar based URL parsed from source URL
     * @throws MalformedURLException if the resulting jar URL can't be parsed
     */
    private static URL convertFileURLtoJarURL(URL fileURL) throws MalformedURLException {
        // Example: file:/tmp/a.jar becomes /tmp/a.jar and then jar:file:/tmp/a.jar!/. The trailing
        // "!/" names the jar root.
        final String JAR_PROTOCOL = "jar:file:";
        final String JAR_URL_POSTFIX = "!/";
        String filePath = fileURL.toExternalForm();
        // remove any file protocol if present so that we can have 
        // the absolute path clean
        if (filePath.startsWith("file:")) {
            // Strips exactly the 5 characters of "file:".
            filePath = filePath.substring(5);
        }
        // if file path doesn't start with a slash, add one
        String protocolPostFix = filePath.startsWith("/") 
            ? "" 
            : "/";
        // create a jar URL from source File based URL
        String jarURL = JAR_PROTOCOL
            + protocolPostFix
            + filePath.replace('\\', '/') 
            + JAR_URL_POSTFIX;
        return new URL(jarURL);
    }

    private static File getTempFileForInputStream(
        String prefix, InputStream inputStream) throws IOException {

        // A null prefix is allowed; the name gets a generated part plus ".jar".
        File tempJarFile = Files.createTempFile(prefix, ".jar").toFile(); 
        // temp files are removed when the JVM exits
        tempJarFile.deleteOnExit();
        logMessage(Level.FINE, "Creating temp jar: %s", tempJarFile.getPath());
        try (InputStream source = inputStream; FileOutputStream fos = new FileOutputStream(tempJarFile)) {
            copy(source, fos);
            fos.flush();
        }
        return tempJarFile;
    }
    
    /**
     * The message is passed through String.format, so a literal % must be written as %%.
     */
    private static void logMessage(Level level, String message, Object... args) {
        logMessage(level, message, null, args);
    }
    
    /**
     * Logs a formatted message with the caller's class and method as source
     * @param level      log level
     * @param message    message format
     * @param cause      cause exception if exists
     * @param args       variable list of arguments for message formatting
     */
    private static void logMessage(
            Level level, String message, Throwable cause, Object... args) {
        // get stack trace for general logging
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        int caller = 2;
        while (elements[caller].getMethodName().equals("logMessage")) {
            caller++;
        }
        // handle general logging
        LOGGER.logp(level, 
            elements[caller].getClassName(),
            elements[caller].getMethodName(),
            String.format(message, args),
            cause);
    }
}
