/*
 * Records the call site that reached an instrumented point. The build methods take the current
 * thread's stack trace, walk past the frames of a hooked class or of a set of excluded classes,
 * and wrap the next caller frame's class, file, line and method name in an instance. The invoker
 * class name is also kept without any nested-class suffix, and it can be tested against a fixed
 * list of infrastructure package fragments. The no-argument constructor stands for an unknown
 * location. Equality and hashing use only the invoker class and the line, so instances can serve
 * as set or map keys for call sites.
 */
package com.obvator.iast.boot.sensor.reflect;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SourceLocation {

	/**
	 * Entries are matched by substring containment in isInvokerExcludedByPackage, not by prefix,
	 * so an entry can hit anywhere in a class name: "sun" matches "com.example.sunrise.X", and
	 * "java.lang.Class" also matches "java.lang.ClassLoader".
	 */
	private static final List<String>
		INVOKER_EXCLUSIONS_BY_PACKAGE = Collections
		                                .unmodifiableList(
		                                    Arrays.asList("net.bytebuddy", "com.obvator", "sun",
		                                                  "java.util", "java.io", "jdk.internal",
		                                                  "org.apache.catalina.startup",
		                                                  "org.apache.catalina.loader",
		                                                  "org.apache.catalina.util",
		                                                  "org.apache.catalina.valves",
		                                                  "org.apache.catalina.core",
		                                                  "org.apache.catalina.webresources",
		                                                  "org.apache.tomcat.util",
		                                                  "org.apache.tomcat.jni.",
		                                                  "com.opensymphony.xwork2.",
		                                                  "org.apache.jasper.compiler",
		                                                  "org.apache.jasper.servlet.JasperLoader",
		                                                  "org.apache.jasper.JspCompilationContext",
		                                                  "org.apache.xerces",
		                                                  "org.apache.jasper.EmbeddedServletOptions",
		                                                  "org.apache.activemq.artemis" +
		                                                      ".core.server.impl.FileLockNodeManager",
		                                                  "java.lang.Classloader",
		                                                  "java.lang.Class",
		                                                  "org.springframework.boot.loader",
		                                                  "org.springframework.core.io",
		                                                  "org.hibernate.tool",
		                                                  "org.hibernate.boot",
		                                                  "com.sun.naming",
		                                                  "sun.net.www.protocol",
		                                                  "sun.nio.fs",
		                                                  "java.nio.file.Path",
		                                                  /* XML DOM stuff */
		                                                  "jdk.xml.internal",
		                                                  /* JBOSS/WILDFLY stuff */
		                                                  "org.jboss.modules",
		                                                  "org.jboss.as.server.deployment.scanner",
		                                                  "org.jboss.vfs",
		                                                  "org.xnio.channels",
		                                                  "org.xnio.conduits",
		                                                  /* JBOSS narayana */
		                                                  "com.arjuna.ats" +
		                                                      ".internal.arjuna.objectstore",
		                                                  /* IBM Websphere/Liberty stuff */
		                                                  "com.ibm.wsspi.bootstrap",
		                                                  "com.ibm.wsspi.kernel.service.utils",
		                                                  "com.ibm.ws",
		                                                  "org.eclipse.osgi",
		                                                  "org.eclipse.jst.j2ee",
		                                                  "org.eclipse.jetty",
		                                                  "org.eclipse.core",
		                                                  "org.eclipse.emf",
		                                                  "com.ibm.ws.webcontainer.osgi",
		                                                  "com.ibm.oti.shared" +
		                                                      ".SharedClassAbstractHelper",
		                                                  "com.ibm.jsse2",
		                                                  "org.aspectj.apache.bcel.util" +
		                                                      ".ClassLoaderRepository",
		                                                  "org.springframework.util." +
		                                                      "ResourceUtils",
		                                                  "org.springframework.boot",
		                                                  "org.quartz"));

	/**
	 * Fully qualified class name of the calling frame; it is set only through setInvokerType so
	 * that the outer-class form below stays in step with it.
	 */
	private String invokerType;
	/**
	 * Invoker class name cut at its first '$', so nested, anonymous and lambda classes report
	 * their top-level class.
	 */
	private String invokerExternalType;

	private final String fileName;
	private final int line;
	/**
	 * Holds the frame's method name when built from a stack trace, and "" for an unknown location.
	 */
	private final String signature;
	/**
	 * Object handed to build and read back through getThis; it is null when the overloads without
	 * a container are used.
	 */
	private final Object container;
	private final boolean knownLocation;

	/**
	 * Unknown location: every string except signature is null and line is Integer.MIN_VALUE. Two
	 * such instances compare equal, because equals looks only at invokerType and line.
	 */
	public SourceLocation() {
		this.knownLocation = false;
		this.invokerType  = null;
		this.invokerExternalType = null;
		this.fileName = null;
		this.line = Integer.MIN_VALUE;
		this.signature = "";
		this.container = null;
	}

	/**
	 * Marks the location as known. invokerType must not be null, because setInvokerType calls
	 * indexOf and substring on it.
	 */
	public SourceLocation(String invokerType, String fileName, int line, String signature, Object container) {
		setInvokerType(invokerType);
		this.fileName = fileName;
		this.line = line;
		this.signature = signature;
		this.container = container;
		this.knownLocation = true;
	}

	/**
	 * Returns the caller of the outermost frame in the first run of consecutive hookedType frames,
	 * comparing class names while ignoring case. Example stack [Thread, SourceLocation,
	 * SourceLocation, Hooked, Hooked, App]: index 3 is passed over because index 4 is also Hooked,
	 * index 4 stops the loop, and App at index 5 is returned. hookedType must appear with a caller
	 * frame below it; otherwise the index runs past the array and an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	private static StackTraceElement firstElementAfterHookedType(String hookedType, StackTraceElement[] stackTrace){
		int stackIndexToInspect = 0;
		/* Work the stack trace until we match the first call to the method we are hooking */
		while (!stackTrace[stackIndexToInspect].getClassName().equalsIgnoreCase(hookedType) ||
			   stackTrace[stackIndexToInspect + 1].getClassName().equalsIgnoreCase(hookedType)) {
			stackIndexToInspect++;
		}

		return stackTrace[stackIndexToInspect + 1];
	}


	/**
	 * Same walk as firstElementAfterHookedType, except that a frame matches when its class name is
	 * any of excludeTypes. A run can therefore mix several excluded classes, and the first caller
	 * outside the set is returned.
	 */
	private static StackTraceElement firstElementAfterExcludeTypes(String[] excludeTypes, StackTraceElement[] stackTrace){
		int stackIndexToInspect = 0;
		// Lowercasing both the list and each frame's class name makes the membership test
		// case-insensitive; a null entry in excludeTypes throws NullPointerException here.
		List<String> excludes = Arrays.asList(excludeTypes).stream().map(ex -> ex.toLowerCase()).collect(Collectors.toList());
		/* Work the stack trace until we get the location after the first one that matches the provided list of exclude types */

		while(!excludes.contains(stackTrace[stackIndexToInspect].getClassName().toLowerCase()) ||
			excludes.contains(stackTrace[stackIndexToInspect + 1].getClassName().toLowerCase())) {
			stackIndexToInspect++;
		}

		return stackTrace[stackIndexToInspect + 1];
	}

	private void setInvokerType(String invokerType) {
		this.invokerType = invokerType;
		// Example: "com.x.Page$Inner$1" gives "com.x.Page"; a name without '$' is kept whole.
		this.invokerExternalType = invokerType.substring(0, invokerType.indexOf('$') > -1 ? invokerType.indexOf('$'): invokerType.length());
	}

	/**
	 * The file name can be null and the line negative when the JVM has no debug or line data for a
	 * frame, such as a native method; these values are stored as given.
	 */
	public static SourceLocation build(String hookedType) {

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		StackTraceElement guessedInvocationPoint = firstElementAfterHookedType(hookedType, stackTrace);

		return new SourceLocation(guessedInvocationPoint.getClassName(), guessedInvocationPoint.getFileName(), guessedInvocationPoint.getLineNumber(), guessedInvocationPoint.getMethodName(), null);

	}

	/**
	 * The stack trace is taken inside this method so that it includes the caller frames; the
	 * result always has a null container.
	 */
	public static SourceLocation build(String[] excludeTypes) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		StackTraceElement guessedInvocationPoint = firstElementAfterExcludeTypes(excludeTypes, stackTrace);
		return new SourceLocation(guessedInvocationPoint.getClassName(), guessedInvocationPoint.getFileName(), guessedInvocationPoint.getLineNumber(), guessedInvocationPoint.getMethodName(), null);
	}

	/**
	 * Works like build(String), but keeps container so it can be read back through getThis.
	 */
	public static SourceLocation build(String hookedType, Object container) {

		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

		StackTraceElement guessedInvocationPoint = firstElementAfterHookedType(hookedType, stackTrace);

		return new SourceLocation(guessedInvocationPoint.getClassName(), guessedInvocationPoint.getFileName(), guessedInvocationPoint.getLineNumber(), guessedInvocationPoint.getMethodName(), container);

	}

	public String getInvokerType() {
		return this.invokerType;
	}

	public String getInvokerExternalType() {
		return invokerExternalType;
	}

	public String getFileName() {
		return fileName;
	}

	public int getLine() {
		return line;
	}

	@Override
	public String toString() {
		// Example: "App.java:com.x.App:42"; an unknown location prints "null:null:-2147483648".
		return getFileName() + ":" + getInvokerType() + ":" + getLine();
	}

	public String getSignature() {
		return signature;
	}

	public Object getThis() {
		return container;
	}

	public boolean isKnownLocation() {
		return knownLocation;
	}

	/**
	 * Scans the list in order and stops at the first entry found inside invokerType. It
	 * dereferences invokerType, so it needs a location that was built with an invoker type.
	 */
	public boolean isInvokerExcludedByPackage() {
		boolean result = false;
		for (String exclusion : INVOKER_EXCLUSIONS_BY_PACKAGE) {
			if (invokerType.contains(exclusion)) {
				result = true;
				break;
			}
		}
		return result;
	}

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof SourceLocation)) {
            return false;
        }

		SourceLocation otherLocation = (SourceLocation) obj;

		// fileName, signature, container and knownLocation are ignored, so two instances for the
		// same class and line compare equal even with different containers; hashCode below uses
		// the same two fields to stay consistent with this.
		return Objects.equals(this.invokerType,otherLocation.invokerType) &&
				Objects.equals(this.line,otherLocation.line);
    }

	@Override
	public int hashCode() {
		// As per Java 7+, no need to handle nulls using own logic
		return Objects.hash(this.invokerType, this.line);
	}

}
