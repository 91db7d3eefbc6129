package com.zalneno.web.common.validator;

/**
 * 修改分组
 * 
 */
public interface ModifyGroup {

}
