/*
 * Elasticsearch query: supplies the search source, the target class, the page size and the
 * requested page.
 */
package com.zalneno.web.common.search.elasticsearch;

import com.zalneno.web.common.search.Query;

import org.elasticsearch.search.builder.SearchSourceBuilder;

public interface ESQuery extends Query {

    SearchSourceBuilder getSearchSource();

    Class<?> getTable();

    Integer getPageSize();

    public Integer getRequestPage();

}
