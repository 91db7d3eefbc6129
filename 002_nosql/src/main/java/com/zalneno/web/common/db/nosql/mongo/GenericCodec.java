/*
 * Maps plain Java objects to and from BSON documents by reflection, as a MongoDB CollectibleCodec
 * for one class. encode walks the fields through encodeObject, which passes map values to
 * encodeMapEntry and collection or array elements to encodeCollectionItem. Those methods call each
 * other and call back into encodeObject for nested objects. decode builds a name-to-field map
 * once, then decodeObject fills a new instance, while decodeCollectionItem and the Type-based
 * decodeObject read arrays and sub-documents, taking or creating codecs for nested classes in the
 * shared allCodec map. The String field marked @Id is stored as the BSON _id ObjectId and held in
 * Java as its hex string; the id methods find that field lazily and cache it.
 */
package com.zalneno.web.common.db.nosql.mongo;

import com.zalneno.web.common.db.nosql.mongo.annotation.Embedded;
import com.zalneno.web.common.db.nosql.mongo.annotation.Id;
import com.zalneno.web.common.db.nosql.mongo.annotation.Reference;
import com.zalneno.web.common.util.lang.ClassHandler;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.bson.AbstractBsonReader;
import org.bson.BsonObjectId;
import org.bson.BsonReader;
import org.bson.BsonType;
import org.bson.BsonValue;
import org.bson.BsonWriter;
import org.bson.codecs.Codec;
import org.bson.codecs.CollectibleCodec;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.EncoderContext;
import org.bson.types.ObjectId;

/**
 * T needs a no-argument constructor that newInstance can call, since decode creates each result
 * that way.
 */
public class GenericCodec<T> implements CollectibleCodec<T> {

	/**
	 * The class whose declared fields are written when no runtime class is given, that decode
	 * instantiates, and that getEncoderClass reports.
	 */
	private Class<T> argClass = null;

	private volatile Field idField;

	/**
	 * Maps each BSON field name to the writable field of argClass and is built by the first
	 * decode; volatile so other threads see the fully built map.
	 */
	private volatile Map<String, ClassHandler.CanWriteField> fieldMap;

	/**
	 * Codec cache shared with the codecs this one creates for nested classes, keyed by the raw
	 * class of each sub-document.
	 */
	private ConcurrentMap<Class, Codec> allCodec = null;

	public GenericCodec(Class<T> argClass, ConcurrentMap<Class, Codec> allCodec) {
		this.argClass = argClass;
		this.allCodec = allCodec;
	}

	@Override
	public void encode(final BsonWriter writer, final T value, final EncoderContext encoderContext) {
		// The top-level document is opened and closed here, while encodeObject writes only fields,
		// so nested objects reuse encodeObject inside their own start and end.
		writer.writeStartDocument();
		encodeObject(writer, value, this.argClass);
		writer.writeEndDocument();
	}

