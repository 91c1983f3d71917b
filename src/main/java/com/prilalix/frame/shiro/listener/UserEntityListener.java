/*
 * Runs the onSave callback of every UserEntityObserver bean after a User entity is first
 * persisted, through the JPA post-persist hook.
 */
package com.prilalix.frame.shiro.listener;

import com.prilalix.frame.core.Lazy;
import com.prilalix.frame.core.utils.SpringUtils;
import com.prilalix.frame.shiro.entity.User;
import com.prilalix.frame.shiro.observer.UserEntityObserver;

import java.util.Collection;

import javax.persistence.PostPersist;

import org.springframework.stereotype.Component;

@Component
public class UserEntityListener {

  /**
   * The observers are looked up by type in the Spring context through SpringUtils instead of being
   * injected into the listener.
   */
  private Lazy<Collection<UserEntityObserver>> observers =
      Lazy.of(() -> SpringUtils.getContext().getBeansOfType(UserEntityObserver.class).values());

  @PostPersist
  public void postPersist(User user) {
    observers.get().forEach(it -> it.onSave(user));
  }
}
