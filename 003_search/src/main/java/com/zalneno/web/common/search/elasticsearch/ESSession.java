/*
 * Wraps one Elasticsearch client, which is built and initialized from an ESConfiguration when the
 * session is constructed, and turns value objects into index operations. Each write or
 * single-object read first looks up the object's MappingType in the configuration. That type
 * supplies the index, the type, the id and, for snapshot types, the object graph used to build the
 * document body. Writes run either asynchronously, with a listener that only logs, or
 * synchronously, with a one-second wait; the single-argument write overloads use the asynchronous
 * path. Reads deserialize the stored source with Jackson and copy the document _id back under the
 * type's id property, because _id is not part of the source.
 */
package com.zalneno.web.common.search.elasticsearch;

import com.zalneno.web.common.api.ResultPageVo;
import com.zalneno.web.common.search.Query;
import com.zalneno.web.common.search.Session;
import com.zalneno.web.common.search.elasticsearch.configuration.MappingType;
import com.zalneno.web.common.util.json.JsonHandler;
import com.zalneno.web.common.util.lang.ObjectHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.delete.DeleteResponse;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.action.update.UpdateResponse;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;

/**
 * 
 * <p>
 * {@link Elasticsearch}的引导类，维护客户端实例，创建查询条件，进行操作执行
 * </p>
 *
 */
public class ESSession extends Session {

	private static final Logger LOG = LogManager.getLogger(ESSession.class);

	/**
	 * {@link Elasticsearch}配置
	 */
	private final ESConfiguration config;

	/**
	 * {@link Elasticsearch}客户端对象
	 */
	private final ESClient client;

	/**
	 * 构造函数
	 * 
	 * @param config {@link Elasticsearch}配置
	 */
	public ESSession(final ESConfiguration config) {
		// config must be assigned before initClient runs, because initClient reads this field to
		// configure the client.
		this.config = config;
		// 初始化Elasticsearch客户端对象
		this.client = initClient();
	}

	/**
	 * 初始化{@link Elasticsearch}客户端对象
	 * 
	 * @return {@link Elasticsearch}客户端对象
	 */
	private ESClient initClient() {
		if (LOG.isInfoEnabled()) {
			LOG.info("start init ESClient");
		}

		final ESClient client = new ESClient();
		// On failure the half-initialized client is closed, any error from close is dropped, and
		// the cause's message is rethrown as IllegalArgumentException, so the constructor never
		// completes without an initialized client.
		try {
			client.init(config);
		} catch (Exception e) {
			try {
				client.close();
			} catch (IOException e1) {
				// ignore
			}
			throw new IllegalArgumentException("init Elasticsearch client error: " + e.getMessage());
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("finish init ESClient");
		}
		return client;
	}

	/* 
	 * 关闭{@link ESClient}对象
	 */
	@Override
	public void close() throws IOException {
		if (client != null) {
			// Closing a session whose client is already closed throws IOException instead of being
			// ignored, so close must be called only once.
			if (client.isClosed()) {
				throw new IOException("ESClient is closed");
			}
			client.close();
		}
	}

	/**
	 * 获取{@link Elasticsearch}客户端对象
	 * 
	 * @return {@link Elasticsearch}客户端对象
	 */
	@Override
	public ESClient getClient() {
		return client;
	}

	/* 
	 * 获取{@link Elasticsearch}配置
	 */
	@Override
	public ESConfiguration getConfiguration() {
		return config;
	}

	/**
	 * 记录warn日志
	 * 
	 * @param msg 日志消息
	 * @param objs 可变参数列表
	 */
	private void warnLog(final String msg, final Object... objs) {
		if (LOG.isWarnEnabled()) {
			LOG.warn(msg, objs);
		}
	}

	/**
	 * 记录Info日志
	 * 
	 * @param msg 日志消息
	 * @param objs 可变参数列表
	 */
	private void infoLog(final String msg, final Object... objs) {
		if (LOG.isInfoEnabled()) {
			LOG.info(msg, objs);
		}
	}

