/*
 * Registry post-processor that builds a MapperScanner of a configurable class (by default
 * MongoDBMapperScanner) and uses it to register @Database-annotated types from the configured
 * packages. afterPropertiesSet requires a non-blank basePackage and a non-null scanner class.
 * postProcessBeanDefinitionRegistry creates the scanner through reflection, sets the Database
 * annotation, the session factory and the application context on it, adds its filters and then
 * scans. postProcessBeanFactory does nothing.
 */
package com.zalneno.web.common.db.nosql;

import com.zalneno.web.common.db.nosql.annotation.Database;
import com.zalneno.web.common.db.nosql.mongo.MongoDBMapperScanner;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.reflect.ConstructorUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;

public class MapperScannerConfigurer implements
		BeanDefinitionRegistryPostProcessor, InitializingBean,
		ApplicationContextAware {

	private static final Logger LOG = LogManager
			.getLogger(MapperScannerConfigurer.class);

	/**
	 * May hold several packages separated by commas, semicolons, spaces, tabs or newlines.
	 */
	private String basePackage;
	/**
	 * Any class set here needs a public constructor that takes a single BeanDefinitionRegistry,
	 * because the scanner is created through that constructor.
	 */
	private Class<? extends MapperScanner> scanner = MongoDBMapperScanner.class;
	private NoSQLSessionFactory noSqlSessionFactory;
	private ApplicationContext applicationContext;

	public void setBasePackage(String basePackage) {
		this.basePackage = basePackage;
	}

	public void setScanner(Class<? extends MapperScanner> scanner) {
		this.scanner = scanner;
	}

	public void setNoSqlSessionFactory(NoSQLSessionFactory noSqlSessionFactory) {
		this.noSqlSessionFactory = noSqlSessionFactory;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
	}

	/**
	 * 注入Spring的上下文信息
	 */
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (StringUtils.isBlank(basePackage)) {
			throw new IllegalArgumentException("basePackage cannot be null");
		}

		Assert.notNull(scanner, "scanner cannot be null");

		if (LOG.isInfoEnabled()) {
			LOG.info("basePackage is {}", ClassUtils.getPackageName(basePackage));
			LOG.info("scanner is {}", ClassUtils.getPackageName(scanner));
		}
	}

	@Override
	public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
		if (LOG.isInfoEnabled()) {
			LOG.info("prepare for mapper scan...");
		}

		MapperScanner scanner = null;
		try {
			// The constructor is looked up by its BeanDefinitionRegistry parameter type; every
			// reflection failure is rethrown as an anonymous subclass, because BeansException is
			// abstract.
			scanner = (MapperScanner) ConstructorUtils.invokeConstructor(this.scanner,
					new Object[]{registry}, new Class[]{BeanDefinitionRegistry.class});
		} catch (NoSuchMethodException | IllegalAccessException
				| InvocationTargetException | InstantiationException e) {
			throw new BeansException("mapper scanner create fail", e) {
				private static final long serialVersionUID = 1665285557964609200L;
			};
		}

		// The annotation and the factory are set before registerFilters and doScan: the filter
		// reads the annotation when it is built, and the scan hands the factory to each
		// definition.
		scanner.setMarketAnnotation(Database.class);
		scanner.setNoSqlSessionFactory(noSqlSessionFactory);
		// The application context serves as the resource loader, so classpath resources are
		// resolved through the context.
		scanner.setResourceLoader(applicationContext);
		scanner.registerFilters();
		// For example "com.a.dao, com.b.dao" splits into "com.a.dao" and "com.b.dao"; tokens are
		// trimmed and empty ones are dropped.
		scanner.doScan(org.springframework.util.StringUtils.tokenizeToStringArray(basePackage, ",; \t\n"));
	}
}
