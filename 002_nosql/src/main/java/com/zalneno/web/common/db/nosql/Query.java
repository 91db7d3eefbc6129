/*
 * Interface with no methods, used as the parameter type of INoSQLDao.select.
 */
package com.zalneno.web.common.db.nosql;

public interface Query {}
