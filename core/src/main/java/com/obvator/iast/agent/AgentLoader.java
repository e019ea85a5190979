package com.obvator.iast.agent;

import static net.bytebuddy.matcher.ElementMatchers.any;
import static net.bytebuddy.matcher.ElementMatchers.hasSuperType;
import static net.bytebuddy.matcher.ElementMatchers.isAbstract;
import static net.bytebuddy.matcher.ElementMatchers.isBootstrapClassLoader;
import static net.bytebuddy.matcher.ElementMatchers.isExtensionClassLoader;
import static net.bytebuddy.matcher.ElementMatchers.isInterface;
import static net.bytebuddy.matcher.ElementMatchers.isSynthetic;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;
import static net.bytebuddy.matcher.ElementMatchers.named;
import static net.bytebuddy.matcher.ElementMatchers.not;
import static net.bytebuddy.matcher.ElementMatchers.takesArgument;
import static net.bytebuddy.matcher.ElementMatchers.takesArguments;

import com.obvator.iast.boot.indy.ObvatorBootstrapDispatcher;
import com.obvator.iast.boot.sensor.util.ObvatorLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;
import java.util.Properties;
import java.util.logging.LogManager;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.utility.JavaModule;

/**
 * The core, called by Agent.premain inside ObvatorShadedClassLoader. It installs the advice of the
 * advice jar on the servlet, filter, JSP, mail, JAX-RS and template classes. The advice is not
 * inlined: each call site is bound by ObvatorBootstrapDispatcher to the advice class as loaded by a
 * child class loader of the instrumented class's own loader.
 */
public class AgentLoader {

    private static final String ADVICE_PACKAGE = "com.obvator.iast.sensor.advice.";
    // present from Spring 6 on: such an application takes the advice compiled against Spring 6
    private static final String SPRING6_CLASS_FILE = "org/springframework/aot/AotDetector.class";

    private static final String TOMCAT_INNER_REQUEST = "org.apache.catalina.connector.Request";

    private static List<URL> adviceJars;
    private static Advice.WithCustomMapping delegation;
    private static ClassFileLocator adviceLocator;

    /**
     * @param adviceJars the advice jar, then the Spring 5 and the Spring 6 advice jars
     * @param properties acu.properties; its entries become system properties unless already set
     */
    public static void loadAgent(String agentArgs, Instrumentation inst, List<URL> adviceJars,
            InputStream properties) throws Exception {
        ObvatorLogger.initLogger(LogManager.getLogManager());
        copyToSystemProperties(properties);
        AgentLoader.adviceJars = adviceJars;

        delegation = Advice.withCustomMapping().bootstrap(
                ObvatorBootstrapDispatcher.class.getMethod("bootstrap", MethodHandles.Lookup.class, String.class,
                        MethodType.class, String.class, int.class, Class.class, String.class, MethodHandle.class));
        // the advice classes, and Byte Buddy's annotations on them
        adviceLocator = new ClassFileLocator.Compound(
                ClassFileLocator.ForClassLoader.of(new URLClassLoader(adviceJars.toArray(new URL[0]), null)),
                ClassFileLocator.ForClassLoader.of(Advice.class.getClassLoader()));

        new AgentBuilder.Default()
            .disableClassFormatChanges()
            .with(new LoggingListener())
            .ignore(nameStartsWith("com.obvator.").or(nameStartsWith("net.bytebuddy.")).or(isSynthetic()))
            .or(any(), isBootstrapClassLoader().or(isExtensionClassLoader()))
            .type(hasSuperType(named("javax.servlet.http.HttpServlet")))
            .transform(advice("JavaxServiceAdvice", named("service")
                .and(takesArguments(2)).and(takesArgument(0, named("javax.servlet.http.HttpServletRequest")))))
            .type(hasSuperType(named("jakarta.servlet.http.HttpServlet")))
            .transform(advice("JakartaServiceAdvice", named("service")
                .and(takesArguments(2)).and(takesArgument(0, named("jakarta.servlet.http.HttpServletRequest")))))
            .type(implementationOf("javax.servlet.Filter"))
            .transform(advice("JavaxFilterAdvice", named("doFilter")
                .and(takesArguments(3)).and(takesArgument(0, named("javax.servlet.ServletRequest")))))
            .type(implementationOf("jakarta.servlet.Filter"))
            .transform(advice("JakartaFilterAdvice", named("doFilter")
                .and(takesArguments(3)).and(takesArgument(0, named("jakarta.servlet.ServletRequest")))))
            .type(implementationOf("javax.servlet.jsp.HttpJspPage"))
            .transform(advice("JavaxJspPageServiceAdvice", named("_jspService")))
            .type(implementationOf("jakarta.servlet.jsp.HttpJspPage"))
            .transform(advice("JakartaJspPageServiceAdvice", named("_jspService")))
            // Tomcat's connector Request sits behind the RequestFacade that the application reads
            // from, so instrumenting it too would report every read a second time
            .type(implementationOf("javax.servlet.http.HttpServletRequest").and(not(named(TOMCAT_INNER_REQUEST))))
            .transform(advice("JavaxParamAdvice",
                named("getParameter").and(takesArguments(String.class))))
            .type(implementationOf("jakarta.servlet.http.HttpServletRequest").and(not(named(TOMCAT_INNER_REQUEST))))
            .transform(advice("JakartaParamAdvice",
                named("getParameter").and(takesArguments(String.class))))
            .type(named("com.sun.mail.iap.Protocol"))
            .transform(advice("JavaxMailImapAdvice", named("command").and(takesArguments(2))))
            .type(named("org.eclipse.angus.mail.iap.Protocol"))
            .transform(advice("JakartaMailImapAdvice", named("command").and(takesArguments(2))))
            .type(hasSuperType(named("javax.ws.rs.core.Application")))
            .transform(advice("JaxRs2RoutesAdvice", named("getClasses").and(takesArguments(0))))
            .type(hasSuperType(named("jakarta.ws.rs.core.Application")))
            .transform(advice("JaxRs3RoutesAdvice", named("getClasses").and(takesArguments(0))))
            .type(named("freemarker.template.Template"))
            .transform(advice("template.FreemarkerTemplateAdvice", named("process")))
            .installOn(inst);
        ObvatorLogger.debug("Obvator Java Sensor advice installed");
    }

