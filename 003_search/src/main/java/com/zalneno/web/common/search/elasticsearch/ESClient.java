/*
 * Connects an Elasticsearch TransportClient and brings the server's indices in line with the
 * parsed ESConfiguration. init runs buildNodes first, which creates the client from the cluster
 * name and node list. It then runs buildIndices, which uses that client for several jobs: it
 * creates missing indices and rebuilds debug indices. For other existing indices it pushes the
 * settings and mappings the server lacks, and the two kickout helpers strip from the local maps
 * what the server already holds. init then calls release on the configuration, and close shuts the
 * client and sets the flag read by isClosed.
 */
package com.zalneno.web.common.search.elasticsearch;

import com.zalneno.web.common.search.Client;
import com.zalneno.web.common.search.Configuration;
import com.zalneno.web.common.search.elasticsearch.configuration.Index;
import com.zalneno.web.common.search.elasticsearch.configuration.Indices;
import com.zalneno.web.common.search.elasticsearch.configuration.Node;
import com.zalneno.web.common.search.elasticsearch.configuration.Nodes;
import com.zalneno.web.common.util.json.JsonHandler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.admin.indices.create.CreateIndexRequest;
import org.elasticsearch.action.admin.indices.create.CreateIndexResponse;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexResponse;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsRequest;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsRequest;
import org.elasticsearch.action.admin.indices.mapping.get.GetMappingsResponse;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingResponse;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsRequest;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.cluster.metadata.MappingMetaData;
import org.elasticsearch.common.collect.ImmutableOpenMap;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class ESClient implements Client {

	private static final Logger LOG = LogManager.getLogger(ESClient.class);

	/**
	 * Created by buildNodes during init; null until then, so close and getRealClient can meet
	 * null.
	 */
	private TransportClient client;

	/**
	 * Set only by close; stays false before and after init until close runs.
	 */
	private boolean closedStatus;

	@Override
	public void close() throws IOException {
		// close may run before init, when no transport client exists yet; the closed flag is set
		// either way.
		if (client != null) {
			client.close();
		}
		closedStatus = true;
	}

	@Override
	public void init(final Configuration config) throws Exception {
		// Only ESConfiguration carries node and index sections; any other Configuration is
		// rejected before a client is made.
		if (config instanceof ESConfiguration) {
			final ESConfiguration esConfig = (ESConfiguration) config;

			// Order matters: buildIndices sends its admin requests through the client that
			// buildNodes creates.
			buildNodes(esConfig.getNodes());
			buildIndices(esConfig.getIndices());

			// The node and index data are discarded once applied, so a second init with the same
			// object finds them released.
			esConfig.release();
		} else {
			throw new IllegalArgumentException("ESSessionBuilder only accept ESConfiguration as config type");
		}
	}

	/**
	 * Drops static settings (shard count, shard startup check, codec) from the local settings when
	 * the server already has them, because an existing index rejects such settings in an update.
	 * The local map may hold them nested under "index" or as flat dotted keys; if it has an
	 * "index" key, only the nested form is checked. The top-level "analysis" entry is dropped
	 * when the server has any index.analysis.* setting.
	 */
	@SuppressWarnings("unchecked")
	private void kickoutStaticIndexSettings(final Map<String, String> server, final Map<String, Object> local) {
		final boolean _index_number_of_shards = server.containsKey("index.number_of_shards");
		final boolean _index_shard_check_on_startup = server.containsKey("index.shard.check_on_startup");
		final boolean _index_codec = server.containsKey("index.codec");
		// One index.analysis.* key on the server is enough to drop the whole local analysis block;
		// later matches remove nothing more.
		for (final String key : server.keySet()) {
			if (key.startsWith("index.analysis.")) {
				local.remove("analysis");
			}
		}
		if (local.containsKey("index")) {
			// A nested index value that is not a Map is left untouched.
			if (ClassUtils.isAssignable(local.get("index").getClass(), Map.class)) {
				final Map<String, Object> indexValues = (Map<String, Object>) local.get("index");
				if (_index_number_of_shards) {
					indexValues.remove("number_of_shards");
				}
				if (_index_shard_check_on_startup) {
					// Removes the entire nested shard map, so any other shard settings in it go as
					// well.
					indexValues.remove("shard");
				}
				if (_index_codec) {
					indexValues.remove("codec");
				}
			}
		} else {
			// Flat keys are matched exactly, and removal goes through the iterator so the map can
			// shrink during the walk without ConcurrentModificationException.
			final Iterator<String> its = local.keySet().iterator();
			String key = null;
			while (its.hasNext()) {
				key = its.next();
				if (key.equals("index.number_of_shards")) {
					if (_index_number_of_shards) {
						its.remove();
					}
				} else if (key.equals("index.shard.check_on_startup")) {
					if (_index_shard_check_on_startup) {
						its.remove();
					}
				} else if (key.equals("index.codec")) {
					if (_index_codec) {
						its.remove();
					}
				}
			}
		}
	}

	/**
	 * Walks the local mapping alongside the server mapping and removes from local each field the
	 * server already maps. isInProperties is true only for the direct children of a properties
	 * key. There, an existing field is removed after its definition is walked, and a field missing
	 * on the server makes the result true. Example: server {properties:{title:{type:string}}} with
	 * local {properties:{title:{type:string},body:{type:string}}} leaves local
	 * {properties:{body:{type:string}}} and returns true.
	 */
	@SuppressWarnings("unchecked")
	private boolean kickoutServerMapedProperties(final Map<String, Object> server, final Map<String, Object> local, boolean isInProperties) {
		boolean hasNewProperty = false;
		final Iterator<Map.Entry<String, Object>> localKeyValueIt = local.entrySet().iterator();
		Map.Entry<String, Object> localKeyValue = null;
		while (localKeyValueIt.hasNext()) {
			localKeyValue = localKeyValueIt.next();
			if (server.containsKey(localKeyValue.getKey())) {
				boolean willRemove = false;
				if (isInProperties) {
					willRemove = true;
				}
				// Children of this entry count as fields only when its key is literally
				// properties, so nested object mappings are stripped the same way.
				final boolean _isInProperites = "properties".equals(localKeyValue.getKey());
				// Descends only when both sides are maps; a map on one side and a scalar on the
				// other is compared no further.
				if (ClassUtils.isAssignable(localKeyValue.getValue().getClass(), Map.class) && ClassUtils.isAssignable(server.get(localKeyValue.getKey()).getClass(), Map.class)) {
					final boolean _hasNewProperty = kickoutServerMapedProperties((Map<String, Object>) server.get(localKeyValue.getKey()), (Map<String, Object>) localKeyValue.getValue(), _isInProperites);
					// A true result from a nested walk returns at once, so entries of this map not
					// yet visited stay in local.
					if (_hasNewProperty) {
						return true;
					}
				}
				if (willRemove) {
					localKeyValueIt.remove();
				}
			} else {
				if (isInProperties) {
					hasNewProperty = true;
				}
			}
		}

		return hasNewProperty;
	}

	private void buildNodes(final Nodes esNodes) {
		final Settings.Builder settingsBuilder = Settings.settingsBuilder();

		// The key is the cluster name and the value the configured node list, which may be null.
		final Map.Entry<String, List<Node>> cluster = esNodes.nodes();
		final String clusterName = cluster.getKey();
		final List<Node> nodes = cluster.getValue();

		if (StringUtils.isNotBlank(clusterName)) {

			settingsBuilder.put("cluster.name", clusterName);

			// Sniffing is turned on only when a cluster name is given and no node list is
			// configured.
			if (nodes == null) {
				settingsBuilder.put("client.transport.sniff", "true");
			}

		} else {
			// When using the TransportClient, the settings may contain a
			// cluster.name to check which cluster to join. We can disable this
			// check using client.transport.ignore_cluster_name
			settingsBuilder.put("client.transport.ignore_cluster_name", "true");
		}

		settingsBuilder
				.put("client.transport.ping_timeout", "15s")
				.put("client.transport.nodes_sampler_interval", "15s")

				// refresh index interval
				.put("index.refresh_interval", "5s")
		;

		// The client is built before any address is added; with a null node list it gets no
		// transport address here.
		this.client = TransportClient.builder().settings(settingsBuilder).build();

		if (nodes != null) {
			for (final Node node : nodes) {

				String inHost = "127.0.0.1";
				if (node.getHost() != null) {
					inHost = node.getHost();
				}

				int inPort = 9300;
				if (node.getPort() != null) {
					inPort = Integer.valueOf(node.getPort());
				}

				this.client.addTransportAddress(new InetSocketTransportAddress(new InetSocketAddress(inHost, inPort)));
			}
		}
	}

	private void buildIndices(final Indices indices) {
		// Every request below except updateSettings blocks on actionGet, so each index is fully
		// handled before the next begins.
		final IndicesAdminClient indicesAdminClient = client.admin().indices();

		// Each index is handled on its own: exceptions are logged, and the loop moves on to the
		// remaining indices.
		for (final Map.Entry<String, Index> entry : indices.entrySet()) {
			final String indexName = entry.getKey();
			final Index index = entry.getValue();

			final IndicesExistsRequest indicesExistsRequest = new IndicesExistsRequest(indexName);

			try {
				final IndicesExistsResponse indicesExistsResponse =
						indicesAdminClient
								.exists(indicesExistsRequest)
								.actionGet();

				if (!indicesExistsResponse.isExists()) {
					try {
						// The Index object, serialized by Jackson, is the body of the create
						// request.
						final CreateIndexResponse createIndexResponse = indicesAdminClient.create((new CreateIndexRequest(indexName)
								.source(JsonHandler.Jackson.toJson(index)))
						).actionGet();

						if (createIndexResponse.isAcknowledged()) {
							if (LOG.isInfoEnabled()) {
								LOG.info("create new index({}) success", indexName);
							}
						} else {
							LOG.error("can not create new index({})", indexName);
						}
					} catch (Exception e) {
						LOG.error("can not create new index(" + indexName + "), error is ", e);
					}
				} else {
					// A debug index is dropped and rebuilt from the configuration on every init,
					// which discards its documents. Recreation is attempted only after the delete
					// is acknowledged.
					if (index.isDebug()) {
						try {
							final DeleteIndexResponse deleteIndexResponse = indicesAdminClient.delete(new DeleteIndexRequest(indexName))
									.actionGet();

							if (deleteIndexResponse.isAcknowledged()) {
								if (LOG.isInfoEnabled()) {
									LOG.info("delete debug index({}) success", indexName);
								}

								try {
									final CreateIndexResponse createIndexResponse = indicesAdminClient.create((new CreateIndexRequest(indexName)
											.source(JsonHandler.Jackson.toJson(index)))
									).actionGet();

									if (createIndexResponse.isAcknowledged()) {
										if (LOG.isInfoEnabled()) {
											LOG.info("create new debug index({}) success", indexName);
										}
									} else {
										LOG.error("can not create new debug index({})", indexName);
									}
								} catch (Exception e) {
									LOG.error("can not create new debug index(" + indexName + "), error is ", e);
								}

							}
						} catch (Exception e) {
							LOG.error("can not delete debug index(" + indexName + "), error is ", e);
						}
					} else {
						try {
							// get index setting
							final GetSettingsResponse getSettingsResponse = indicesAdminClient.getSettings(new GetSettingsRequest().indices(indexName))
									.actionGet();

							final Settings indexSettings = getSettingsResponse.getIndexToSettings().get(indexName);
							if (indexSettings != null) {
								// The server returns flattened dotted keys, while the local map
								// may be nested or flat; kickoutStaticIndexSettings handles both
								// forms.
								final Map<String, String> server = indexSettings.getAsMap();

								final Map<String, Object> local = index.getSettings();

								// Static settings are stripped only when both sides have content;
								// whatever local keeps is then sent as an update.
								if (MapUtils.isNotEmpty(server) && MapUtils.isNotEmpty(local)) {
									kickoutStaticIndexSettings(server, local);
								}

								if (MapUtils.isNotEmpty(local)) {
									// This update is asynchronous: its outcome is only logged by
									// the listener, possibly after init has returned, and the
									// mapping step below does not wait for it.
									indicesAdminClient.updateSettings(new UpdateSettingsRequest(indexName).settings(JsonHandler.Jackson.toJson(index.getSettings())), new ActionListener<UpdateSettingsResponse>() {
										@Override
										public void onResponse(UpdateSettingsResponse response) {
											if (response.isAcknowledged()) {
												if (LOG.isInfoEnabled()) {
													LOG.info("update settings index({}) to success", indexName);
												}
											} else {
												LOG.error("can not update settings to index({})", indexName);
											}
										}

										@Override
										public void onFailure(Throwable e) {
											LOG.error("can not update settings to index(" + indexName + "), error is ", e);
										}
									});
								}
							}
						} catch (Exception e) {
							// A failure while reading or submitting settings is logged, and the
							// mapping step still runs.
							LOG.error("can not get settings of index(" + indexName + "), error is ", e);
						}

						try {
							final GetMappingsResponse getMappignsResponse = indicesAdminClient.getMappings(new GetMappingsRequest().indices(indexName))
									.actionGet();

							final ImmutableOpenMap<String, MappingMetaData> esMappings = getMappignsResponse.getMappings().get(indexName);
							// An index without mappings gets every configured type in full.
							if (esMappings != null) {
								// Each configured type is either merged into the existing mapping
								// or put whole as a new type.
								for (final Map.Entry<String, Object> configType : index.getMappings().entrySet()) {
									final String type = configType.getKey();

									if (esMappings.containsKey(type)) {
										// check
										final Map<String, Object> server = esMappings.get(type).getSourceAsMap();
										@SuppressWarnings("unchecked")
										final Map<String, Object> local = (Map<String, Object>) configType.getValue();

										if (MapUtils.isNotEmpty(server) && MapUtils.isNotEmpty(local)) {
											// The return value is not used; what remains in the
											// stripped local map decides what is sent.
											kickoutServerMapedProperties(server, local, false);
										}

										// Only the keys left after stripping go to putMapping,
										// which merges them into the type's existing mapping.
										if (MapUtils.isNotEmpty(local)) {
											final String mappingSource = JsonHandler.Jackson.toJson(local);
											try {
												final PutMappingResponse putMappingResponse = indicesAdminClient.putMapping(new PutMappingRequest(indexName).type(type)
														.source(mappingSource)).actionGet();
												if (putMappingResponse.isAcknowledged()) {
													if (LOG.isInfoEnabled()) {
														LOG.info("put new mapping({}) to index({})", mappingSource, indexName);
													}
												} else {
													LOG.error("can not put new mapping({}) to index({})", mappingSource, indexName);
												}
											} catch (Exception e) {
												LOG.error("can not put new mapping(" + mappingSource + ") to index(" + indexName + "), error is ", e);
											}
										}
									} else {
										try {
											// A type the server does not have gets its full
											// configured mapping.
											final PutMappingResponse putMappingResponse = indicesAdminClient.putMapping(new PutMappingRequest(indexName).type(type)
													.source(JsonHandler.Jackson.toJson(configType.getValue()))
											).actionGet();

											if (putMappingResponse.isAcknowledged()) {
												if (LOG.isInfoEnabled()) {
													LOG.info("put new type({}) to index({})", type, indexName);
												}
											} else {
												LOG.error("can not put new type({}) to index({})", type, indexName);
											}
										} catch (Exception e) {
											LOG.error("can not put new type(" + type + ") to index(" + indexName + "), error is ", e);
										}
									}
								}
							} else {
								// the index is missing from the answer: go on with the next index
								continue;
							}
						} catch (Exception e) {
							LOG.error("can not get mappings of index(" + indexName + "), error is ", e);
						}
					}
				}
			} catch (Exception e) {
				// Reached when the exists check itself fails; the index is skipped and the loop
				// continues.
				LOG.error(e);
			}
		}
	}

	@Override
	public boolean isClosed() {
		// True only after close has run.
		return closedStatus;
	}

	/**
	 * Gives direct access to the TransportClient; null before init, and still returned after
	 * close.
	 */
	public TransportClient getRealClient() {
		return client;
	}
}
