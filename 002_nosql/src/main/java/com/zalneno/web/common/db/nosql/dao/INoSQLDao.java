/*
 * Generic data-access contract for entities of type T, with each method tagged by its operation
 * annotation. Only delete asks for sync mode; insert and update keep the default, and select takes
 * a Query and returns a ResultPageVo of T.
 */
package com.zalneno.web.common.db.nosql.dao;

import com.zalneno.web.common.api.ResultPageVo;
import com.zalneno.web.common.db.nosql.Query;
import com.zalneno.web.common.db.nosql.annotation.Delete;
import com.zalneno.web.common.db.nosql.annotation.Insert;
import com.zalneno.web.common.db.nosql.annotation.Select;
import com.zalneno.web.common.db.nosql.annotation.Update;

public interface INoSQLDao<T> {
	@Insert
	void insert(T t);

	@Delete(isSync = true)
	void delete(T t);

	@Update
	void update(T t);

	@Select
	ResultPageVo<T> select(Query query);
}
