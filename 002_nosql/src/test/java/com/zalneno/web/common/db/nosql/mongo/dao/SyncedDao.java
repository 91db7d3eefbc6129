/*
 * Declares SyncedDao, whose entity maps to the synced collection and declares three single-field
 * indexes for the index-sync test.
 */
package com.zalneno.web.common.db.nosql.mongo.dao;

import com.zalneno.web.common.db.nosql.annotation.Database;
import com.zalneno.web.common.db.nosql.dao.INoSQLDao;
import com.zalneno.web.common.db.nosql.mongo.annotation.Collection;
import com.zalneno.web.common.db.nosql.mongo.annotation.Id;
import com.zalneno.web.common.db.nosql.mongo.annotation.Indices;
import com.zalneno.web.common.db.nosql.mongo.annotation.Single;

@Database("nosqltest")
public interface SyncedDao extends INoSQLDao<SyncedDao.Synced> {

	/**
	 * The test expects these as "code_1 unique sparse", "score_1" and "tag_1 sparse"; NOT_NULL on
	 * tag comes out as a sparse index.
	 */
	@Collection("synced")
	@Indices(single = { @Single(value = "code", type = Single.Type.UNIQUE), @Single("score"),
			@Single(value = "tag", type = Single.Type.NOT_NULL) })
	class Synced {
		@Id
		private String id;
		private String code;

		public String getId() { return id; }
		public void setId(String id) { this.id = id; }
		public String getCode() { return code; }
		public void setCode(String code) { this.code = code; }
	}
}
