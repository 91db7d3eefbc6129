/*
 * STAND-IN, not part of the libraries: JDK 8's SunJSSE provider class, which JDK 9 and later no
 * longer ship. Java 9+ installs the SunJSSE provider itself, so, as on JDK 8, adding this one
 * under the same name changes nothing: Security.addProvider refuses a name already installed.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 3231825739635378733L;

	public Provider() {
		super("SunJSSE", 1.0, "stand-in for JDK 8's SunJSSE provider class");
	}
}
