/*
 * Carries out the MongoDB writes and reads for DAO interfaces. build installs a fresh instance as
 * the cglib callback of a generated object that implements the requested interface and MongoDBDao,
 * and the overridden do* hooks do the work. Insert, delete and update each accept an array, a
 * collection or a single entity, in a sync and an async form. Delete and update find documents by
 * the entity's String field annotated with @Id, read as an ObjectId. Async forms hand the write to
 * the async driver and return at once. Selection turns a MongoQuery into find, projection, sort
 * and skip/limit steps, and can count on the task executor in parallel.
 */
package com.zalneno.web.common.db.nosql.mongo.cglib;

import com.zalneno.web.common.api.ResultPageVo;
import com.zalneno.web.common.db.nosql.mongo.MongoDBDao;
import com.zalneno.web.common.db.nosql.mongo.MongoQuery;
import com.zalneno.web.common.db.nosql.mongo.annotation.Id;
import com.zalneno.web.common.util.lang.ClassHandler;
import com.zalneno.web.common.util.lang.ClassHandler.AccessField;
import com.zalneno.web.common.util.lang.ClassHandler.AccessFieldFunction;
import com.zalneno.web.common.util.lang.ClassHandler.InnerClassReturnWrapper;
import com.zalneno.web.common.util.lang.ObjectHandler;
import com.mongodb.MongoClient;
import com.mongodb.async.SingleResultCallback;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.UpdateResult;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import net.sf.cglib.proxy.Enhancer;

import org.apache.commons.lang.StringUtils;
import org.bson.BsonDocument;
import org.bson.BsonDocumentWrapper;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * 使用cglib对目标对象进行代理增强
 *
 */
public class MongoDBDaoProxy extends MongoDBDaoCachedProxy {
	
	/**
	 * Optional pool for doSelectSync. When it is non-null, the total count of a paged query runs
	 * on it while the page is fetched on the calling thread; when it is null, both run one after
	 * the other.
	 */
	private ThreadPoolTaskExecutor taskExecutor;

	/**
	 * Private, so instances come only from build; the arguments go to the superclass in its own
	 * order: name, databaseName, allCollections, then the clients.
	 */
	private MongoDBDaoProxy(ConcurrentMap<String, ConcurrentMap<String, Boolean>> allCollections, String name,
			String databaseName, ThreadPoolTaskExecutor taskExecutor, MongoClient syncClient, com.mongodb.async.client.MongoClient asyncClient) {
		super(name, databaseName, allCollections, syncClient, asyncClient);
		this.taskExecutor=taskExecutor;
	}
	
	/**
	 * Creates the DAO for interface clazz. A new proxy instance, named by the interface's fully
	 * qualified class name, becomes the cglib callback of a generated Object subclass that
	 * implements both clazz and MongoDBDao, so the result can be cast to either. allCollections is
	 * passed through as is, and each call makes a separate proxy.
	 */
	public static <T> T build(ConcurrentMap<String, ConcurrentMap<String, Boolean>> allCollections,
			Class<T> clazz, String databaseName,ThreadPoolTaskExecutor taskExecutor, MongoClient syncClient, com.mongodb.async.client.MongoClient asyncClient) {
		MongoDBDaoProxy proxy = new MongoDBDaoProxy(allCollections, clazz.getName(),databaseName,taskExecutor,syncClient,asyncClient);
		Class<?>[] interfaces = { clazz, MongoDBDao.class };
		Object cglibProxy = Enhancer.create(Object.class, interfaces, proxy);
		// The cast succeeds because clazz is one of the interfaces the generated class implements.
		return clazz.cast(cglibProxy);
	}
	

	/**
	 * Skips the log call when INFO is off; the sync paths use it, and the async callbacks repeat
	 * the same check inline.
	 */
	private void infoLog(String operationMsg) {
		if (log.isInfoEnabled()) {
			log.info(operationMsg);
		}
	}

