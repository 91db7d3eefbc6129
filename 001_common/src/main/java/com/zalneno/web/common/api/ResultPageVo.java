/*
 * Holds one page of a paged query: the page asked for, the total row count, the page size and that
 * page's rows. Only the static page factory sets these values, since the class has no setters.
 */
package com.zalneno.web.common.api;

import java.io.Serializable;
import java.util.List;

/**
 * 分页查询结果：请求页、总条数、每页条数及本页数据
 */
public class ResultPageVo<T> implements Serializable {

	private static final long serialVersionUID = 4581023395722167316L;

	private Integer currentPage;
	private Long totalCount;
	private Integer pageSize;
	private List<T> result;

	/**
	 * Stores the four arguments as given and checks none of them against the others, so a null or
	 * out-of-range value goes straight to the getters.
	 */
	public static <T> ResultPageVo<T> page(Integer currentPage, Long totalCount, Integer pageSize, List<T> result) {
		ResultPageVo<T> page = new ResultPageVo<T>();
		page.currentPage = currentPage;
		page.totalCount = totalCount;
		page.pageSize = pageSize;
		page.result = result;
		return page;
	}

	public Integer getCurrentPage() {
		return currentPage;
	}

	public Long getTotalCount() {
		return totalCount;
	}

	public Integer getPageSize() {
		return pageSize;
	}

	public List<T> getResult() {
		return result;
	}
}
