/*
 * Intercepts calls on a CGLIB-proxied DAO and routes methods marked @Insert, @Delete, @Update or
 * @Select to abstract hooks that subclasses supply, passing the single argument and its runtime
 * class. Collections are resolved from the entity's @Collection annotation. The shared
 * allCollections map, keyed by database name and then collection name, records whether each
 * collection has been created or reconciled, so later lookups skip that work once it is flagged
 * TRUE. Index models are built from @Indices both when a collection is created and when existing
 * server indexes are reconciled. Every returned collection carries a codec registry that puts a
 * cached per-class GenericCodec ahead of the base BSON and value codecs.
 */
package com.zalneno.web.common.db.nosql.mongo.cglib;

import com.zalneno.web.common.db.nosql.annotation.Delete;
import com.zalneno.web.common.db.nosql.annotation.Insert;
import com.zalneno.web.common.db.nosql.annotation.Select;
import com.zalneno.web.common.db.nosql.annotation.Update;
import com.zalneno.web.common.db.nosql.mongo.GenericCodec;
import com.zalneno.web.common.db.nosql.mongo.MongoDBDao;
import com.zalneno.web.common.db.nosql.mongo.annotation.Collection;
import com.zalneno.web.common.db.nosql.mongo.annotation.Composite;
import com.zalneno.web.common.db.nosql.mongo.annotation.Indices;
import com.zalneno.web.common.db.nosql.mongo.annotation.Single;
import com.mongodb.Block;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;
import org.bson.codecs.BsonValueCodecProvider;
import org.bson.codecs.Codec;
import org.bson.codecs.ValueCodecProvider;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

/**
 * use CGlib proxy method of class
 */
public abstract class MongoDBDaoCachedProxy implements MethodInterceptor,MongoDBDao {
	
    public com.mongodb.async.client.MongoClient getAsyncClient() {
		return asyncClient;
	}

	public MongoClient getSyncClient() {
		return syncClient;
	}

	/**
	 * Fallback codecs for BSON values and common Java value types, shared by every registry built
	 * in getCodecRegistry.
	 */
	private final static CodecRegistry BASE_CODEC_REGISTRY = CodecRegistries.fromProviders(new BsonValueCodecProvider(),new ValueCodecProvider());
	
	/**
	 * Database name to (collection name to flag). A missing collection key means the collection is
	 * created, FALSE means it exists but its indexes still need reconciling, and TRUE means it is
	 * ready. Every lookup dereferences get(databaseName), so the inner map for databaseName must
	 * already be present. The constructor replaces this default map with the one it is given.
	 */
	protected ConcurrentMap<String,ConcurrentMap<String,Boolean>> allCollections = new ConcurrentHashMap<String,ConcurrentMap<String,Boolean>>();
	/**
	 * One codec per entity class, filled lazily by getGenericCodec and handed to each GenericCodec
	 * it creates.
	 */
	protected ConcurrentMap<Class,Codec> allCodec = new ConcurrentHashMap<Class,Codec>();
	
	protected String databaseName;
	protected Logger log;
	protected MongoClient syncClient;
	protected com.mongodb.async.client.MongoClient asyncClient;
	
	/**
	 * The name parameter is used only as the logger name. The collections map is stored by
	 * reference, so flags set here are seen by every holder of that map.
	 */
	protected MongoDBDaoCachedProxy(String name,String databaseName,
		ConcurrentMap<String,ConcurrentMap<String,Boolean>> allCollections,MongoClient syncClient,com.mongodb.async.client.MongoClient asyncClient) {
		log = LogManager.getLogger(name);
		this.databaseName = databaseName;
		this.allCollections = allCollections;
		this.syncClient = syncClient;
		this.asyncClient = asyncClient;
	}
	