	protected void encodeObject(final BsonWriter writer, final Object value, final Class<?> valueClass) {
		// A null class falls back to argClass; nested objects pass their runtime class, so fields
		// declared by a subclass are included. A null value writes no fields, which leaves an
		// empty document.
		Class<?> argClass = valueClass == null ? this.argClass : valueClass;
		if (value != null) {
			ClassHandler.accessEveryFields(argClass, new ClassHandler.CanReadFieldFunction() {
				@Override
				public boolean access(ClassHandler.CanReadField cf) throws IllegalArgumentException, IllegalAccessException {
					Field field = cf.getField();
					Class<?> type = field.getType();
					// Primitives are read straight from the field and are always written; each
					// wrapper goes through invokeRead and is omitted when null, so no BSON null is
					// ever written.
					if (type.equals(int.class)) {
						writer.writeInt32(field.getName(), field.getInt(value));
					} else if (type.equals(Integer.class)) {
						Integer val = (Integer)cf.invokeRead(value);
						if (val != null) {
							writer.writeInt32(field.getName(), val.intValue());
						}
					} else if (type.equals(long.class)) {
						writer.writeInt64(field.getName(), field.getLong(value));
					} else if (type.equals(Long.class)) {
						Long val = (Long)cf.invokeRead(value);
						if (val != null) {
							writer.writeInt64(field.getName(), val.longValue());
						}
					} else if (type.equals(double.class)) {
						writer.writeDouble(field.getName(), field.getDouble(value));
					} else if (type.equals(Double.class)) {
						Double val = (Double)cf.invokeRead(value);
						if (val != null) {
							writer.writeDouble(field.getName(), val.doubleValue());
						}
					} else if (type.equals(boolean.class)) {
						writer.writeBoolean(field.getName(), field.getBoolean(value));
					} else if (type.equals(Boolean.class)) {
						Boolean val = (Boolean)cf.invokeRead(value);
						if (val != null) {
							writer.writeBoolean(field.getName(), val.booleanValue());
						}
					} else if (type.equals(String.class)) {
						String val = (String)cf.invokeRead(value);
						// An @Id String becomes the _id ObjectId, and a non-null value must be 24
						// hex digits for the ObjectId constructor. When it is null, a fresh id is
						// generated and written, and its hex is set back on the entity, so
						// encoding changes the object.
						Id id = field.getAnnotation(Id.class);
						if (id != null) {
							if (val != null) {
								ObjectId objectId = new ObjectId(val);
								writer.writeObjectId("_id", objectId);
							} else {
								ObjectId objectId = new ObjectId();
								writer.writeObjectId("_id", objectId);
								cf.getField().set(value, objectId.toHexString());
							}
						} else {
							if (val != null) {
								writer.writeString(field.getName(), val);
							}
						}
					} else if (type.equals(Date.class)) {
						// Dates are stored as milliseconds since the epoch, the form a BSON
						// date-time uses.
						Date val = (Date)cf.invokeRead(value);
						if (val != null) {
							writer.writeDateTime(field.getName(), val.getTime());
						}
					} else if (Map.class.isAssignableFrom(type)) {
						// Maps, collections, arrays and any other type are written only when
						// marked @Embedded; unannotated fields of these kinds are left out. The
						// BSON name is the annotation value when it is not blank, else the field
						// name, and decode resolves the same alias.
						Embedded embedded = field.getAnnotation(Embedded.class);
						if (embedded != null) {
							Map<?, ?> val = (Map<?, ?>)cf.invokeRead(value);
							if (val != null) {
								String valName = null;
								if (StringUtils.isNotBlank(embedded.value())) {
									valName = embedded.value();
								} else {
									valName = field.getName();
								}
								writer.writeStartDocument(valName);
								// Entries with a null key or value are dropped, and keys become
								// names through toString, e.g. the key 7 becomes "7".
								for (Map.Entry<?, ?> entry : val.entrySet()) {
									Object entryKey = entry.getKey();
									Object entryValue = entry.getValue();
									if (entryKey != null && entryValue != null) {
										encodeMapEntry(writer, entryKey.toString(), entryValue);
									}
								}
								writer.writeEndDocument();
							}
						}
					} else if (Collection.class.isAssignableFrom(type)) {
						Embedded embedded = field.getAnnotation(Embedded.class);
						if (embedded != null) {
							Collection<?> val = (Collection<?>)cf.invokeRead(value);
							if (val != null) {
								String valName = null;
								if (StringUtils.isNotBlank(embedded.value())) {
									valName = embedded.value();
								} else {
									valName = field.getName();
								}
								writer.writeStartArray(valName);
								for (Object v : val) {
									if (v != null) {
										encodeCollectionItem(writer, v);
									}
								}
								writer.writeEndArray();
							}
						}
					} else if (type.isArray()) {
						Embedded embedded = field.getAnnotation(Embedded.class);
						if (embedded != null) {
							Object val = cf.invokeRead(value);
							if (val != null) {
								String valName = null;
								if (StringUtils.isNotBlank(embedded.value())) {
									valName = embedded.value();
								} else {
									valName = field.getName();
								}
								writer.writeStartArray(valName);
								// java.lang.reflect.Array also handles primitive arrays such as
								// int[]; each element comes back boxed, e.g. as an Integer, and
								// takes the Integer branch of encodeCollectionItem.
								int arrayLength = Array.getLength(val);
								Object v = null;
								for(int i=0; i<arrayLength; i++) {
									v = Array.get(val, i);
									if (v != null) {
										encodeCollectionItem(writer, v);
									}
								}
								writer.writeEndArray();
							}
						}
					} else {
						// Everything not matched above, including other primitive or wrapper
						// types, lands here, needs @Embedded, and is written as a sub-document of
						// its runtime class's fields.
						Embedded embedded = field.getAnnotation(Embedded.class);
						if (embedded != null) {
							Object val = cf.invokeRead(value);
							if (val != null) {
								String valName = null;
								if (StringUtils.isNotBlank(embedded.value())) {
									valName = embedded.value();
								} else {
									valName = field.getName();
								}
								writer.writeStartDocument(valName);
								encodeObject(writer, val, val.getClass());
								writer.writeEndDocument();
							}
						}
					}
					return true;
				}
			});
		}
	}

