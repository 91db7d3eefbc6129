/*
 * Checks ClassHandler walking a class's fields and reading or writing them through bean methods,
 * method name lookups, NumberHandler conversions with and without defaults, ObjectHandler
 * emptiness and toString, and ObjectGraph, which copies only the fields named in a nested map.
 */
package com.zalneno.web.common.util.lang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalneno.web.common.util.lang.ClassHandler.CanReadField;
import com.zalneno.web.common.util.lang.ClassHandler.CanReadFieldFunction;
import com.zalneno.web.common.util.lang.ClassHandler.CanWriteField;
import com.zalneno.web.common.util.lang.ClassHandler.CanWriteFieldFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * ClassHandler, NumberHandler and ObjectHandler.
 */
public class LangHandlersTest {

	/**
	 * Base has a field with a getter and setter, a private field with neither, and a static field,
	 * so the walk's choices can be seen.
	 */
	public static class Base {
		protected String shared = "s";
		private String hidden = "h";
		static String constant = "c";

		public String getShared() {
			return shared;
		}

		public void setShared(String shared) {
			this.shared = shared;
		}
	}

	public static class Child extends Base {
		private String own = "o";
		private Base nested;
		private String readOnly = "r";

		public String getOwn() {
			return own;
		}

		public void setOwn(String own) {
			this.own = own;
		}

		public String getReadOnly() {
			return readOnly;
		}

		public String describe(int times, String prefix) {
			return prefix + times;
		}
	}

	/**
	 * Records the field names in visit order; returning false once stopAfter names are stored ends
	 * the walk.
	 */
	private static List<String> visit(int stopAfter) {
		final List<String> names = new ArrayList<String>();
		ClassHandler.accessEveryFields(Child.class, field -> {
			names.add(field.getField().getName());
			return names.size() < stopAfter;
		});
		return names;
	}

	@Test
	public void accessEveryFieldsVisitsSuperclassFieldsFirstAndStopsOnFalse() {
		// Base's shared comes first, and Base's private hidden and static constant are not
		// visited, while Child's private fields are.
		assertEquals(java.util.Arrays.asList("shared", "own", "nested", "readOnly"), visit(10));
		assertEquals(java.util.Arrays.asList("shared", "own"), visit(2));
	}

	@Test
	public void readAndWriteFunctionsGoThroughTheBeanMethods() {
		final Child child = new Child();
		final Map<String, Object> read = new LinkedHashMap<String, Object>();
		ClassHandler.accessEveryFields(Child.class, new CanReadFieldFunction() {
			@Override
			public boolean access(CanReadField field) {
				read.put(field.getField().getName(), field.invokeRead(child));
				return true;
			}
		});
		// fields without a getter (hidden, nested) are skipped
		assertEquals("{shared=s, own=o, readOnly=r}", read.toString());

		// Each visited field is written through its setter with "w-" plus its name; shared and own
		// have setters and take the new values.
		ClassHandler.accessEveryFields(Child.class, new CanWriteFieldFunction() {
			@Override
			public boolean access(CanWriteField field) {
				field.invokeWrite(child, "w-" + field.getField().getName());
				return true;
			}
		});
		assertEquals("w-shared", child.getShared());
		assertEquals("w-own", child.getOwn());
	}

	@Test
	public void methodNames() throws Exception {
		java.lang.reflect.Method describe = Child.class.getMethod("describe", int.class, String.class);
		// A null method gives null instead of an exception.
		assertArrayEquals(new String[] { "times", "prefix" }, ClassHandler.getMethodParamsName(describe));
		// The class name, a dot and the method name are followed by the parameter types as
		// Class.toString gives them, joined by a comma and a space.
		assertEquals(Child.class.getName() + ".describe(int, class java.lang.String)", ClassHandler.getMethodFullName(describe));
		assertNull(ClassHandler.getMethodParamsName(null));
	}

	@Test
	public void wrapperPrimitivesAreNumbers() {
		assertTrue(ClassHandler.isWrapperPrimitive(Integer.class));
		assertFalse(ClassHandler.isWrapperPrimitive(String.class));
		// ObjectHandler checks an instance's class, while ClassHandler checks the class itself.
		assertTrue(ObjectHandler.isWrapperPrimitive(5));
		assertFalse(ObjectHandler.isWrapperPrimitive("5"));
	}

	@Test
	public void numberConversions() {
		// toInteger drops the fraction of "3.9", but toLong("3.0") without a default throws, and
		// with a default it returns the default.
		assertEquals(Integer.valueOf(3), NumberHandler.toInteger("3.9"));
		assertEquals(Long.valueOf(12), NumberHandler.toLong(12));
		assertEquals(Double.valueOf(1.5), NumberHandler.toDouble("1.5"));
		assertNull(NumberHandler.toInteger(""));
		assertEquals(Long.valueOf(1), NumberHandler.toLong("3.0", 1L));
		assertEquals(Double.valueOf(2), NumberHandler.toDouble("x", 2d));
	}

	@Test(expected = NumberFormatException.class)
	public void numberConversionWithoutDefaultThrows() {
		NumberHandler.toLong("3.0");
	}

	@Test
	public void objectHandlerEmptinessAndToString() {
		assertTrue(ObjectHandler.isEmpty(null));
		assertTrue(ObjectHandler.isEmpty(new int[0]));
		assertTrue(ObjectHandler.isEmpty(""));
		assertTrue(ObjectHandler.isEmpty(Collections.emptyList()));
		assertTrue(ObjectHandler.isEmpty(Collections.emptyMap()));
		// null and empty arrays, strings, collections and maps count as empty, but the number 0
		// does not.
		assertFalse(ObjectHandler.isEmpty(0));
		assertEquals("d", ObjectHandler.toString(null, "d"));
		// Blank text falls back to the default just as null does.
		assertEquals("d", ObjectHandler.toString(" ", "d"));
		assertEquals("1", ObjectHandler.toString(1));
	}

	@Test
	public void objectGraphKeepsTheNamedFieldsOnly() {
		Child child = new Child();
		child.nested = new Base();
		// Keys name the fields to copy, a nested map recurses into that field's object, and an
		// unknown key such as missing is dropped.
		Map<String, Object> graph = new LinkedHashMap<String, Object>();
		graph.put("own", "");
		graph.put("missing", "");
		Map<String, Object> nestedGraph = new LinkedHashMap<String, Object>();
		nestedGraph.put("shared", "");
		graph.put("nested", nestedGraph);
		assertEquals("{own=o, nested={shared=s}}", ObjectHandler.ObjectGraph.get(child, graph).toString());
		child.nested = null;
		// A null nested object leaves its key out instead of mapping it to null, and a null root
		// gives null.
		assertEquals("{own=o}", ObjectHandler.ObjectGraph.get(child, graph).toString());
		assertNull(ObjectHandler.ObjectGraph.get(null, graph));
	}
}