	/* 
	 * 向{@link Elasticsearch}中插入数据
	 */
	@Override
	public <T> void insert(final T vo, final boolean sync) {
		// 获取对象vo的映射类型
		MappingType type = config.mappingType(vo.getClass());
		// 创建索引请求
		final IndexRequest request = new IndexRequest();
		// source starts as the object itself. For a snapshot type it is replaced by a map of only
		// the fields named in the type's object graph.
		Object source = vo;
		// 如果是对象树形快照
		if (type.isSnapshot()) {
			// 按对象树形快照类型类型构建source
			Map<String, Object> graphSource = ObjectHandler.ObjectGraph.get(vo, type.objectGraph());
			// An empty snapshot map means there is nothing to index, so the method returns without
			// sending a request and without logging.
			if (graphSource.isEmpty()) {
				return;
			} else {
				source = graphSource;
			}
		}

		// With idAutoGet no id is set on the request, so Elasticsearch generates one; otherwise
		// the id is read from the object through the mapping type.
		if (type.isIdAutoGet()) {
			// 自动获取id值
			request.index(type.index()).type(type.type()).source(JsonHandler.Jackson.toJson(source));
		} else {
			// 根据id值获取
			request.index(type.index()).type(type.type()).id(type.id(vo))
					.source(JsonHandler.Jackson.toJson(source));
		}

		// 判断是否异步操作
		if (!sync) {
			// 异步操作
			client.getRealClient().index(request, new ActionListener<IndexResponse>() {
				// The asynchronous call returns at once. Its listener only logs, so a generated id
				// is never written back into vo and failures never reach the caller.
				@Override
				public void onResponse(IndexResponse response) {
					// 响应成功
					if (response.isCreated()) {
						// 创建成功
						infoLog("success create index for {}", request);
					} else {
						// 创建失败
						warnLog("fail create index for {}", request);
					}
				}

				@Override
				public void onFailure(Throwable e) {
					// 响应失败
					LOG.error(e);
				}
			});

		} else {
			// 同步操作
			try {
				// Waits at most one second. A timeout or any other failure is logged and
				// rethrown to the caller.
				IndexResponse response = client.getRealClient().index(request).actionGet(1, TimeUnit.SECONDS);
				if (response.isCreated()) {
					infoLog("success create index for {}", request);
					// Only the synchronous path copies a generated id back into vo under the
					// type's id property, so callers can read the new id from the object after
					// insert(vo, true) returns.
					if (type.isIdAutoGet()) {
						type.id(vo, type.idName(), response.getId());
					}
				} else {
					warnLog("fail create index for {}", request);
				}
			} catch (Exception e) {
				LOG.error(e);
				throw e;
			}
		}

	}

	/* 
	 * 从{@link Elasticsearch}中删除数据
	 */
	@Override
	public <T> void delete(final T vo, final boolean sync) {
		// 获取对象vo的映射类型
		final MappingType type = config.mappingType(vo.getClass());
		// A delete is addressed only by index, type and the id read from vo; no body is sent, so
		// snapshot types need no special handling here.
		final DeleteRequest request = new DeleteRequest();
		// 通过索引，类型和ID删除
		request.index(type.index()).type(type.type()).id(type.id(vo));

		if (!sync) {
			// 异步操作
			client.getRealClient().delete(request, new ActionListener<DeleteResponse>() {

				@Override
				public void onResponse(DeleteResponse response) {
					// 响应成功
					if (response.isFound()) {
						infoLog("success delete index for {}", request);
					} else {
						warnLog("fail delete index for {}", request);
					}
				}

				@Override
				public void onFailure(Throwable e) {
					// 响应失败
					LOG.error(e);
				}
			});

		} else {
			// 同步操作
			try {
				DeleteResponse response = client.getRealClient().delete(request).actionGet(1, TimeUnit.SECONDS);
				// isFound is false when no document had that id; this is logged as a warning, not
				// thrown.
				if (response.isFound()) {
					infoLog("success delete index for {}", request);
				} else {
					warnLog("fail delete index for {}", request);
				}
			} catch (Exception e) {
				LOG.error(e);
				throw e;
			}
		}

	}