    private static void copyToSystemProperties(InputStream properties) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = properties) {
            settings.load(in);
        }
        for (String name : settings.stringPropertyNames()) {
            if (System.getProperty(name) == null) {
                System.setProperty(name, settings.getProperty(name));
            }
        }
    }

    private static ElementMatcher.Junction<TypeDescription> implementationOf(String typeName) {
        return hasSuperType(named(typeName)).and(not(isInterface()));
    }

    /**
     * Binds the advice class's methods to the matching methods of the instrumented type, after the
     * type's class loader has its child loader for the advice.
     */
    private static AgentBuilder.Transformer advice(String adviceClass,
            ElementMatcher.Junction<MethodDescription> methods) {
        AgentBuilder.Transformer forAdvice = new AgentBuilder.Transformer.ForAdvice(delegation)
            .include(adviceLocator)
            .advice(methods.and(not(isAbstract())), ADVICE_PACKAGE + adviceClass);
        return (builder, type, classLoader, module, protectionDomain) -> {
            registerChildClassLoader(classLoader);
            return forAdvice.transform(builder, type, classLoader, module, protectionDomain);
        };
    }

    /**
     * The child loader holds the advice jar and the Spring advice jar that fits the application,
     * and asks the instrumented class's loader first, so the advice sees the application's classes.
     */
    private static synchronized void registerChildClassLoader(ClassLoader classLoader) {
        if (classLoader == null || ObvatorBootstrapDispatcher.hasChildClassLoader(classLoader.hashCode())) {
            return;
        }
        URL springAdviceJar = classLoader.getResource(SPRING6_CLASS_FILE) != null ? adviceJars.get(2) : adviceJars.get(1);
        ObvatorBootstrapDispatcher.putChildClassLoader(classLoader.hashCode(),
            new URLClassLoader(new URL[] { adviceJars.get(0), springAdviceJar }, classLoader));
    }

    private static class LoggingListener extends AgentBuilder.Listener.Adapter {
        @Override
        public void onTransformation(TypeDescription type, ClassLoader classLoader, JavaModule module,
                boolean loaded, DynamicType dynamicType) {
            ObvatorLogger.debug("Instrumented %s", type.getName());
        }

        @Override
        public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded,
                Throwable throwable) {
            ObvatorLogger.debug("Failed to instrument %s: %s", typeName, throwable);
        }
    }
}