	/**
	 * Returns the cached codec for clazz. On the first request it creates a GenericCodec with the
	 * same cache map and stores it.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	protected <T> Codec<T> getGenericCodec(Class<T> clazz)
	{
		Codec codec = allCodec.get(clazz);
		if(codec==null)
		{
			codec = new GenericCodec<>(clazz,allCodec);
			allCodec.put(clazz, codec);
		}
		return codec;
	}
	
	/**
	 * Registry lookups try the generic codec for clazz first and then the base registry. The
	 * entity class is therefore encoded by its GenericCodec, while plain BSON and value types use
	 * the stock codecs. A null class is rejected with IllegalStateException.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	private CodecRegistry getCodecRegistry(Class clazz)
	{
		if(clazz==null)
		{
			throw new IllegalStateException("CodecRegistry`s type can not be null");
		}
		return CodecRegistries.fromRegistries(CodecRegistries.fromCodecs(getGenericCodec(clazz)),BASE_CODEC_REGISTRY);
	}
	
	private <T> List<IndexModel> createIndexeModels(Class<T> argClass) {
		List<IndexModel> indexModels = new ArrayList<IndexModel>();
		Indices indices = AnnotationUtils.findAnnotation(argClass,Indices.class);
		if(indices!=null)
		{
			Single[] singles = indices.single();
			Composite[] composites = indices.composite();
			if(composites!=null&&composites.length!=0)
			{
				for(Composite composite:composites)
				{
					Single[] nestSingles = composite.value();
					if(nestSingles!=null&&nestSingles.length!=0)
					{
						BsonDocument indexField = new BsonDocument();
						IndexOptions indexOptions = new IndexOptions().background(true);
						String fieldName = null;
						// Each field adds its key in declaration order: DESC gives -1, TEXT falls
						// to the default and gives "text", and ASC, UNIQUE and NOT_NULL all give
						// 1. For example {a ASC, b DESC} yields {a:1, b:-1}. Uniqueness and
						// sparseness come only from the composite's own type below.
						for(Single single:nestSingles)
						{
							fieldName = single.value();
							switch(single.type())
							{
							case ASC:indexField.append(fieldName, new BsonInt32(1));break;
							case DESC:indexField.append(fieldName, new BsonInt32(-1));break;
							case UNIQUE:indexField.append(fieldName, new BsonInt32(1));break;
							case NOT_NULL:indexField.append(fieldName, new BsonInt32(1));break;
							default:indexField.append(fieldName, new BsonString("text"));break;
							}
						}
						// NOT_NOTHING reaches the default and adds no option beyond background.
						switch(composite.type())
						{
						case NOT_NULL:indexOptions.sparse(true);break;
						case UNIQUE:indexOptions.unique(true).sparse(true);break;
						default:break;
						}
						indexModels.add(new IndexModel(indexField,indexOptions));
					}
				}
			}
			if(singles!=null&&singles.length!=0)
			{
				String fieldName = null;
				BsonDocument indexField = null;
				IndexOptions indexOptions = null;
				for(Single single:singles)
				{
					fieldName = single.value();
					// Blank names are skipped. Every other single becomes its own one-field index,
					// with unique and sparse for UNIQUE, sparse for NOT_NULL, and a "text" key for
					// TEXT through the default branch.
					if(StringUtils.isNotBlank(fieldName))
					{
						indexOptions = new IndexOptions().background(true);
						switch(single.type())
						{
						case ASC:
							indexField = new BsonDocument(fieldName,new BsonInt32(1));
							break;
						case DESC:
							indexField = new BsonDocument(fieldName,new BsonInt32(-1));
							break;
						case UNIQUE:
							indexField = new BsonDocument(fieldName, new BsonInt32(1));
							indexOptions.unique(true).sparse(true);
							break;
						case NOT_NULL:
							indexField = new BsonDocument(fieldName, new BsonInt32(1));
							indexOptions.sparse(true);
							break;
						default:
							indexField = new BsonDocument(fieldName, new BsonString("text"));
							break;
						}
						indexModels.add(new IndexModel(indexField,indexOptions));
					}
				}
			}
		}
		return indexModels;
	}
	
	private <T> void createCollection(Collection colAnnotation, Class<T> argClass) {
		String collectionName = colAnnotation.value();
		// The flag is set to TRUE before the create attempt, so later lookups neither create nor
		// reconcile this collection again.
		allCollections.get(databaseName).put(collectionName, Boolean.TRUE);
		MongoDatabase mongoDatabase = syncClient.getDatabase(databaseName);
		CreateCollectionOptions options = new CreateCollectionOptions();
		options.usePowerOf2Sizes(colAnnotation.usePowerOf2Sizes());
		options.capped(colAnnotation.capped());
		if(options.isCapped())
		{
			options.autoIndex(false);
			options.maxDocuments(colAnnotation.maxDocuments());
			options.sizeInBytes(colAnnotation.sizeInMB()*1024*1024);
		}else
		{
			options.autoIndex(true);
		}
		try
		{
			mongoDatabase.createCollection(collectionName,options);
			// Indexes are created only when this call actually created the collection. If it
			// already existed, createCollection throws code 48 first and index creation is
			// skipped.
			List<IndexModel> indexModels = createIndexeModels(argClass);
			if(!indexModels.isEmpty())
			{
				mongoDatabase.getCollection(collectionName).createIndexes(indexModels);
			}
			if(log.isInfoEnabled())
			{
				log.info("create Collection[{}] is successful",collectionName);
			}
		}
		catch(MongoCommandException e)
		{
			// 48: collection already exists
			if(48!=e.getCode())
			{
				throw e;
			}else if(log.isWarnEnabled())
			{
				log.warn("Collection[{}] is exists",collectionName);
			}
		}
	}

	public <T> void checkCollection(Collection colAnnotation,Class<T> argClass) {
		final String collectionName = colAnnotation.value();
		// As in createCollection, the flag is set to TRUE up front, so reconciliation runs once
		// even if a step below fails.
		allCollections.get(databaseName).put(collectionName, Boolean.TRUE);
		Indices indices = AnnotationUtils.findAnnotation(argClass,Indices.class);
		if(indices!=null)
		{
			List<IndexModel> indexModels = createIndexeModels(argClass);
			final Map<String,IndexModel> indicesMap = new HashMap<String,IndexModel>(indexModels.size());
			BsonDocument bd = null;
			StringBuilder key = null;
			Set<String> indexField = null;
			BsonValue bv = null;
			// build the default mongo index name (field_value_field_value) for each model
			for(IndexModel im:indexModels)
			{
				bd = (BsonDocument)im.getKeys();
				key = new StringBuilder();
				indexField = bd.keySet();
				for(String field:indexField)
				{
					bv = bd.get(field);
					if(bv.isNumber())
					{
						key.append(field).append("_").append(bv.asInt32().intValue()).append("_");
					}else if(bv.isString())
					{
						key.append(field).append("_").append(bv.asString().getValue()).append("_");
					}
				}
				// Removes the trailing underscore. For example, keys {email:1, age:-1} give
				// email_1_age_-1_, which becomes email_1_age_-1, and {title:"text"} gives
				// title_text.
				key.deleteCharAt(key.length()-1);
				// If two models produce the same name, only the later one is kept.
				indicesMap.put(key.toString(), im);
			}
			final MongoCollection<BsonDocument> mongoCollection = syncClient.getDatabase(databaseName).getCollection(collectionName,BsonDocument.class);
			ListIndexesIterable<Document> indexes = mongoCollection.listIndexes();
			// Visits every index on the server. Each matched name is removed from indicesMap, so
			// afterwards it holds only models with no server counterpart.
			indexes.forEach(new Block<Document>() {
				public void apply(Document t) {
					String tName = t.getString("name");
					if(!"_id_".equals(tName))
					{
						if(indicesMap.containsKey(tName))
						{
							IndexModel model = indicesMap.get(tName);
							IndexOptions options = model.getOptions();
							boolean sameAsAll = true;
							// Only unique and sparse are compared. A server index lacking either
							// field counts as false.
							if(t.getBoolean("unique", false)!=options.isUnique())
							{
								sameAsAll = false;
							}else if(t.getBoolean("sparse",false)!=options.isSparse())
							{
								sameAsAll = false;
							}
							if(!sameAsAll)
							{
								try
								{
									// Drops and recreates the index with the declared options. A
									// failure is only logged, and the loop moves on to the next
									// index.
									mongoCollection.dropIndex(tName);
									mongoCollection.createIndex(model.getKeys(), options);
								}catch(Exception e)
								{
									log.error(e);
								}
							}
							// Removed whether or not it was recreated, so it is not created a
							// second time below.
							indicesMap.remove(tName);
						}else
						{
							try
							{
								// The index has no matching declaration and is dropped. Failures
								// are only logged.
								mongoCollection.dropIndex(tName);
							}catch(Exception e)
							{
								log.error(e);
							}
						}
					}
				}
			});
			if(!indicesMap.isEmpty())
			{
				// Creates the declared indexes the server did not list, in one batch.
				mongoCollection.createIndexes(new ArrayList<IndexModel>(indicesMap.values()));
			}
		}
	}
	
	/**
	 * Resolves by the runtime class of arg, so a null arg fails on getClass.
	 */
	@Override
	public <T> MongoCollection<T> getSyncCollection(Object arg){
		return getSyncCollection((Class<T>)arg.getClass());
	}
	