	/**
	 * Writes one named value inside a map document. Types match by exact runtime class, so a
	 * subclass such as a Date subtype skips the Date branch and is handled by the later checks.
	 * The value must not be null; every caller filters nulls first.
	 */
	protected void encodeMapEntry(final BsonWriter writer, final String name, final Object value) {
		Class<?> type = value.getClass();
		if (type.equals(Integer.class)) {
			writer.writeInt32(name, ((Integer)value).intValue());
		} else if (type.equals(Long.class)) {
			writer.writeInt64(name, ((Long)value).longValue());
		} else if (type.equals(Double.class)) {
			writer.writeDouble(name, ((Double)value).doubleValue());
		} else if (type.equals(Boolean.class)) {
			writer.writeBoolean(name, ((Boolean)value).booleanValue());
		} else if (type.equals(String.class)) {
			writer.writeString(name, (String)value);
		} else if (type.equals(Date.class)) {
			writer.writeDateTime(name, ((Date)value).getTime());
		} else if (Map.class.isAssignableFrom(type)) {
			Map<?, ?> val = (Map<?, ?>)value;
			writer.writeStartDocument(name);
			for (Map.Entry<?, ?> entry : val.entrySet()) {
				Object entryKey = entry.getKey();
				Object entryValue = entry.getValue();
				if (entryKey != null && entryValue != null) {
					encodeMapEntry(writer, entryKey.toString(), entryValue);
				}
			}
			writer.writeEndDocument();
		} else if (Collection.class.isAssignableFrom(type)) {
			Collection<?> val = (Collection<?>)value;
			writer.writeStartArray(name);
			for (Object v : val) {
				if (v != null) {
					encodeCollectionItem(writer, v);
				}
			}
			writer.writeEndArray();
		} else if (type.isArray()) {
			writer.writeStartArray(name);
			int arrayLength = Array.getLength(value);
			Object v = null;
			for(int i=0; i<arrayLength; i++) {
				v = Array.get(value, i);
				if (v != null) {
					encodeCollectionItem(writer, v);
				}
			}
			writer.writeEndArray();
		} else {
			// Any other object becomes a sub-document by recursing into encodeObject with its
			// runtime class.
			writer.writeStartDocument(name);
			encodeObject(writer, value, value.getClass());
			writer.writeEndDocument();
		}
	}

	/**
	 * Uses the same dispatch as encodeMapEntry but writes unnamed values, as BSON array elements
	 * require. The two methods call each other for maps inside lists and lists inside maps.
	 */
	protected void encodeCollectionItem(final BsonWriter writer, final Object value) {
		Class<?> type = value.getClass();
		if (type.equals(Integer.class)) {
			writer.writeInt32(((Integer)value).intValue());
		} else if (type.equals(Long.class)) {
			writer.writeInt64(((Long)value).longValue());
		} else if (type.equals(Double.class)) {
			writer.writeDouble(((Double)value).doubleValue());
		} else if (type.equals(Boolean.class)) {
			writer.writeBoolean(((Boolean)value).booleanValue());
		} else if (type.equals(String.class)) {
			writer.writeString((String)value);
		} else if (type.equals(Date.class)) {
			writer.writeDateTime(((Date)value).getTime());
		} else if (Map.class.isAssignableFrom(type)) {
			Map<?, ?> val = (Map<?, ?>)value;
			writer.writeStartDocument();
			for (Map.Entry<?, ?> entry : val.entrySet()) {
				Object entryKey = entry.getKey();
				Object entryValue = entry.getValue();
				if (entryKey != null && entryValue != null) {
					encodeMapEntry(writer, entryKey.toString(), entryValue);
				}
			}
			writer.writeEndDocument();
		} else if (Collection.class.isAssignableFrom(type)) {
			Collection<?> val = (Collection<?>)value;
			writer.writeStartArray();
			for (Object v : val) {
				if (v != null) {
					encodeCollectionItem(writer, v);
				}
			}
			writer.writeEndArray();
		} else if (type.isArray()) {
			writer.writeStartArray();
			int arrayLength = Array.getLength(value);
			Object v = null;
			for(int i=0; i<arrayLength; i++) {
				v = Array.get(value, i);
				if (v != null) {
					encodeCollectionItem(writer, v);
				}
			}
			writer.writeEndArray();
		} else {
			writer.writeStartDocument();
			encodeObject(writer, value, value.getClass());
			writer.writeEndDocument();
		}
	}

