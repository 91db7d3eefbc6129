/*
 * Holds one configured mapping: index, type, id field name, flags, object graph and the mapped
 * class. The class is loaded by name in the constructor, so a missing class fails there with
 * ClassNotFoundException. The id methods read and write fields of instances of that class by
 * reflection.
 */
package com.zalneno.web.common.search.elasticsearch.configuration;

import java.lang.reflect.Field;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.reflect.FieldUtils;

/**
 * @描述：配置中的mappingType对象
 */
public class MappingType {

	private final String name;

	private final Class<?> clazz;

	private final String index;

	private final String type;

	private final String idName;

	private final boolean idAutoGet;

	private final boolean snapshot;

	private final Map<String, Object> objectGraph;

	public MappingType(String index, String type, String idName, boolean idAutoGet,
			String className, boolean snapshot, Map<String, Object> objectGraph)
			throws ClassNotFoundException {
		this.name = className;
		this.index = index;
		this.type = type;
		this.idName = idName;
		this.idAutoGet = idAutoGet;
		// Loaded through the class loader of MappingType itself.
		this.clazz = getClass().getClassLoader().loadClass(className);
		this.snapshot = snapshot;
		this.objectGraph = objectGraph;
	}

	public String name() {
		return name;
	}

	public String index() {
		return index;
	}

	public String type() {
		return type;
	}

	public boolean isSnapshot() {
		return snapshot;
	}

	public boolean isIdAutoGet() {
		return idAutoGet;
	}

	public String idName() {
		return idName;
	}

	public Map<String, Object> objectGraph() {
		return objectGraph;
	}

	public String id(Object obj) {

		Object id = null;
		try {
			// With forceAccess true, FieldUtils also searches superclasses and opens non-public
			// fields. It returns null when nothing matches, so the get throws and the catch turns
			// that into the "can not be fund" error.
			Field idField = FieldUtils.getField(clazz, idName, true);
			id = idField.get(obj);
		} catch (Exception e) {
			throw new IllegalArgumentException(idName + " can not be fund");
		}
		// A null id gives null and the error below. Otherwise the value's toString is used, so a
		// Long 42 becomes "42".
		String idStr = ObjectUtils.toString(id, null);
		if (idStr == null) {
			throw new IllegalArgumentException(idName + " can not be null");
		}
		return idStr;

	}

	/**
	 * The idName parameter hides the field, so this can set any named field, not only the
	 * configured id.
	 */
	public void id(Object obj, String idName, Object idValue) {
		try {
			Field idField = FieldUtils.getField(clazz, idName, true);
			idField.set(obj, idValue);
		} catch (Exception e) {
			throw new IllegalArgumentException(idName + " can not be fund");
		}
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