	@Override
	public <T> MongoCollection<T> getSyncCollection(Class<T> argClass){
		Collection colAnnotation = AnnotationUtils.findAnnotation(argClass,Collection.class);
		if(colAnnotation==null)
		{
			throw new IllegalStateException("in param type isn`t with @Collection");
		}
		String collectionName = colAnnotation.value();
		if(StringUtils.isBlank(collectionName))
		{
			throw new IllegalStateException("@Collection `s value can not be blank");
		}
		if(!allCollections.get(databaseName).containsKey(collectionName))
		{
			createCollection(colAnnotation,argClass);
		}else if(!allCollections.get(databaseName).get(collectionName))
		{
			checkCollection(colAnnotation,argClass);
		}
		return syncClient.getDatabase(databaseName).getCollection(collectionName,argClass).withCodecRegistry(getCodecRegistry(argClass));
	}
	
	public <T> com.mongodb.async.client.MongoCollection<T> getAsyncCollection(Object arg){
		return getAsyncCollection((Class<T>)arg.getClass());
	}
	
	/**
	 * Resolves, creates and reconciles exactly like the sync variant, using the sync client for
	 * that work. Only the returned collection comes from the async client.
	 */
	public <T> com.mongodb.async.client.MongoCollection<T> getAsyncCollection(Class<T> argClass){
		Collection colAnnotation = AnnotationUtils.findAnnotation(argClass,Collection.class);
		if(colAnnotation==null)
		{
			throw new IllegalStateException("in param type isn`t with @Collection");
		}
		String collectionName = colAnnotation.value();
		if(StringUtils.isBlank(collectionName))
		{
			throw new IllegalStateException("@Collection `s value can not be blank");
		}
		if(!allCollections.get(databaseName).containsKey(collectionName))
		{
			createCollection(colAnnotation,argClass);
		}else if(!allCollections.get(databaseName).get(collectionName))
		{
			checkCollection(colAnnotation,argClass);
		}
		return asyncClient.getDatabase(databaseName).getCollection(collectionName,argClass).withCodecRegistry(getCodecRegistry(argClass));
	}