	/**
	 * Inserts on the calling thread. An array or collection is copied into a new ArrayList so null
	 * entries can be dropped without touching the caller's data; a list from Arrays.asList is
	 * fixed-size and cannot remove. The first remaining element picks the collection for the whole
	 * batch. Example: [a, null, b] becomes [a, b] and is written with one insertMany, while a list
	 * of only nulls writes nothing. Any other argument is inserted alone with insertOne. Returns
	 * null.
	 */
	@Override
	protected <T> Object doInsertSync(Object arg,Class<T> argClass) 
			throws InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if(ObjectHandler.isArrayNotEmpty(arg)) {
			List<?> argList=new ArrayList<>(Arrays.asList((Object[])arg));
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item==null) {
					argListIt.remove();
				} 
			}
			// Avoids get(0) and an insert when every element was null.
			if(!argList.isEmpty()) {
				item=argList.get(0);
				getSyncCollection(item).insertMany(argList);
				infoLog("finish insert");
			}
		}
		else if(ObjectHandler.isCollectionNotEmpty(arg)) {
			List<?> argList=new ArrayList<>((Collection<?>)arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item==null) {
					argListIt.remove();
				} 
			}
			if(!argList.isEmpty()) {
				item=argList.get(0);
				getSyncCollection(item).insertMany(argList);
				infoLog("finish insert");
			}
		}
		else {
			// Only concrete entity classes pass: interfaces, maps, primitives and their wrappers
			// are refused with IllegalArgumentException before any write.
			if(argClass.isInterface()||ClassHandler.isMap(argClass)
				||ClassHandler.isPrimitive(argClass)
				||ClassHandler.isWrapperPrimitive(argClass)){
				throw new IllegalArgumentException("can not input this type value");
			}
			((MongoCollection)getSyncCollection(argClass)).insertOne(arg);
			infoLog("finish insert");
		}
		return null;
	}

	/**
	 * Same null filtering and batching as doInsertSync, but through the async client. The method
	 * returns null once the write is handed over, so the caller never sees its result or failure;
	 * errors surface only in the error log from the callback.
	 */
	@Override
	protected <T> Object doInsertAsync(Object arg,Class<T> argClass) throws InstantiationException,
			IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		if(ObjectHandler.isArrayNotEmpty(arg)) {
			List<?> argList=new ArrayList<>(Arrays.asList((Object[])arg));
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item==null) {
					argListIt.remove();
				} 
			}
			if(!argList.isEmpty()) {
				item=argList.get(0);
				// The callback runs when the write completes; a non-null t means failure, which is
				// only logged.
				this.getAsyncCollection(item).insertMany(argList, new SingleResultCallback<Void>() {
					
					@Override
					public void onResult(Void result, Throwable t) {
						if(t!=null) {
							log.error(t);
						}
						else {
							if(log.isInfoEnabled()) {
								log.info("finish insert");
							}
						}
					}
				}); 
			}
		}
		else if(ObjectHandler.isCollectionNotEmpty(arg)) {
			List<?> argList=new ArrayList<>((Collection<?>)arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item==null) {
					argListIt.remove();
				} 
			}
			if(!argList.isEmpty()) {
				item=argList.get(0);
				this.getAsyncCollection(item).insertMany(argList, new SingleResultCallback<Void>() {
					
					@Override
					public void onResult(Void result, Throwable t) {
						if(t!=null) {
							log.error(t);
						}
						else {
							if(log.isInfoEnabled()) {
								log.info("finish insert");
							}
						}
					}
				});
			}
		}
		else {
			if(argClass.isInterface()||ClassHandler.isMap(argClass)
					||ClassHandler.isPrimitive(argClass)
					||ClassHandler.isWrapperPrimitive(argClass)){
					throw new IllegalArgumentException("can not input this type value");
				}
			((com.mongodb.async.client.MongoCollection)this.getAsyncCollection(argClass)).insertOne(arg, new SingleResultCallback<Void>() {
				
				@Override
				public void onResult(Void result, Throwable t) {
					if(t!=null) {
						log.error(t);
					}
					else {
						if(log.isInfoEnabled()) {
							log.info("finish insert");
						}
					}
				}
			}); 
		}
		return null;
	}
	
	

	@Override
	protected <T> Object doDeleteSync(Object arg,Class<T> argClass) {
		if(ObjectHandler.isArrayNotEmpty(arg)) {
			List<ObjectId> objectIds=new ArrayList<>();
			// No copy is made here because the list is only read, not filtered.
			List<?> argList=Arrays.asList((Object[])arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item!=null) {
					// The wrapper lets the anonymous callback hand the value back, since captured
					// locals must be effectively final.
					final InnerClassReturnWrapper<String> wrapper=new InnerClassReturnWrapper<>();
					final Object itemF=item;
					ClassHandler.accessEveryFields(item.getClass(), new AccessFieldFunction() {
						@Override
						public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException{
							Field field=af.getField();
							Id id=field.getAnnotation(Id.class);
							if(id!=null) {
								if(field.getType().equals(String.class)) {
									wrapper.setReal((String)field.get(itemF));
								}
								return false;
							}
							return true;
						}
					});
					// isNotBlank treats a null, empty or whitespace-only id as absent.
					if(StringUtils.isNotBlank(wrapper.getReal())) {
						// new ObjectId throws IllegalArgumentException for a string that is not
						// valid ObjectId hex, which stops the whole batch before any delete is
						// sent.
						objectIds.add(new ObjectId(wrapper.getReal()));
					}
				}
			}
			// If no element had an id, objectIds is empty and $in matches no documents.
			if(!argList.isEmpty()) {
				item=argList.get(0);
				this.getSyncCollection(item).deleteMany(Filters.in("_id", objectIds));
				infoLog("finish delete");
			}
		}
		else if(ObjectHandler.isCollectionNotEmpty(arg)) {
			List<ObjectId> objectIds=new ArrayList<>();
			List<?> argList=new ArrayList<>((Collection<?>)arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item!=null) {
					final InnerClassReturnWrapper<String> wrapper=new InnerClassReturnWrapper<>();
					final Object itemF=item;
					ClassHandler.accessEveryFields(item.getClass(), new AccessFieldFunction() {
						@Override
						public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException{
							Field field=af.getField();
							Id id=field.getAnnotation(Id.class);
							if(id!=null) {
								if(field.getType().equals(String.class)) {
									wrapper.setReal((String)field.get(itemF));
								}
								return false;
							}
							return true;
						}
					});
					if(StringUtils.isNotBlank(wrapper.getReal())) {
						objectIds.add(new ObjectId(wrapper.getReal()));
					}
				}
			}
			if(!argList.isEmpty()) {
				item=argList.get(0);
				this.getSyncCollection(item).deleteMany(Filters.in("_id", objectIds));
				infoLog("finish delete");
			}
		}
		else {
			if(argClass.isInterface()||ClassHandler.isMap(argClass)
					||ClassHandler.isPrimitive(argClass)
					||ClassHandler.isWrapperPrimitive(argClass)){
					throw new IllegalArgumentException("can not input this type value");
				}
			// Single entity: the @Id field is looked up on argClass and read from arg; a missing
			// or blank id means no delete is sent.
			final InnerClassReturnWrapper<String> wrapper=new InnerClassReturnWrapper<>();
			ClassHandler.accessEveryFields(argClass, new AccessFieldFunction() {
				@Override
				public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException{
					Field field=af.getField();
					Id id=field.getAnnotation(Id.class);
					if(id!=null) {
						if(field.getType().equals(String.class)) {
							wrapper.setReal((String)field.get(arg));
						}
						return false;
					}
					return true;
				}
			});
			String idStr=wrapper.getReal();
			if(StringUtils.isNotBlank(idStr)) {
				// Filters.in with one value matches just that _id, and deleteOne removes at most
				// one document.
				this.getSyncCollection(argClass).deleteOne(Filters.in("_id", new ObjectId(idStr)));
				infoLog("finish delete");
			}
		}
		return null;
	}

	/**
	 * Async form of doDeleteSync with the same id collection. The delete is only started here; its
	 * outcome reaches nothing but the log.
	 */
	@Override
	protected <T> Object doDeleteAsync(Object arg,Class<T> argClass){
		if(ObjectHandler.isArrayNotEmpty(arg)) {
			List<ObjectId> objectIds=new ArrayList<>();
			List<?> argList=Arrays.asList((Object[])arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item!=null) {
					final InnerClassReturnWrapper<String> wrapper=new InnerClassReturnWrapper<>();
					final Object itemF=item;
					ClassHandler.accessEveryFields(item.getClass(), new AccessFieldFunction() {
						@Override
						public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException{
							Field field=af.getField();
							Id id=field.getAnnotation(Id.class);
							if(id!=null) {
								if(field.getType().equals(String.class)) {
									wrapper.setReal((String)field.get(itemF));
								}
								return false;
							}
							return true;
						}
					});
					if(StringUtils.isNotBlank(wrapper.getReal())) {
						objectIds.add(new ObjectId(wrapper.getReal()));
					}
				}
			}
			if(!argList.isEmpty()) {
				item=argList.get(0);
				// The DeleteResult count is ignored; the callback only logs a failure or
				// completion.
				this.getAsyncCollection(item).deleteMany(Filters.in("_id", objectIds),new SingleResultCallback<DeleteResult>() {

					@Override
					public void onResult(DeleteResult result, Throwable t) {
						if(t!=null) {
							log.error(t);
						}
						else {
							if(log.isInfoEnabled()) {
								log.info("finish delete");
							}
						}
					}
				});
			}
		}
		else if(ObjectHandler.isCollectionNotEmpty(arg)) {
			List<ObjectId> objectIds=new ArrayList<>();
			List<?> argList=new ArrayList<>((Collection<?>)arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item!=null) {
					final InnerClassReturnWrapper<String> wrapper=new InnerClassReturnWrapper<>();
					final Object itemF=item;
					ClassHandler.accessEveryFields(item.getClass(), new AccessFieldFunction() {
						@Override
						public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException {
							Field field=af.getField();
							Id id=field.getAnnotation(Id.class);
							if(id!=null) {
								if(field.getType().equals(String.class)) {
									wrapper.setReal((String)field.get(itemF));
								}
								return false;
							}
							return true;
						}
					});
					if(StringUtils.isNotBlank(wrapper.getReal())) {
						objectIds.add(new ObjectId(wrapper.getReal()));
					}
				}
			}
			if(!argList.isEmpty()) {
				item=argList.get(0);
				this.getAsyncCollection(item).deleteMany(Filters.in("_id", objectIds),new SingleResultCallback<DeleteResult>() {

					@Override
					public void onResult(DeleteResult result, Throwable t) {
						if(t!=null) {
							log.error(t);
						}
						else {
							if(log.isInfoEnabled()) {
								log.info("finish delete");
							}
						}
						
					}
				});
			}
		}
		else {
			if(argClass.isInterface()||ClassHandler.isMap(argClass)
					||ClassHandler.isPrimitive(argClass)
					||ClassHandler.isWrapperPrimitive(argClass)){
					throw new IllegalArgumentException("can not input this type value");
				}
			// Same single-entity id lookup as the sync delete; nothing is sent when the id is
			// blank.
			final InnerClassReturnWrapper<String> wrapper=new InnerClassReturnWrapper<>();
			ClassHandler.accessEveryFields(argClass, new AccessFieldFunction() {
				@Override
				public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException {
					Field field=af.getField();
					Id id=field.getAnnotation(Id.class);
					if(id!=null) {
						if(field.getType().equals(String.class)) {
							wrapper.setReal((String)field.get(arg));
						}
						return false;
					}
					return true;
				}
			});
			String idStr=wrapper.getReal();
			if(StringUtils.isNotBlank(idStr)) {
				this.getAsyncCollection(argClass).deleteOne(Filters.in("_id", new ObjectId(idStr)),new SingleResultCallback<DeleteResult>() {

					@Override
					public void onResult(DeleteResult result, Throwable t) {
						if(t!=null) {
							log.error(t);
						}
						else {
							if(log.isInfoEnabled()) {
								log.info("finish delete");
							}
						}
					}
				});
			}
		}
		return null;
	}
	
	

	@Override
	protected <T> Object doUpdateSync(Object arg,Class<T> argClass)
			throws IllegalArgumentException, IllegalAccessException {
		if(ObjectHandler.isArrayNotEmpty(arg)) {
			List<?> argList=Arrays.asList((Object[])arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			Field idField=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item!=null) {
					if(idField==null) {
						final InnerClassReturnWrapper<Field> wrapper=new InnerClassReturnWrapper<>();
						ClassHandler.accessEveryFields(item.getClass(), new AccessFieldFunction() {
							@Override
							public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException{
								Field field=af.getField();
								Id id=field.getAnnotation(Id.class);
								if(id!=null) {
									if(field.getType().equals(String.class)) {
										wrapper.setReal(field);
									}
									return false;
								}
								return true;
							}
						});
						// Checked only for the first non-null element. Later elements reuse
						// idField, and Field.get on an object of an unrelated class throws
						// IllegalArgumentException.
						if(wrapper.getReal()==null) {
							return null;
						}
						idField=wrapper.getReal();
					}
					String idStr=(String)idField.get(item);
					if(StringUtils.isNotBlank(idStr)) {
						// An invalid id string throws here and ends the loop, leaving the earlier
						// elements already updated.
						Bson id=Filters.eq("_id",new ObjectId(idStr));
						// The item is encoded with the codec for its runtime class, made on first use.
						BsonDocument update = new BsonDocumentWrapper(item, getGenericCodec(item.getClass()));
						// _id is left out of $set so the update never tries to change the
						// immutable _id of the stored document.
						update.remove("_id");
						// The collection is chosen per element, whereas insert and delete use the
						// first element for the whole batch.
						this.getSyncCollection(item).updateOne(id, new BsonDocument("$set", update));
						infoLog("finish update");
					}
				}
			}
		}
		else if(ObjectHandler.isCollectionNotEmpty(arg)) {
			List<?> argList=new ArrayList<>((Collection<?>)arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			Field idField=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item!=null) {
					if(idField==null) {
						final InnerClassReturnWrapper<Field> wrapper=new InnerClassReturnWrapper<>();
						ClassHandler.accessEveryFields(item.getClass(), new AccessFieldFunction() {
							@Override
							public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException{
								Field field=af.getField();
								Id id=field.getAnnotation(Id.class);
								if(id!=null) {
									if(field.getType().equals(String.class)) {
										wrapper.setReal(field);
									}
									return false;
								}
								return true;
							}
						});
						if(wrapper.getReal()==null) {
							return null;
						}
						idField=wrapper.getReal();
					}
					String idStr=(String)idField.get(item);
					if(StringUtils.isNotBlank(idStr)) {
						Bson id=Filters.eq("_id",new ObjectId(idStr));
						BsonDocument update = new BsonDocumentWrapper(item, getGenericCodec(item.getClass()));
						update.remove("_id");
						this.getSyncCollection(item).updateOne(id, new BsonDocument("$set", update));
						infoLog("finish update");
					}
				}
			}
		}
		else {
			if(argClass.isInterface()||ClassHandler.isMap(argClass)
					||ClassHandler.isPrimitive(argClass)
					||ClassHandler.isWrapperPrimitive(argClass)){
					throw new IllegalArgumentException("can not input this type value");
				}
			// Single entity: a missing String @Id field or a blank id means no update is sent and
			// null is returned.
			final InnerClassReturnWrapper<Field> wrapper=new InnerClassReturnWrapper<>();
			ClassHandler.accessEveryFields(argClass, new AccessFieldFunction() {
				@Override
				public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException{
					Field field=af.getField();
					Id id=field.getAnnotation(Id.class);
					if(id!=null) {
						if(field.getType().equals(String.class)) {
							wrapper.setReal(field);
						}
						return false;
					}
					return true;
				}
			});
			if(wrapper.getReal()!=null) {
				Field idField=wrapper.getReal();
				String idStr=(String)idField.get(arg);
				if(StringUtils.isNotBlank(idStr)) {
					Bson id=Filters.eq("_id",new ObjectId(idStr));
					// The single-object path takes its codec from getGenericCodec(argClass) too.
					BsonDocument update = new BsonDocumentWrapper(arg, getGenericCodec(argClass));
					update.remove("_id");
					this.getSyncCollection(argClass).updateOne(id, new BsonDocument("$set", update));
					infoLog("finish update");
				}
			}
		}
		return null;
	}

	/**
	 * Async form of doUpdateSync: each element's updateOne is issued without waiting, so several
	 * updates may be in flight when the method returns. Failures reach only the error log.
	 */
	@Override
	protected <T> Object doUpdateAsync(Object arg,Class<T> argClass) throws IllegalArgumentException, IllegalAccessException {
		if(ObjectHandler.isArrayNotEmpty(arg)) {
			List<?> argList=Arrays.asList((Object[])arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			Field idField=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item!=null) {
					if(idField==null) {
						final InnerClassReturnWrapper<Field> wrapper=new InnerClassReturnWrapper<>();
						ClassHandler.accessEveryFields(item.getClass(), new AccessFieldFunction() {
							@Override
							public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException {
								Field field=af.getField();
								Id id=field.getAnnotation(Id.class);
								if(id!=null) {
									if(field.getType().equals(String.class)) {
										wrapper.setReal(field);
									}
									return false;
								}
								return true;
							}
						});
						if(wrapper.getReal()==null) {
							return null;
						}
						idField=wrapper.getReal();
					}
					String idStr=(String)idField.get(item);
					if(StringUtils.isNotBlank(idStr)) {
						Bson id=Filters.eq("_id",new ObjectId(idStr));
						BsonDocument update = new BsonDocumentWrapper(item, getGenericCodec(item.getClass()));
						update.remove("_id");
						this.getAsyncCollection(item).updateOne(id, new BsonDocument("$set", update),new SingleResultCallback<UpdateResult>() {

							@Override
							public void onResult(UpdateResult result, Throwable t) {
								if(t!=null) {
									log.error(t);
								}
								else {
									if(log.isInfoEnabled()) {
										log.info("finish update");
									}
								}
							}
						});
					}
				}
			}
		}
		else if(ObjectHandler.isCollectionNotEmpty(arg)) {
			List<?> argList=new ArrayList<>((Collection<?>)arg);
			Iterator<?> argListIt=argList.iterator();
			Object item=null;
			Field idField=null;
			while(argListIt.hasNext()) {
				item = argListIt.next();
				if(item!=null) {
					if(idField==null) {
						final InnerClassReturnWrapper<Field> wrapper=new InnerClassReturnWrapper<>();
						ClassHandler.accessEveryFields(item.getClass(), new AccessFieldFunction() {
							@Override
							public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException{
								Field field=af.getField();
								Id id=field.getAnnotation(Id.class);
								if(id!=null) {
									if(field.getType().equals(String.class)) {
										// setAccessible(true) makes the id readable from a
										// non-public field in this branch.
										field.setAccessible(true);
										wrapper.setReal(field);
									}
									return false;
								}
								return true;
							}
						});
						if(wrapper.getReal()==null) {
							return null;
						}
						idField=wrapper.getReal();
					}
					String idStr=(String)idField.get(item);
					if(StringUtils.isNotBlank(idStr)) {
						Bson id=Filters.eq("_id",new ObjectId(idStr));
						BsonDocument update = new BsonDocumentWrapper(item, getGenericCodec(item.getClass()));
						update.remove("_id");
						this.getAsyncCollection(item).updateOne(id, new BsonDocument("$set", update),new SingleResultCallback<UpdateResult>() {

							@Override
							public void onResult(UpdateResult result, Throwable t) {
								if(t!=null) {
									log.error(t);
								}
								else {
									if(log.isInfoEnabled()) {
										log.info("finish update");
									}
								}
							}
						});
					}
				}
			}
		}
		else {
			if(argClass.isInterface()||ClassHandler.isMap(argClass)
					||ClassHandler.isPrimitive(argClass)
					||ClassHandler.isWrapperPrimitive(argClass)){
					throw new IllegalArgumentException("can not input this type value");
				}
			final InnerClassReturnWrapper<Field> wrapper=new InnerClassReturnWrapper<>();
			ClassHandler.accessEveryFields(argClass, new AccessFieldFunction() {
				@Override
				public boolean access(AccessField af) throws IllegalArgumentException, IllegalAccessException {
					Field field=af.getField();
					Id id=field.getAnnotation(Id.class);
					if(id!=null) {
						if(field.getType().equals(String.class)) {
							wrapper.setReal(field);
						}
						return false;
					}
					return true;
				}
			});
			if(wrapper.getReal()!=null) {
				Field idField=wrapper.getReal();
				String idStr=(String)idField.get(arg);
				if(StringUtils.isNotBlank(idStr)) {
					Bson id=Filters.eq("_id",new ObjectId(idStr));
					BsonDocument update = new BsonDocumentWrapper(arg, getGenericCodec(argClass));
					update.remove("_id");
					this.getAsyncCollection(argClass).updateOne(id, new BsonDocument("$set", update),new SingleResultCallback<UpdateResult>() {
						@Override
						public void onResult(UpdateResult result, Throwable t) {
							if(t!=null) {
								log.error(t);
							}
							else {
								if(log.isInfoEnabled()) {
									log.info("finish update");
								}
							}
						}
					});
				}
			}
		}
		return null;
	}

	/**
	 * Reads only through a MongoQuery, and the declared return type picks the shape. A
	 * ResultPageVo gets the total count and one page; a List gets an ArrayList and a Set gets a
	 * HashSet of the found objects, decoded as query.getTable(). Any other return type or argument
	 * throws IllegalArgumentException.
	 */
	@Override
	protected Object doSelectSync(Class<?> returnType, Object arg)  throws InterruptedException, ExecutionException {
		if(arg instanceof MongoQuery) {
			MongoQuery query=(MongoQuery)arg;
			Class<?> table=query.getTable();
			final MongoCollection<?> mc=getSyncCollection(table);
			FindIterable<?> findIterable=null;
			if(ResultPageVo.class.isAssignableFrom(returnType)){
				//启用多线程加速查询
				if(taskExecutor!=null) {
					// The count runs on the pool while this thread builds and runs the find.
					// totalCountF.get() then waits for it and rethrows a count failure as
					// ExecutionException.
					Future<Long> totalCountF=taskExecutor.submit(new Callable<Long>() {
						@Override
						public Long call() throws Exception {
							return makeCount(mc,query);
						}
					});
					findIterable=makeFind(mc,table,query);
					findIterable=makeProjection(findIterable,query);
					findIterable=makeSort(findIterable,query);
					findIterable=makeLimit(findIterable,query);
					// into drains the cursor, so the whole page is loaded before returning.
					List<?> resultLists=findIterable.into(new ArrayList<>());
					// requestPage and pageSize passed here are the same values makeLimit used to
					// cut resultLists.
					return ResultPageVo.page(query.getRequestPage(), totalCountF.get(),query.getPageSize(), resultLists);
				}
				//不使用异步加速查询
				else {
					// Without the pool, the count and the find run one after the other on the
					// caller's thread.
					Long totalCount=makeCount(mc,query);
					findIterable=makeFind(mc,table,query);
					findIterable=makeProjection(findIterable,query);
					findIterable=makeSort(findIterable,query); 
					findIterable=makeLimit(findIterable,query);
					List<?> resultLists=findIterable.into(new ArrayList<>());
					return ResultPageVo.page(query.getRequestPage(), totalCount,query.getPageSize(), resultLists);
				}
			}
			else if(Collection.class.isAssignableFrom(returnType)){
				findIterable=makeFind(mc,table,query);
				findIterable=makeProjection(findIterable,query);
				findIterable=makeSort(findIterable,query);
				findIterable=makeLimit(findIterable,query);
				if(List.class.isAssignableFrom(returnType)) {
					return findIterable.into(new ArrayList<>());
				}
				else if(Set.class.isAssignableFrom(returnType)) {
					// The HashSet drops elements equal under their equals method and loses the
					// sort order.
					return new HashSet<>(findIterable.into(new ArrayList<>()));
				}
				else {
					throw new IllegalArgumentException("only can return List or Set of Collection");
				}
			}
			else {
				throw new IllegalArgumentException("only cant return Collection or ResultPageVo");
			}
		}
		else {
			throw new IllegalArgumentException("only can input MongoQuery");
		}
	}
	/**
	 * Decodes results into table, the entity class; a null where filter reads every document.
	 */
	private FindIterable<?> makeFind(MongoCollection<?> col, Class<?> table, MongoQuery query){
		Bson whereFilter=query.getWhereFilter();
		if(whereFilter!=null) {
			return col.find(whereFilter,table);
		}
		else {
			return col.find(table);
		}
	}
	/**
	 * Uses the same where filter as makeFind but ignores projection, sort and paging, so the total
	 * covers all matches, not just the page.
	 */
	private Long makeCount(MongoCollection<?> col, MongoQuery query) {
		Bson whereFilter=query.getWhereFilter();
		if(whereFilter!=null) {
			return col.count(whereFilter);
		}
		else {
			return col.count();
		}
	}
	/**
	 * A null projection leaves every field in the returned documents.
	 */
	private FindIterable<?> makeProjection(FindIterable<?> findIterable, MongoQuery query){
		Bson projectionFilter=query.getProjectionFilter();
		if(projectionFilter!=null) {
			return findIterable.projection(projectionFilter);
		}
		else {
			return findIterable;
		}
	}
	/**
	 * Builds one sort spec with the ascending keys first and the descending keys after, so
	 * ascending fields take precedence. Example: asc [name], desc [age] gives {name: 1, age: -1}.
	 * Both lists must be non-null; when both are empty, no sort is applied.
	 */
	private FindIterable<?> makeSort(FindIterable<?> findIterable, MongoQuery query){
		List<String> ascFieldName=query.getAscFieldName();
		List<String> descFieldName=query.getDescFieldName();
		Bson ascFilter=null;
		if(!ascFieldName.isEmpty()) {
			ascFilter=Sorts.ascending(ascFieldName);
		}
		Bson descFilter=null;
		if(!descFieldName.isEmpty()) {
			descFilter=Sorts.descending(descFieldName);
		}
		List<Bson> sorts=new ArrayList<>(2);
		if(ascFilter!=null) {
			sorts.add(ascFilter);
		}
		if(descFilter!=null) {
			sorts.add(descFilter);
		}
		if(!sorts.isEmpty()) {
			return findIterable.sort(Sorts.orderBy(sorts));
		}
		else {
			return findIterable;
		}
	}
	/**
	 * Paging applies only when both page and size are set, and pages count from 1. Example:
	 * requestPage 3 and pageSize 20 skip 40 documents and return at most 20. With either value
	 * null, the whole result is returned.
	 */
	private FindIterable<?> makeLimit(FindIterable<?> findIterable, MongoQuery query) {
		Integer requestPage=query.getRequestPage();
		Integer pageSize=query.getPageSize();
		if(requestPage!=null&&pageSize!=null) {
			return findIterable.skip((requestPage-1)*pageSize).limit(pageSize);
		}
		else {
			return findIterable;
		}
	}
}