	@Override
	public Class<T> getEncoderClass() {
		return argClass;
	}

	@Override
	public T decode(final BsonReader reader, final DecoderContext decoderContext) {
		try {
			// newInstance needs an accessible no-argument constructor. A failure there, or any
			// other exception during decoding, is rethrown wrapped in IllegalStateException.
			T result = this.argClass.newInstance();
			if (this.fieldMap == null) {
				// Filled before it is published, so another thread never sees a partial map.
				final Map<String, ClassHandler.CanWriteField> fieldMap = new HashMap<String, ClassHandler.CanWriteField>();
				// Names are chosen in this order: "_id" for @Id, then a non-blank @Embedded or
				// @Reference value, else the Java field name. If two fields resolve to the same
				// name, the one visited last wins. Two threads may both build the map, and both
				// builds have the same content.
				ClassHandler.accessEveryFields(this.argClass, new ClassHandler.CanWriteFieldFunction() {
					@Override
					public boolean access(ClassHandler.CanWriteField cf) throws IllegalArgumentException, IllegalAccessException {
						Field field = cf.getField();
						Id id = field.getAnnotation(Id.class);
						if (id != null) {
							fieldMap.put("_id", cf);
							return true;
						}
						Embedded embedded = field.getAnnotation(Embedded.class);
						if (embedded != null) {
							String alias = embedded.value();
							if (StringUtils.isNotBlank(alias)) {
								fieldMap.put(alias, cf);
								return true;
							}
						}
						Reference reference = field.getAnnotation(Reference.class);
						if (reference != null) {
							String alias = reference.value();
							if (StringUtils.isNotBlank(alias)) {
								fieldMap.put(alias, cf);
								return true;
							}
						}
						fieldMap.put(field.getName(), cf);
						return true;
					}
				});
				this.fieldMap = fieldMap;
			}
			// fieldMap has to be set before decodeObject runs, because every BSON name is looked
			// up in it.
			reader.readStartDocument();
			decodeObject(reader, result);
			reader.readEndDocument();
			return result;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	protected void decodeObject(BsonReader reader, Object value) throws IllegalArgumentException, IllegalAccessException {
		String fieldName = null;
		ClassHandler.CanWriteField cf = null;
		// Fields absent from the BSON keep the values the constructor gave them.
		while(reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
			fieldName = reader.readName();
			// Names with no matching field are skipped with skipValue, so the reader stays in step
			// with the document.
			if (this.fieldMap.containsKey(fieldName)) {
				cf = this.fieldMap.get(fieldName);
				switch(reader.getCurrentBsonType()) {
				case NULL:
					// A BSON null is consumed but not written, so the field keeps its prior value.
					reader.readNull();
					break;
				case INT32:
					// Values are passed as read, boxed as Integer, Long, Double or Boolean;
					// matching them to the field's declared type is left to invokeWrite.
					cf.invokeWrite(value, reader.readInt32());
					break;
				case INT64:
					cf.invokeWrite(value, reader.readInt64());
					break;
				case DOUBLE:
					cf.invokeWrite(value, reader.readDouble());
					break;
				case BOOLEAN:
					cf.invokeWrite(value, reader.readBoolean());
					break;
				case STRING:
					cf.invokeWrite(value, reader.readString());
					break;
				case DATE_TIME:
					cf.invokeWrite(value, new Date(reader.readDateTime()));
					break;
				case OBJECT_ID:
					// The ObjectId is turned back into the 24-digit hex string that the @Id field
					// holds.
					cf.invokeWrite(value, reader.readObjectId().toHexString());
					break;
				case ARRAY:
					Field field = cf.getField();
					Class<?> fieldType = field.getType();
					// The element type is an array field's component type, or else the field's
					// first type argument, e.g. String for List<String> and List for
					// List<List<String>>. Any other field must therefore be declared parameterized
					// with a class or parameterized type argument.
					Type argType = fieldType.isArray() ? fieldType.getComponentType() : ((ParameterizedType)field.getGenericType()).getActualTypeArguments()[0];
					Class<?> genericType = argType instanceof ParameterizedType ? (Class<?>)((ParameterizedType)argType).getRawType() : (Class<?>)argType;
					// The cast requires the reader to be an AbstractBsonReader, since
					// decodeCollectionItem polls its state. Example: for a String[][] field the
					// element class is String[], so each inner array becomes a String[], and the
					// outer list is copied into a new String[][].
					List<?> list = decodeCollectionItem((AbstractBsonReader)reader, genericType);
					if (list != null) {
						// List fields get the ArrayList, Set fields a HashSet copy, and any other
						// type an array of its component type (Object[] for a non-array).
						if (List.class.isAssignableFrom(fieldType)) {
							cf.invokeWrite(value, list);
						} else if (Set.class.isAssignableFrom(fieldType)) {
							cf.invokeWrite(value, new HashSet<Object>(list));
						} else {
							Object array = Array.newInstance(fieldType.isArray() ? fieldType.getComponentType() : Object.class, list.size());
							for (int i = 0; i < list.size(); i++) {
								Array.set(array, i, list.get(i));
							}
							cf.invokeWrite(value, array);
						}
					}
					break;
				case DOCUMENT:
					// Sub-documents are decoded by the field's declared type and set through the
					// Field itself rather than invokeWrite. A null result, from a non-Map
					// interface type, leaves the field untouched.
					field = cf.getField();
					fieldType = field.getType();
					Object obj = decodeObject((AbstractBsonReader)reader, fieldType);
					if (obj != null) {
						field.set(value, obj);
					}
					break;
				default:
					break;
				}
			} else {
				reader.skipValue();
			}
		}
	}

	/**
	 * Reads a sub-document as a Map (also for the type Object), or as an instance of a concrete
	 * class through its codec. For other interfaces it is skipped and null is returned.
	 */
	@SuppressWarnings("unchecked")
	protected Object decodeObject(AbstractBsonReader reader, Type genericType) throws IllegalAccessException {
		Class<?> fieldType = null;
		if (genericType instanceof Class) {
			fieldType = (Class<?>)genericType;
		}
		// Object counts as a map, so a target typed Object receives a HashMap of the
		// sub-document's values.
		if (Map.class.isAssignableFrom(fieldType) || fieldType.equals(Object.class)) {
			reader.readStartDocument();
			Map<String, Object> map = new HashMap<String, Object>();
			String nFieldName = null;
			while(reader.readBsonType() != BsonType.END_OF_DOCUMENT) {
				nFieldName = reader.readName();
				switch(reader.getCurrentBsonType()) {
				case NULL:
					reader.readNull();
					break;
				case INT32:
					map.put(nFieldName, reader.readInt32());
					break;
				case INT64:
					map.put(nFieldName, reader.readInt64());
					break;
				case DOUBLE:
					map.put(nFieldName, reader.readDouble());
					break;
				case BOOLEAN:
					map.put(nFieldName, reader.readBoolean());
					break;
				case STRING:
					map.put(nFieldName, reader.readString());
					break;
				case DATE_TIME:
					map.put(nFieldName, new Date(reader.readDateTime()));
					break;
				case OBJECT_ID:
					map.put(nFieldName, reader.readObjectId().toHexString());
					break;
				case ARRAY:
					// Index 1 is the value type of Map<K, V>; with no type argument it is Object.
					Class<?> nGenericType = genericType instanceof ParameterizedType ? (Class<?>)((ParameterizedType)genericType).getActualTypeArguments()[1] : Object.class;
					// The callers here pass a Class, so the value type resolves to Object and the
					// array is stored as the Object[] that toArray returns.
					List<Object> nList = decodeCollectionItem(reader, nGenericType);
					if (nList != null) {
						if (List.class.isAssignableFrom(nGenericType)) {
							map.put(nFieldName, nList);
						} else if (Set.class.isAssignableFrom(nGenericType)) {
							map.put(nFieldName, new HashSet<Object>(nList));
						} else {
							map.put(nFieldName, nList.toArray());
						}
					}
					break;
				case DOCUMENT:
					// Nested documents inside a map are always read as a HashMap, whatever the
					// map's value type.
					Object obj = decodeObject(reader, HashMap.class);
					if (obj != null) {
						map.put(nFieldName, obj);
					}
					break;
				default:
					break;
				}
			}
			reader.readEndDocument();
			// The HashMap is returned as built where the type takes it (HashMap, Map, Object). Any
			// other Map type needs a public no-argument constructor and receives a copy; otherwise
			// IllegalAccessException is thrown.
			if (fieldType.isAssignableFrom(HashMap.class)) {
				return map;
			} else {
				try {
					Constructor<?> fieldTypeConstructor =  fieldType.getConstructor();
					Map fieldTypeInstance = (Map)fieldTypeConstructor.newInstance();
					fieldTypeInstance.putAll(map);
					return fieldTypeInstance;
				} catch (Exception e) {
					throw new IllegalAccessException("class " + fieldType.getName() + " is extends Map, but never provide non-params constructor.");
				}
			}
		} else if (!fieldType.isInterface()) {
			@SuppressWarnings("rawtypes")
			Codec codec = allCodec.get(fieldType);
			if (codec == null) {
				codec = new GenericCodec(fieldType, allCodec);
				allCodec.put(fieldType, codec);
			}
			return codec.decode(reader, null);
		} else {
			// A non-Map interface cannot be instantiated, so the sub-document is skipped, and null
			// tells the caller to leave its target unchanged.
			reader.skipValue();
			return null;
		}
	}

	/**
	 * Reads one array into an ArrayList. Null elements are dropped, and documents are decoded only
	 * when the element type is a Map or a concrete class, and skipped otherwise.
	 */
	protected List<Object> decodeCollectionItem(AbstractBsonReader reader, Type genericType) throws IllegalAccessException {
		Class<?> cType = null;
		if (genericType instanceof Class) {
			cType = (Class<?>)genericType;
		}

		// Elements keep their BSON order, which the ArrayList preserves for List targets and for
		// the later copy into arrays.
		List<Object> list = new ArrayList<Object>();
		reader.readStartArray();
		// readBsonType() moves the reader to END_OF_ARRAY once the last element is consumed
		while(reader.getState() != AbstractBsonReader.State.END_OF_ARRAY) {
			switch(reader.readBsonType()) {
			case NULL:
				reader.readNull();
				break;
			case INT32:
				list.add(reader.readInt32());
				break;
			case INT64:
				list.add(reader.readInt64());
				break;
			case DOUBLE:
				list.add(reader.readDouble());
				break;
			case BOOLEAN:
				list.add(reader.readBoolean());
				break;
			case STRING:
				list.add(reader.readString());
				break;
			case DATE_TIME:
				list.add(new Date(reader.readDateTime()));
				break;
			case OBJECT_ID:
				list.add(reader.readObjectId().toHexString());
				break;
			case ARRAY:
				// The element type decides the kind of the nested value: a List, a Set, or else an
				// array of its component type (Object[] for Object).
				Class<?> nGenericType = genericType instanceof ParameterizedType ? (Class<?>)((ParameterizedType)genericType).getActualTypeArguments()[0] : cType.isArray() ? cType.getComponentType() : Object.class;
				List<Object> nList = decodeCollectionItem(reader, nGenericType);
				if (nList != null) {
					// The nested container follows the outer element class. For List<List<String>>
					// the element class is List, so each inner array is added as an ArrayList. For
					// String[][] it is String[], giving one String[] for each inner array.
					if (List.class.isAssignableFrom(cType)) {
						list.add(nList);
					} else if (Set.class.isAssignableFrom(cType)) {
						list.add(new HashSet<Object>(nList));
					} else {
						Object array = Array.newInstance(nGenericType, nList.size());
						for (int i = 0; i < nList.size(); i++) {
							Array.set(array, i, nList.get(i));
						}
						list.add(array);
					}
				}
				break;
			case DOCUMENT:
				// Object passes the concrete-class test, and decodeObject turns such an element
				// into a HashMap.
				if (Map.class.isAssignableFrom(cType) || !cType.isInterface()) {
					Object obj = decodeObject(reader, cType);
					if (obj != null) {
						list.add(obj);
					}
				} else {
					reader.skipValue();
				}
				break;
			default:
				break;
			}
		}
		// Matches the readStartArray above and leaves the reader at the next field of the
		// enclosing document.
		reader.readEndArray();
		return list;
	}

	@Override
	public T generateIdIfAbsentFromDocument(T document) {
		// documentHasId runs first and, on its first call, may find and cache idField, so the null
		// check on its right sees that result. Documents of a class with no @Id field are returned
		// unchanged.
		if (!documentHasId(document) && this.idField != null) {
			try {
				this.idField.set(document, new ObjectId().toHexString());
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return document;
	}

	@Override
	public boolean documentHasId(T document) {
		if (this.idField != null) {
			try {
				return this.idField.get(document) != null;
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		} else {
			final ClassHandler.InnerClassReturnWrapper<Boolean> hasId = new ClassHandler.InnerClassReturnWrapper<Boolean>(Boolean.FALSE);
			// Scans the document's runtime class rather than argClass, so an @Id declared in a
			// subclass is found. The callback returns false once the @Id field is handled, and an
			// @Id on a field that is not a String throws IllegalStateException.
			ClassHandler.accessEveryFields(document.getClass(), new ClassHandler.AccessFieldFunction() {
				@Override
				public boolean access(ClassHandler.AccessField af) throws IllegalArgumentException, IllegalAccessException {
					Field field = af.getField();
					Id id = field.getAnnotation(Id.class);
					if (id != null) {
						try {
							if (field.getType().equals(String.class)) {
								// setAccessible lets the cached field be read and set even when it
								// is private, which the fast paths above depend on.
								field.setAccessible(true);
								idField = field;// For next access.
								Object idValue = field.get(document);
								if (idValue != null) {
									hasId.setReal(Boolean.TRUE);
								}
							} else {
								throw new IllegalStateException("@Id only can use in String type field");
							}
						} catch (IllegalArgumentException | IllegalAccessException e) {
							throw new IllegalStateException(e);
						}
						return false;
					}
					return true;
				}
			});
			// With no @Id field, or a null id, the wrapper keeps its FALSE start value.
			return hasId.getReal();
		}
	}

	@Override
	public BsonValue getDocumentId(T document) {
		// The cached hex string is turned back into an ObjectId, and a value that is not 24 hex
		// digits makes the ObjectId constructor throw IllegalArgumentException. A null id yields
		// null.
		if (this.idField != null) {
			try {
				Object idValue = this.idField.get(document);
				if (idValue == null) {
					return null;
				} else {
					return new BsonObjectId(new ObjectId(idValue.toString()));
				}
			} catch (IllegalArgumentException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		} else {
			// Runs the same lazy scan as documentHasId and caches idField as a side effect; the
			// wrapper is set only when the @Id value is not null.
			final ClassHandler.InnerClassReturnWrapper<BsonObjectId> objectId = new ClassHandler.InnerClassReturnWrapper<BsonObjectId>();
			ClassHandler.accessEveryFields(document.getClass(), new ClassHandler.AccessFieldFunction() {
				@Override
				public boolean access(ClassHandler.AccessField af) throws IllegalArgumentException, IllegalAccessException {
					Field field = af.getField();
					Id id = field.getAnnotation(Id.class);
					if (id != null) {
						try {
							if (field.getType().equals(String.class)) {
								field.setAccessible(true);
								idField = field;// For next access.
								Object idValue = field.get(document);
								if (idValue != null) {
									objectId.setReal(new BsonObjectId(new ObjectId(idValue.toString())));
								}
							} else {
								throw new IllegalStateException("@Id only can use in String type field");
							}
						} catch (IllegalArgumentException | IllegalAccessException e) {
							throw new IllegalStateException(e);
						}
						return false;
					}
					return true;
				}
			});
			return objectId.getReal();
		}
	}

}
