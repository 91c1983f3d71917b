/*
 * Fixes the mapped Java class as List, shared by all subclasses.
 */
package com.prilalix.frame.jpa.usertype;

import java.util.List;

/**
 * 说明：属性列表类型映射基类
 * </p>
 */
public abstract class AbstractListUserType extends AbstractUserType {

	@Override
	public Class<?> returnedClass() {
		// Raw List class, so no element type is reported.
		return List.class;
	}

}
