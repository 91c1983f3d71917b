package com.prilalix.frame.auth.observer;

import com.prilalix.frame.auth.entity.User;

/**
 * 用户实体监听器
 */
public interface UserEntityObserver {
	/**
	 * 添加用户会触发此函数
	 * 
	 * @param user user
	 */
	default void onSave(User user) {
	}

	/**
	 * 启用用户时触发
	 * 
	 * @param user user
	 */
	default void onEnable(User user) {
	}

	/**
	 * 禁用用户时触发
	 * 
	 * @param user user
	 */
	default void onDisable(User user) {
	}
}
