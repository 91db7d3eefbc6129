/*
 * For each scanned mapper that carries @Database, lists that database's existing collections
 * through the sync client and records them in a map shared by all proxies. It then builds a proxy
 * over the mapper class and registers the proxy as a singleton bean named after the class.
 * Definitions without @Database are only logged and skipped. Because the same collection map is
 * handed to every proxy, entries written while processing one mapper are visible to proxies built
 * for other mappers.
 */
package com.zalneno.web.common.db.nosql.mongo;

import com.zalneno.web.common.db.nosql.MapperScanner;
import com.zalneno.web.common.db.nosql.NoSQLSessionFactory;
import com.zalneno.web.common.db.nosql.annotation.Database;
import com.zalneno.web.common.db.nosql.mongo.cglib.MongoDBDaoProxy;
import com.zalneno.web.common.util.lang.ObjectHandler;
import com.mongodb.Block;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoIterable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.ClassUtils;

/**  
 * @ClassName: MongoDBMapperScanner  
 * @Description: 扫描mongodb Mapper 
   #开发人员通过Database注解的方式将Database赋予Mapper
   #读取该Database下已有的Collection，为Mapper生成cglib代理并注册为单例bean
 */
public class MongoDBMapperScanner extends MapperScanner {
	
	//数据库名 -> 该库下已有的集合名
	private ConcurrentMap<String,ConcurrentMap<String,Boolean>> allCollections = new ConcurrentHashMap<>();
	
	public MongoDBMapperScanner(BeanDefinitionRegistry registry) {
		super(registry);
	}
	
	@Override
	protected void processBeanDefinitions(ScannedGenericBeanDefinition definition,NoSQLSessionFactory sessionFactory) throws Exception {
		AnnotationMetadata metadata = definition.getMetadata();
		Map<String, Object> databaseAnnotation = metadata.getAnnotationAttributes(Database.class.getName());
		if(databaseAnnotation != null){
			String databaseName = ObjectHandler.toString(databaseAnnotation.get("value"));
			// Null, empty and whitespace-only names are rejected before any client call is made.
			if(!StringUtils.isNotBlank(databaseName)){
				throw new IllegalStateException("@Database `s value can not be blank");
			}
			// The class is loaded with this scanner's class loader so that the proxy is built on
			// the actual mapper type.
			Class<?> clazz = ClassUtils.forName(definition.getBeanClassName(), this.getClass().getClassLoader());
			@SuppressWarnings("deprecation")
			com.mongodb.MongoClient syncClient = sessionFactory.getSyncSession();
			MongoIterable<String> nameList = syncClient.getDatabase(databaseName).listCollectionNames();
			final ConcurrentMap<String,Boolean>  nameMap  = new ConcurrentHashMap<>();
			nameList.forEach(new Block<String>() {
				@Override
				public void apply(String t) {
					nameMap.put(t, false);
				}
			});
			allCollections.put(databaseName, nameMap);
			// Both sessions are taken as Mongo sync and async clients; any other factory fails here
			// with ClassCastException.
			Object proxy = MongoDBDaoProxy.build(allCollections,clazz, databaseName, sessionFactory.getTaskExecutor(), syncClient, sessionFactory.getAsyncSession());
			definition.setBeanClass(clazz);
			definition.setSource(proxy);
			// The registry must be a DefaultSingletonBeanRegistry. The bean name is the class's
			// short name in property form, so UserMapper becomes userMapper.
			DefaultSingletonBeanRegistry singletonBeanRegistry = (DefaultSingletonBeanRegistry)this.getRegistry();
			singletonBeanRegistry.registerSingleton(ClassUtils.getShortNameAsProperty(clazz), proxy);
		}else{
			// No bean is registered here, so injecting such a mapper relies on other registration.
			if(log.isWarnEnabled()){
				log.warn("can not proxy {} without @Database",definition.getBeanClassName());
			}
		}
	}
}
