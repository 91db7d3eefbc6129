/*
 * Reflection helpers: predicates for class kinds, method naming, and a field walker.
 * accessEveryFields lists a class and its superclasses and visits their fields from the top down.
 * It wraps each field as AccessField, CanReadField or CanWriteField, depending on which callback
 * subtype it was given. The getter and setter come from java.beans.PropertyDescriptor. The walk
 * stops as soon as the callback returns false. The wrappers make the field accessible and invoke
 * the accessors; on failure they log the error and return null.
 */
package com.zalneno.web.common.util.lang;

import com.google.common.base.Joiner;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;

public class ClassHandler {
	private static final Logger LOG = LogManager.getLogger(ClassHandler.class);
	
	/**
	 * Callback for accessEveryFields. Returning false ends the whole walk. An exception it throws
	 * is logged as a warning, and the walk continues with the next field.
	 */
	public interface AccessFieldFunction {
		boolean access(AccessField field) throws Exception;
	}
	
	/**
	 * Mutable holder that lets anonymous classes and lambdas pass a value out, since the locals
	 * they capture must be effectively final.
	 */
	public static class InnerClassReturnWrapper<T>{
		private T real;
		
		public InnerClassReturnWrapper() {
		}
		
		public InnerClassReturnWrapper(T init) {
			this.real = init;
		}
		
		public T getReal() {
			return real;
		}
		public void setReal(T real) {
			this.real = real;
		}
	}

	public static boolean isCharSequence(Class<?> obj) {
		return obj != null && CharSequence.class.isAssignableFrom(obj);
	}

	public static boolean isMap(Class<?> obj) {
		return obj != null && Map.class.isAssignableFrom(obj);
	}

	public static boolean isArray(Class<?> obj) {
		return obj != null && obj.isArray();
	}

	public static boolean isCollection(Class<?> obj) {
		return obj != null && Collection.class.isAssignableFrom(obj);
	}

	public static boolean isPrimitive(Class<?> obj) {
		return obj != null && obj.isPrimitive();
	}

	/**
	 * True for any Number subclass, such as Integer or BigDecimal. Boolean and Character do not
	 * extend Number, so they give false.
	 */
	public static boolean isWrapperPrimitive(Class<?> obj) {
		return obj != null && Number.class.isAssignableFrom(obj);
	}
	
	/**
	 * Uses Spring's DefaultParameterNameDiscoverer, which returns null when the names cannot be
	 * found. A null method also gives null.
	 */
	public static String[] getMethodParamsName(Method method) {
		if (method != null) {
			ParameterNameDiscoverer pnd = new DefaultParameterNameDiscoverer();
			return pnd.getParameterNames(method);
		}
		return null;
	}
	
	/**
	 * Parameter types are joined by Class.toString. For foo(String, int) declared in com.x.A, the
	 * result is "com.x.A.foo(class java.lang.String, int)".
	 */
	public static String getMethodFullName(Method method) {
		Class<?> declaringClass = method.getDeclaringClass();
		Class<?> [] parameterTypes = method.getParameterTypes();
		StringBuilder result = new StringBuilder();
		result.append(declaringClass.getName()).append(".").append(method.getName()).append("(");
		Joiner.on(", ").appendTo(result, parameterTypes);
		result.append(")");
		return result.toString();
	}
	
	public static class AccessField {
		protected Field field;
		public AccessField(Field field) {
			// Made accessible at construction, so getField can read and write private fields
			// without further setup.
			field.setAccessible(true);
			this.field = field;
		}
		public Field getField() {
			return field;
		}
	}
	
	public static class CanReadField extends AccessField {
		private Method readMethod;
		
		public CanReadField(Field field) {
			super(field);
		}
		
		public CanReadField(Field field, Method readMethod) {
			super(field);
			this.readMethod = readMethod;
		}
		
		public void setReadMethod(Method readMethod) {
			this.readMethod = readMethod;
		}
		
		public Method getReadMethod() {
			return readMethod;
		}
		
		/**
		 * A failure, including a null readMethod, is logged and gives null, so null can mean
		 * either a null property or an error.
		 */
		public Object invokeRead(Object obj) {
			try {
				return readMethod.invoke(obj);
			} catch (Exception e) {
				LOG.error(e);
				return null;
			}
		}
	}
	
	public static class CanWriteField extends CanReadField {
		private Method writeMethod;

