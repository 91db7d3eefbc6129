package com.zalneno.web.common.spring.web.servlet.handler;

import com.zalneno.web.common.Responses;
import com.zalneno.web.common.action.ResponseResultVo;
import com.zalneno.web.common.util.json.JsonHandler;
import com.zalneno.web.common.util.web.WebHandler;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.AbstractHandlerExceptionResolver;

/** 
 * Implementation of the
 * {@link org.springframework.web.servlet.HandlerExceptionResolver} interface
 * that maps exception class names to response results. Ajax requests get the
 * result written as JSON, other requests are forwarded to an error view.
 */
public class MappingExceptionResolver extends AbstractHandlerExceptionResolver {
	private static Logger LOG = LogManager.getLogger(MappingExceptionResolver.class);
	/**
	 * The default name of the exception attribute: "exception".
	 */
	private static final String DEFAULT_EXCEPTION_ATTRIBUTE = "exception";
	
	/** 
	 * forward:|redirect:
	 */
	private static final String NEXT_HEAD = "forward:";

	private String defaultErrorView;

	private Map<String, ResponseResultVo> exceptionMappings = new LinkedHashMap<String, ResponseResultVo>();

	private String exceptionAttribute = DEFAULT_EXCEPTION_ATTRIBUTE;

	/** 
	 * Set the name of the default error view. This view will be used if no
	 * specific mapping or redirect url was found.
	 * <p>
	 * Default is none.
	 */
	public void setDefaultErrorView(String defaultErrorView) {
		this.defaultErrorView = defaultErrorView;
	}

	/** 
	 * Set mappings between exception class names and response results. The
	 * key must be the fully qualified class name of the exception; it also
	 * matches subclasses of that exception.
	 * @param exceptionMappings fully qualified exception class names as keys,
	 * and response results in JSON form as values
	 * @throws ClassNotFoundException
	 */
	public void setExceptionMappings(Map<String, String> exceptionMappings) 
			throws ClassNotFoundException {
		
		Iterator<String> ikey = exceptionMappings.keySet().iterator();
		while(ikey.hasNext()) {
			String name = ikey.next();
			String prop = exceptionMappings.get(name);
			logger.info("exceptionMapping key is " + name);
			this.exceptionMappings.put(name, JsonHandler.fromJson(prop, ResponseResultVo.class));
		}
		
	}

	/** 
	 * Set the name of the model attribute as which the exception should be
	 * exposed. Default is "exception".
	 * @see #DEFAULT_EXCEPTION_ATTRIBUTE
	 */
	public void setExceptionAttribute(String exceptionAttribute) {
		this.exceptionAttribute = exceptionAttribute;
	}

	// Implementation of AbstractHandlerExceptionResolver's abstract method

	/** 
	 * Check for mappings matching the given exception type. Ajax requests get
	 * the response result written as JSON; other requests are forwarded to the
	 * matching or default error view. Returns {@code null} if no view applies,
	 * which allows checking of further
	 * {@link org.springframework.web.servlet.HandlerExceptionResolver} beans.
	 * @see #findMatchingResponseResult
	 */
	protected ModelAndView doResolveException(HttpServletRequest request,
			HttpServletResponse response, Object handler, Exception ex) {
		ex.printStackTrace();
		LOG.error(ex);

		// Check for specific exception mappings.
		ResponseResultVo failResponseResult = 
				findMatchingResponseResult(this.exceptionMappings, ex);
		
		if(WebHandler.isAjaxRequest(request)) {
			ResponseResultVo result = null;
			if(failResponseResult != null) {
				if(failResponseResult.getHttpCode() != null) {
					response.setStatus(failResponseResult.getHttpCode());
				}
				result = JsonHandler.<ResponseResultVo>fromJson(JsonHandler.toJson(failResponseResult), ResponseResultVo.class)
						.setException(getException(ex));
			} else {
				result = ResponseResultVo.failure().setMsg(Responses.COMMON_FAILURE_MSG)
						.setException(getException(ex));
			}
					
			try{
				WebHandler.responseWriteJson(request, response, result);
			} catch (IOException e) {
				LOG.error(e);
				logger.error(e);
			}
			return new ModelAndView();
		} else {
			if(failResponseResult != null && (failResponseResult.getRedirectUrl() != null || defaultErrorView != null)) {
				if(failResponseResult.getHttpCode() != null) {
					response.setStatus(failResponseResult.getHttpCode());
				}
				return forward(
						request, 
						response, 
						failResponseResult.getRedirectUrl() != null ? failResponseResult.getRedirectUrl() : defaultErrorView, 
						failResponseResult.getHttpCode(),
						failResponseResult.getStatusCode() 
							!= null ? failResponseResult.getStatusCode() : Responses.FAILURE,
						failResponseResult.getMsg(),
						getException(ex)
					);
			} else if(defaultErrorView != null) {
				return forward(request, response, defaultErrorView, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Responses.FAILURE, Responses.COMMON_FAILURE_MSG, getException(ex));
			}	
		}
		
		return null;
	}

	/** 
	 * Find a matching response result for the given exception class.
	 * The first mapping in order that matches wins.
	 * @param exceptionMappings the response results indexed by exception class name
	 * @param ex the exception that got thrown during handler execution
	 * @return the response result, or {@code null} if not found
	 * @see #setExceptionMappings
	 */
	private ResponseResultVo findMatchingResponseResult (
			Map<String, ResponseResultVo> exceptionMappings, Exception ex) {
		
		ResponseResultVo result = null;
		// target exception class hierarchy
		Class<?> exClass = ex.getClass();

		for (Map.Entry<String, ResponseResultVo> entry : exceptionMappings.entrySet()) {
			String exceptionMapping = entry.getKey();		// fullClassName
			int depth = getDepth(exceptionMapping, exClass);		// recurrent search
			if (depth >= 0) {
				result = entry.getValue();
				break;
			}
		}
		
		if(result != null) {
			return result;
		}
		
		// No mapping found
		return null;
	}

	/** 
	 * Return the depth to the superclass matching. {@code 0} means
	 * {@code ex} matches exactly. Returns -1 if there's no match. Otherwise,
	 * returns depth.
	 */
	private int getDepth(String exceptionMapping, Class<?> ex) {
		return getDepth(exceptionMapping, ex, 0);
	}

	/** 
	 * 
	 * @return
	 * -1 no
	 */
	private int getDepth(String exceptionMapping, Class<?> exceptionClass, int depth) {
		if (StringUtils.equals(exceptionMapping, exceptionClass.getName())) {
			// Found it!
			return depth;
		}
		// If we've gone as far as we can go and haven't found it...
		Class<?> ec = exceptionClass.getSuperclass();
		if (ec != null) {
			return getDepth(exceptionMapping, ec, depth + 1);
		}
		
		return -1;
	}
	
	private String getException(Exception ex) {
		return new StringBuilder("[")
				.append(ex.getClass().getName()).append("] ->")
				.append(ex.getMessage()).toString();
	}

	/** 
	 * use this.exceptionAttribute
	 */
	private ModelAndView forward(
			HttpServletRequest request, 
			HttpServletResponse response,
			String forwardUrl,
			Integer httpCode,
			String statusCode,
			String msg,
			String exception
		) {
		
		ModelAndView mav = new ModelAndView(NEXT_HEAD.concat(forwardUrl));
		ResponseResultVo result = ResponseResultVo.failure(statusCode).setHttpCode(httpCode).setMsg(msg).setException(exception);
		
		mav.addObject(this.exceptionAttribute, result);
		return mav;
	}

}
