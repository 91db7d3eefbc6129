/*
 * Engine-neutral access to a search store. Insert, delete and update each have an overload with a
 * sync flag. Reads fetch one object matching an example, or a result page for a Query.
 */
package com.zalneno.web.common.search;

import com.zalneno.web.common.api.ResultPageVo;

import java.io.Closeable;

public abstract class Session implements Closeable {

    public abstract Client getClient();

    public abstract Configuration getConfiguration();

    public abstract <T> void insert(final T object, final boolean sync);

	public abstract <T> void insert(final T object);

	public abstract <T> void delete(final T object, final boolean sync);

	public abstract <T> void delete(final T object);

	public abstract <T> void update(final T object, final boolean sync);

	public abstract <T> void update(final T object);

	public abstract <T> T selectOne(final T objectExample);

	public abstract <T> ResultPageVo<T> selectList(final Query query);
	
}