		public CanWriteField(Field field, Method writeMethod) {
			super(field);
			this.writeMethod = writeMethod;
		}
		
		public Method getWriteMethod() {
			return writeMethod;
		}
		
		public Object invokeWrite(Object obj, Object... args) {
			try {
				return writeMethod.invoke(obj, args);
			} catch (Exception e) {
				LOG.error(e);
				return null;
			}
		}
	}
	
	/**
	 * accessEveryFields picks the typed overload through instanceof, so the AccessField overload
	 * here is never called by it.
	 */
	public static abstract class CanReadFieldFunction implements AccessFieldFunction {
		@Override
		public boolean access(AccessField field) throws Exception { return false;}
		public abstract boolean access(CanReadField readField) throws Exception;
	}
	
	public static abstract class CanWriteFieldFunction implements AccessFieldFunction {
		@Override
		public boolean access(AccessField field) throws Exception { return false;}
		public abstract boolean access(CanWriteField writeField) throws Exception;
	}

	/**
	 * Visits the non-static fields from the topmost superclass down to clazz
	 * (private fields only of clazz itself); stops as soon as the function returns false.
	 */
	public static void accessEveryFields(Class<?> clazz, AccessFieldFunction aff) {
		// A null class or callback makes the call a no-op.
		if (clazz != null && aff != null) {
			// The list holds clazz first and then each superclass up to Object, so pollLast yields
			// the topmost class first and clazz last.
			LinkedList<Class<?>> classes = new LinkedList<>();
			classes.add(clazz);
			Class<?> superclass = clazz.getSuperclass();
			while (superclass != null) {
				classes.add(superclass);
				superclass = superclass.getSuperclass();
			}
			
			Class<?> c = null;
			while ( (c = classes.pollLast()) != null) {
				if (c.equals(Object.class)) {
					continue;
				}
				
				Field[] fields = c.getDeclaredFields();
				for (Field field : fields) {
					int modifiers = field.getModifiers();
					// Static fields are always skipped. Private fields count only when declared by
					// clazz itself.
					if (!Modifier.isStatic(modifiers) && (c.equals(clazz) || !Modifier.isPrivate(modifiers))) {
						try {
							if (aff instanceof CanWriteFieldFunction) {
								// This constructor looks for an isX or getX getter and an setX
								// setter. If either is missing it throws IntrospectionException,
								// which the outer catch logs before moving on to the next field.
								PropertyDescriptor pd = new PropertyDescriptor(field.getName(), c);
								
								Method writeMethod = null;
								try {
									writeMethod = pd.getWriteMethod();
								} catch (Exception e) {
									if (!(e instanceof IntrospectionException)) {
										throw e;
									}
									if (LOG.isWarnEnabled()) {
										LOG.warn(c.getName() + "." + field.getName() + " without setter method");
									}
								}
								
								CanWriteField writeField = new CanWriteField(field, writeMethod);
								// The getter is attached too, so a write callback can also read
								// the current value.
								writeField.setReadMethod(pd.getReadMethod());
								// The callback sees only fields with a setter, and its false
								// result ends the walk.
								if (writeMethod != null && !((CanWriteFieldFunction)aff).access(writeField)) {
									return;
								}
							} else if (aff instanceof CanReadFieldFunction){
								// Looks up isX, then getX, and needs no setter; without a getter it throws
								// IntrospectionException, and the outer catch logs it and skips the field.
								PropertyDescriptor pd = new PropertyDescriptor(field.getName(), c, "is" + StringUtils.capitalize(field.getName()), null);
								Method readMethod = null;
								try {
									readMethod = pd.getReadMethod();
								} catch (Exception e) {
									if (!(e instanceof IntrospectionException)) {
										throw e;
									}
									if (LOG.isWarnEnabled()) {
										LOG.warn(c.getName() + "." + field.getName() + " without setter method");
									}
								}
								
								// Only fields with a getter reach the callback, as CanReadField.
								if (readMethod != null && !((CanReadFieldFunction)aff).access(new CanReadField(field, readMethod))) {
									return;
								}
							} else {
								// A plain AccessFieldFunction receives every eligible field, with
								// no accessor lookup.
								if (!aff.access(new AccessField(field)))
									return;
							}
						} catch (Exception e) {
							// Any failure for one field is logged here, and the loop goes on to
							// the next field.
							if (LOG.isWarnEnabled()) {
								LOG.warn(e);
							}
						}
					}
				}
			}
		}
	}
}
