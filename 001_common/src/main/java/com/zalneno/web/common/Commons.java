/*
 * Keeps the default charset name and its resolved Charset in one place for shared use.
 */
package com.zalneno.web.common;

import java.nio.charset.Charset;

/**
 * 常量
 */
public interface Commons {
	public static final String DEFAULT_CHARSET_NAME = "UTF-8";

	public static final Charset DEFAULT_CHARSET = Charset.forName(DEFAULT_CHARSET_NAME);
}
