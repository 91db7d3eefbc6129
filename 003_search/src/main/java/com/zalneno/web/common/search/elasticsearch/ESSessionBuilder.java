/*
 * Builds an ESSession from a generic Configuration, accepting only an ESConfiguration and
 * rejecting anything else with IllegalArgumentException; each call creates a new session and
 * therefore a new client.
 */
package com.zalneno.web.common.search.elasticsearch;

import com.zalneno.web.common.search.Configuration;
import com.zalneno.web.common.search.SessionBuilder;

/**
 * 
 * <p>
 * {@link ESSession}的构造器
 * </p>
 *
 */
public class ESSessionBuilder extends SessionBuilder {

	/*
	 * 根据配置建造{@link ESSession}实例
	 * 
	 */
	@Override
	public ESSession build(Configuration config) {
		if (config instanceof ESConfiguration) {
			return new ESSession((ESConfiguration) config);
		} else {
			throw new IllegalArgumentException(
					"ESSessionBuilder only accept ESConfiguration as config type");
		}
	}

}