	public Object intercept(Object obj, Method method, Object[] args,MethodProxy proxy) throws Throwable {
		Insert insert = AnnotationUtils.findAnnotation(method, Insert.class);
		if(insert!=null)
		{
			if(args==null||args.length!=1)
			{
				throw new IllegalArgumentException("the "+method.toGenericString()+
						", which with @Database, only accept one parameter as local var");
			}
			Object  arg = args[0];
			if(arg == null)
			{
				return null;
			}
			if(insert.isSync())
			{
				return doInsertSync(arg,arg.getClass());
			}else
			{
				return doInsertAsync(arg,arg.getClass());
			}
		}
		
		Delete delete = AnnotationUtils.findAnnotation(method, Delete.class);
		if(delete!=null)
		{
			if(args==null||args.length!=1)
			{
				throw new IllegalArgumentException("the "+method.toGenericString()+", which with @Database, only accept one parameter as local var");
			}
			Object  arg = args[0];
			if(arg == null)
			{
				return null;
			}
			if(delete.isSync())
			{
				return doDeleteSync(arg,arg.getClass());
			}else
			{
				return doDeleteAsync(arg,arg.getClass());
			}
		}
		
		Update update = AnnotationUtils.findAnnotation(method, Update.class);
		if(update!=null)
		{
			if(args==null||args.length!=1)
			{
				throw new IllegalArgumentException("the "+method.toGenericString()+
														", which with @Database, only accept one parameter as local var");
			}
			Object  arg = args[0];
			if(arg == null)
			{
				return null;
			}
			if(update.isSync())
			{
				return doUpdateSync(arg,arg.getClass());
			}else
			{
				return doUpdateAsync(arg,arg.getClass());
			}
		}
		
		Select select = AnnotationUtils.findAnnotation(method, Select.class);
		if(select!=null)
		{
			if(args==null||args.length!=1)
			{
				throw new IllegalArgumentException("the "+method.toGenericString()+
				", which with @Database, only accept one parameter as local var");
			}
			Object  arg = args[0];
			if(arg == null)
			{
				return null;
			}
			// Select has only a sync path, and the method's declared return type tells the hook
			// what to produce.
			return doSelectSync(method.getReturnType(), arg);
		}
		
		try
		{
			// Any other method is found on this class by name and parameter types and invoked
			// reflectively. Every exception is logged and rethrown to the caller, one thrown by the
			// invoked method as itself.
			Method proxyMethod = ClassUtils.getMethod(this.getClass(), method.getName(), method.getParameterTypes());
			return proxyMethod.invoke(this, args);
		}catch(Exception e)
		{
			log.error(e);
			throw e instanceof InvocationTargetException ? ((InvocationTargetException)e).getTargetException() : e;
		}
	}
	
	/**
	 * Hooks receive the non-null argument and its runtime class. Their result is returned from the
	 * proxied call unchanged, and their exceptions propagate out of intercept.
	 */
	protected abstract <T> Object doInsertSync(Object arg,Class<T> argClass) throws Exception;
	protected abstract <T> Object doInsertAsync(Object arg,Class<T> argClass) throws Exception;
	protected abstract <T> Object doDeleteSync(Object arg,Class<T> argClass) throws Exception;
	protected abstract <T> Object doDeleteAsync(Object arg,Class<T> argClass) throws Exception;
	protected abstract <T> Object doUpdateSync(Object arg,Class<T> argClass) throws Exception;
	protected abstract <T> Object doUpdateAsync(Object arg,Class<T> argClass) throws Exception;
	/**
	 * Unlike the other hooks, this one takes the return type first and the argument second.
	 */
	protected abstract Object doSelectSync(Class<?> returnType,Object arg) throws Exception;
}
