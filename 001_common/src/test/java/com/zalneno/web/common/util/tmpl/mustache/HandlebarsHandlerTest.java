/*
 * Checks HandlebarsHandler's two entry points: eval renders a template against a map context, and
 * evalWithPlaceholder fills each {{_}} from left to right with its arguments.
 */
package com.zalneno.web.common.util.tmpl.mustache;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

/**
 * Templates and {{_}} placeholders.
 */
public class HandlebarsHandlerTest {

	@Test
	public void evalAppliesTheContext() throws Exception {
		assertEquals("Hello Ann!", HandlebarsHandler.eval("Hello {{name}}!", Collections.singletonMap("name", "Ann")));
	}

	@Test
	public void placeholdersAreReplacedInOrder() throws Exception {
		assertEquals("a1b2c", HandlebarsHandler.evalWithPlaceholder("a{{_}}b{{_}}c", 1, 2));
		// Null and empty values both render as nothing.
		assertEquals("abc", HandlebarsHandler.evalWithPlaceholder("a{{_}}b{{_}}c", null, ""));
		// With fewer values than placeholders, the leftover {{_}} stays verbatim.
		assertEquals("axb{{_}}", HandlebarsHandler.evalWithPlaceholder("a{{_}}b{{_}}", "x"));
		// Values past the last placeholder are dropped.
		assertEquals("axb", HandlebarsHandler.evalWithPlaceholder("a{{_}}b", "x", "y"));
		assertEquals("a{{_}}", HandlebarsHandler.evalWithPlaceholder("a{{_}}"));
	}

	@Test
	public void placeholderValuesAreCopiedLiterally() throws Exception {
		// "$" and "\" have a special meaning in a regex replacement string; here they are expected
		// to come out unchanged.
		assertEquals("$5.00 C:\\temp\\new", HandlebarsHandler.evalWithPlaceholder("{{_}} {{_}}", "$5.00", "C:\\temp\\new"));
	}
}
