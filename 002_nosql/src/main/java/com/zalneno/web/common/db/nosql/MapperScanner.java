/*
 * Scans the given packages for classes carrying a configured marker annotation and registers each
 * one as a Spring bean definition, then passes each new definition and a shared session factory to
 * a subclass hook. Callers must set the annotation and the session factory, then call
 * registerFilters, before doScan runs. Any exception from the hook is wrapped in a
 * BeanCreationException, which stops the scan at that definition.
 */
package com.zalneno.web.common.db.nosql;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;
import org.springframework.context.annotation.ScannedGenericBeanDefinition;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.core.type.filter.TypeFilter;

public abstract class MapperScanner extends ClassPathBeanDefinitionScanner {
	protected final Logger log = LogManager.getLogger(this.getClass());

	private Class<? extends Annotation> marketAnnotation;

	private NoSQLSessionFactory noSqlSessionFactory;

	public MapperScanner(BeanDefinitionRegistry registry) {
		// Passing false turns off Spring's default component filters, so only the filters added in
		// registerFilters decide what is picked up.
		super(registry, false);
	}

	public void setMarketAnnotation(Class<? extends Annotation> marketAnnotation) {
		this.marketAnnotation = marketAnnotation;
	}

	public void setNoSqlSessionFactory(NoSQLSessionFactory noSqlSessionFactory) {
		this.noSqlSessionFactory = noSqlSessionFactory;
	}

	public void registerFilters() {
		// The annotation filter is built from whatever marketAnnotation holds at this moment, so
		// setMarketAnnotation has to be called first.
		this.addIncludeFilter(new AnnotationTypeFilter(marketAnnotation));
		this.addExcludeFilter(new TypeFilter() {
			@Override
			public boolean match(MetadataReader metadataReader,
					MetadataReaderFactory metadataReaderFactory)
					throws IOException {
				String className = metadataReader.getClassMetadata()
						.getClassName();
				// Drops package-info classes so they never become bean definitions, even when they
				// match the include filter.
				return className.endsWith("package-info");
			}
		});
	}

	@Override
	protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
		// Accepting every definition lets interfaces and abstract types through; Spring's default
		// check would reject them.
		return true;
	}

	@Override
	protected Set<BeanDefinitionHolder> doScan(String... basePackages) {
		if (log.isInfoEnabled()) {
			log.info("start mapper scanning");
		}

		// The parent scan has already put the definitions into the registry, so the hook below
		// adjusts definitions that are registered.
		Set<BeanDefinitionHolder> beanDefinitions = super.doScan(basePackages);
		for (BeanDefinitionHolder holder : beanDefinitions) {
			try {
				// The cast relies on the classpath scan producing ScannedGenericBeanDefinition
				// instances.
				processBeanDefinitions((ScannedGenericBeanDefinition) holder.getBeanDefinition(), noSqlSessionFactory);
			} catch (Exception e) {
				throw new BeanCreationException("Mapper Scanner do scan exception", e);
			}
		}

		return beanDefinitions;
	}

	protected abstract void processBeanDefinitions(ScannedGenericBeanDefinition beanDefinition
				, NoSQLSessionFactory noSqlSessionFactory) throws Exception;
}
