/*
 * Checks that PropertiesHandler returns defaults until properties are set, then keeps the first
 * non-null Properties and ignores later calls.
 */
package com.zalneno.web.common.util.config;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.junit.Test;

/**
 * The first properties set are kept for the whole JVM.
 */
public class PropertiesHandlerTest {

	@Test
	public void firstPropertiesSetWin() {
		// This expects that no earlier test in the same JVM has set properties, since the held
		// value is static.
		assertEquals("d", PropertiesHandler.getProperty("app.name", "d"));
		Properties first = new Properties();
		first.setProperty("app.name", "first");
		Properties second = new Properties();
		second.setProperty("app.name", "second");
		// A null argument does not count as the first set, so first is still accepted and second
		// is ignored.
		PropertiesHandler.setProerties(null);
		PropertiesHandler.setProerties(first);
		PropertiesHandler.setProerties(second);
		assertEquals("first", PropertiesHandler.getProperty("app.name"));
		assertEquals("d", PropertiesHandler.getProperty("other", "d"));
	}
}
