/*
 * Marker type for the queries that Session.selectList accepts.
 */
package com.zalneno.web.common.search;

public interface Query {
	
}