	/*
	 * 在{@link Elasticsearch}中更新数据
	 */
	@Override
	public <T> void update(final T vo, final boolean sync) {
		// 获取对象vo的映射类型
		final MappingType type = config.mappingType(vo.getClass());
		final UpdateRequest request = new UpdateRequest();
		// As in insert, snapshot types send only the object-graph fields, and an empty graph skips
		// the update entirely.
		Object source = vo;
		// 如果是对象树形快照
		if (type.isSnapshot()) {
			// 按对象树形快照类型类型构建source
			Map<String, Object> graphSource = ObjectHandler.ObjectGraph.get(vo, type.objectGraph());
			if (graphSource.isEmpty()) {
				return;
			} else {
				source = graphSource;
			}
		}
		// The JSON is sent as a partial doc, so stored fields that are absent from it keep their
		// values.
		request.index(type.index()).type(type.type()).id(type.id(vo))
				.doc(JsonHandler.Jackson.toJson(source));

		if (!sync) {
			// 异步操作
			client.getRealClient().update(request, new ActionListener<UpdateResponse>() {
				@Override
				public void onResponse(UpdateResponse response) {
					// 响应成功
					if (response.isCreated()) {
						infoLog("success update index for {}", request);
					} else {
						warnLog("fail update index for {}", request);
					}
				}

				@Override
				public void onFailure(Throwable e) {
					// 响应失败
					LOG.error(e);
				}
			});

		} else {
			// 同步操作
			try {
				// The same one-second limit as insert and delete applies; a timeout surfaces as an
				// exception, which is logged and rethrown.
				UpdateResponse response = client.getRealClient().update(request).actionGet(1, TimeUnit.SECONDS);
				if (response.isCreated()) {
					infoLog("success update index for {}", request);
				} else {
					warnLog("fail update index for {}", request);
				}
			} catch (Exception e) {
				LOG.error(e);
				throw e;
			}
		}

	}

	/**
	 * 获取{@link Elasticsearch}中单个数据
	 * 
	 * @param id 将要获取信息的对象id
	 * @param type 对象的索引与映射类型 
	 * @return 请求结果{@link GetResponse}
	 */
	private <T> GetResponse doSelectOne(String id, MappingType type) {
		// The index goes to the constructor and the type and id are set afterwards. The response
		// is returned whether or not the document exists, so callers must check isExists.
		final GetRequest request = new GetRequest(type.index());
		// 通过索引，类型和ID获取
		request.type(type.type()).id(id);
		// Unlike the write paths, this waits with no timeout; failures propagate to the caller.
		return client.getRealClient().get(request).actionGet();
	}

	/* 
	 * 获取{@link Elasticsearch}中单个数据
	 */
	@Override
	public <T> T selectOne(final T vo) {
		// 获取对象vo的映射类型
		final MappingType type = config.mappingType(vo.getClass());
		// The lookup id comes from vo, and the result is a new instance of vo's runtime class; vo
		// itself is not filled in.
		GetResponse response = doSelectOne(type.id(vo), type);
		// A missing document yields null, not an exception.
		if (response.isExists()) {
			// response有数据
			String source = response.getSourceAsString();
			T result = JsonHandler.Jackson.fromJson(source, vo.getClass());
			// 将_Id设置到vo中
			type.id(result, type.idName(), response.getId());
			return result;
		} else {
			return null;
		}
	}

	/**
	 * 获取{@link Elasticsearch}中单个数据（已map形式返回）
	 * 
	 * @param vo 将要获取信息的对象vo
	 * @return 对象的Map类型{@link Map}信息
	 */
	public <T> Map<String, Object> selectOneAsMap(final T vo) {
		// 获取对象vo的映射类型
		final MappingType type = config.mappingType(vo.getClass());
		GetResponse response = doSelectOne(type.id(vo), type);
		if (response.isExists()) {
			// response有数据
			Map<String, Object> result = response.getSource();
			// The _id is added to the source map under the id property name and replaces any
			// stored field with that name.
			result.put(type.idName(), response.getId());
			return result;
		} else {
			return null;
		}
	}

