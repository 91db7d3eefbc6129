package com.zalneno.web.common.validator;

/**
 * 保存分组
 * 
 */
public interface SaveGroup {

}
