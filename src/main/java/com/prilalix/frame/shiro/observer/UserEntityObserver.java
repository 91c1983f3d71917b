/*
 * Callbacks for when a user is saved, enabled or disabled; each defaults to doing nothing.
 */
package com.prilalix.frame.shiro.observer;

import com.prilalix.frame.shiro.entity.User;

public interface UserEntityObserver {

  default void onSave(User user) {}

  default void onEnable(User user) {}

  default void onDisable(User user) {}
}
