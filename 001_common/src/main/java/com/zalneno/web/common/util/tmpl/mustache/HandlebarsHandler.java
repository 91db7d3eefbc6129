/*
 * Compiles and evaluates inline Handlebars templates through one shared instance, whose
 * HighConcurrencyTemplateCache caches compiled templates. It also fills literal {{_}} placeholders
 * with values by position.
 */
package com.zalneno.web.common.util.tmpl.mustache;

import com.github.jknack.handlebars.Handlebars;
import com.github.jknack.handlebars.Template;
import com.github.jknack.handlebars.cache.HighConcurrencyTemplateCache;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Statement;
import rx.functions.Func0;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public final class HandlebarsHandler {
	private static final Handlebars core = new Handlebars().with(new HighConcurrencyTemplateCache());
	private static final Pattern pattern = Pattern.compile("\\{\\{_\\}\\}");

	public static Template compile(String expression) throws IOException {
		return core.compileInline(expression);
	}

	public static String eval(String expression, Object context) throws IOException {
		return compile(expression).apply(context);
	}

	/**
	 * Rxjava 版本
	 * <br/>依次用 params 替换表达式中的 {{_}} 占位符, null 替换为空文本
	 * @param expressionWithPlaceholders 含 {{_}} 占位符的文本
	 * @param params 替换值
	 * @return 替换后的文本
	 * @throws Exception
	 */
	public static String evalWithPlaceholder(String expressionWithPlaceholders, Object... params) throws Exception {
		final Matcher matcher = pattern.matcher(expressionWithPlaceholders);
		final StringBuffer sb = new StringBuffer();
		
		// Zip pairs each param with one successful matcher.find() and stops at the shorter side.
		// Extra params are ignored, and extra placeholders stay as text through appendTail. For
		// "a{{_}}b{{_}}" with "x", the result is "axb{{_}}". With no params, the text comes back
		// unchanged.
		Observable.from(params)
		.zipWith(Statement.whileDo(Observable.just(matcher), new Func0<Boolean>() {

			@Override
			public Boolean call() {
				return matcher.find();
			}
		}), new Func2<Object, Matcher, StringBuffer>() {

			@Override
			public StringBuffer call(Object param, Matcher currentMatcher) {
				if (param == null) {
					currentMatcher.appendReplacement(sb, "");
				} else {
					// quoteReplacement keeps $ and backslash in values literal, so they are not
					// read as group references.
					currentMatcher.appendReplacement(sb, Matcher.quoteReplacement(param.toString()));
				}
				return sb;
			}
		})
		.subscribeOn(Schedulers.computation())
		.toBlocking().lastOrDefault(sb);
		matcher.appendTail(sb);
		
		return sb.toString();
	}
	
}
