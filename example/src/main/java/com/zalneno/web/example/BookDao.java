/*
 * DAO on the example database: INoSQLDao supplies the generic operations, and insertAll adds a
 * bulk insert marked isSync.
 */
package com.zalneno.web.example;

import java.util.List;

import com.zalneno.web.common.db.nosql.annotation.Database;
import com.zalneno.web.common.db.nosql.annotation.Insert;
import com.zalneno.web.common.db.nosql.dao.INoSQLDao;

@Database("example")
public interface BookDao extends INoSQLDao<Book> {

	@Insert(isSync = true)
	void insertAll(List<Book> books);
}