	/* 
	 * 获取{@link Elasticsearch}中满足{@link Query}中条件的多个数据
	 */
	@Override
	public <T> ResultPageVo<T> selectList(Query query) {
		Integer currentPage = null;
		Long totalCount = null;
		List<T> result = null;
		Integer pageSize = null;

		// Because of this cast, only ESQuery instances are accepted; any other Query
		// implementation fails here with ClassCastException.
		ESQuery esQuery = (ESQuery) query;
		// 将Query中条件设置到查询请求中
		final Class<?> voClass = esQuery.getTable();
		// 获取对象映射
		final MappingType type = config.mappingType(voClass);
		// 设置请求
		final SearchRequest request = new SearchRequest(type.index())
				.searchType(SearchType.DFS_QUERY_THEN_FETCH).types(type.type()).source(esQuery.getSearchSource());
		// The request above uses DFS_QUERY_THEN_FETCH, which first gathers term statistics from
		// all shards so that scores reflect index-wide frequencies. The page number and size are
		// only copied into the result; the actual paging comes from the search source inside
		// esQuery.
		currentPage = esQuery.getRequestPage();
		pageSize = esQuery.getPageSize();

		// If the search fails, the error is logged and rethrown to the caller.
		try {
			// 获取返回结果
			SearchResponse response = client.getRealClient().search(request).actionGet();
			SearchHits hits = response.getHits();
			// totalCount counts all matches, while hits holds only the returned page. For example,
			// 45 matches with 10 hits returned give totalCount 45 and a list of 10 objects.
			totalCount = hits.getTotalHits();
			result = new ArrayList<T>(hits.hits().length);
			String hitSource = null;
			// 返回结果转化
			T vo = null;
			for (SearchHit hit : hits) {
				hitSource = hit.getSourceAsString();
				// Each hit is deserialized into the query's table class and its _id is copied into
				// the id property, as in selectOne.
				vo = JsonHandler.Jackson.fromJson(hitSource, voClass);
				type.id(vo, type.idName(), hit.getId());
				result.add(vo);
			}

		} catch (Exception e) {
			LOG.error(e);
			throw e;
		}

		return ResultPageVo.page(currentPage, totalCount, pageSize, result);
	}

	/**
	 * 获取{@link Elasticsearch}中满足{@link ESQuery}中条件的多个数据（以{@link Map}返回）
	 *
	 * @param esQuery {@link ESQuery}
	 * @return 分页查询结果
	 */
	public ResultPageVo<Map<String, Object>> selectListAsMap(final ESQuery esQuery) {
		Integer currentPage = null;
		Long totalCount = null;
		List<Map<String, Object>> result = null;
		Integer pageSize = null;

		// 将Query中条件设置到查询请求中
		final Class<?> voClass = esQuery.getTable();
		// 获取对象映射
		final MappingType type = config.mappingType(voClass);
		// 设置请求
		final SearchRequest request = new SearchRequest(type.index())
				.searchType(SearchType.DFS_QUERY_THEN_FETCH).types(type.type()).source(esQuery.getSearchSource());
		currentPage = esQuery.getRequestPage();
		pageSize = esQuery.getPageSize();

		// Builds the same request and paging as selectList, but returns each hit's source map
		// directly with its _id added under the id property name.
		try {
			// 获取返回结果
			SearchResponse response = client.getRealClient().search(request).actionGet();
			SearchHits hits = response.getHits();
			totalCount = hits.getTotalHits();
			result = new ArrayList<Map<String, Object>>(hits.hits().length);
			// 返回结果转化
			Map<String, Object> source = null;
			for (SearchHit hit : hits) {
				source = hit.getSource();
				source.put(type.idName(), hit.getId());
				result.add(source);
			}

		} catch (Exception e) {
			LOG.error(e);
			throw e;
		}

		return ResultPageVo.page(currentPage, totalCount, pageSize, result);
	}

	/**
	 * 获取{@link Elasticsearch}中的多个数据（以{@link SearchRequest}与返回{@link SearchResponse}交互）
	 *
	 * @param searchRequest {@link SearchRequest}
	 * @return 搜索请求响应{@link SearchResponse}
	 */
	public SearchResponse selectList(SearchRequest searchRequest) {
		// Sends the caller-built request straight to the client with no mapping lookup, no id
		// handling and no timeout; failures are not logged here.
		return client.getRealClient().search(searchRequest).actionGet();
	}

	/**
	 * 获取{@link Elasticsearch}中的多个数据（以{@link SearchScrollRequest}与返回{@link SearchResponse}交互，支持分页）
	 *
	 * @param searchScrollRequest {@link SearchScrollRequest}
	 * @return 搜索请求响应{@link SearchResponse}
	 */
	public SearchResponse selectList(SearchScrollRequest searchScrollRequest) {
		// The caller supplies the scroll id and keep-alive, and each call returns the next batch
		// of that scroll.
		return client.getRealClient().searchScroll(searchScrollRequest).actionGet();
	}

	@Override
	public <T> void insert(T vo) {
		this.insert(vo, false);
	}

	@Override
	public <T> void delete(T vo) {
		// Delete and update also default to the asynchronous path, where the outcome is only
		// logged.
		this.delete(vo, false);
	}

	@Override
	public <T> void update(T vo) {
		this.update(vo, false);
	}
}
