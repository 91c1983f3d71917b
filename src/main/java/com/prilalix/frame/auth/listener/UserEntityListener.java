/*
 * JPA listener that, after a User row is inserted, hands the user to each UserEntityObserver bean
 * found in the Spring context. The observer lookup is a supplier that reads applicationContext
 * when it is invoked, not when the listener is constructed.
 */
package com.prilalix.frame.auth.listener;

import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.observer.UserEntityObserver;
import com.prilalix.frame.core.utils.Lazy;

import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.PostPersist;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * 用户实体监听器
 */
@Deprecated
public class UserEntityListener {
	private static final Logger log = LoggerFactory.getLogger(UserEntityListener.class);
	@Autowired
	private ApplicationContext applicationContext;
	private Lazy<Collection<UserEntityObserver>> observers = Lazy.of(() -> applicationContext.getBeansOfType(UserEntityObserver.class).values());
	private Lazy<EntityManager> em = Lazy.of(() -> applicationContext.getBean(EntityManager.class));

	@PostPersist
	public void postPersist(User user) {
		// An exception from any observer stops the loop for the remaining ones but is only logged,
		// so it does not reach the persist call.
		try {
			for (UserEntityObserver it : observers.get()) {
				it.onSave(user);
			}
		} catch (Throwable e) {
			log.warn("\u89C2\u5BDF\u7528\u6237\u4FDD\u5B58\u5F02\u5E38:" + e.getMessage());
		}
	}
}
