/*
 * Base for services that load a JPA entity by primary key and then check it against authenticators
 * registered by the subclass. The constructor resolves the entity class and calls the
 * buildAuthenticator hook once, freezing the list. read looks up the entity through the
 * EntityManager, then runs authenticate. A denied entity is reported exactly like a missing one.
 */
package com.prilalix.frame.auth.service;

import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import kotlin.Pair;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.GenericTypeResolver;

/**
 * JPA 实体读取及鉴权服务基类
 *
 * @param <T>  继承了IdEntity的实体对象
 * @param <ID> 主键类型
 */
public abstract class AbstractApiService<T extends IdEntity<ID>, ID extends Serializable> {
    protected final Class<T> clazz;
    protected final List<Pair<Class<?>, Function<?, Boolean>>> authenticators;
    @PersistenceContext
    private EntityManager entityManager;
    @Autowired
    protected AuthSdk authSdk;

    /**
     * 构造方法中，通过Spring提供的反射工具，获取泛型T的实际类型，并构建鉴权器列表
     */
    @SuppressWarnings("unchecked")
    protected AbstractApiService() {
        // Resolves the type arguments declared by the concrete subclass; a subclass that leaves T
        // unbound yields null, which fails construction.
        Class<?>[] classes = GenericTypeResolver.resolveTypeArguments(getClass(), AbstractApiService.class);
        if (classes == null || classes.length == 0) {
            String msg = String.format("\u65e0\u6cd5\u83b7\u53d6[%s] \u7ee7\u627f [%s<T,ID>]\u7684\u7b2c1\u4e2a\u6cdb\u578b\u53c2\u6570:T", this.getClass().getSimpleName(), AbstractApiService.class.getSimpleName());
            throw new IllegalArgumentException(msg);
        }
        // Index 0 is T, the type that read(ID) loads.
        this.clazz = (Class<T>) classes[0];
        AuthenticateBuilder authenticateBuilder = new AuthenticateBuilder();
        // This runs inside the base constructor, before subclass field initializers and injection,
        // so an override must not depend on subclass instance fields or injected beans.
        buildAuthenticator(authenticateBuilder);
        // Copied into a new list, so later calls to the builder do not change this service's
        // authenticators.
        this.authenticators = new ArrayList<>(authenticateBuilder.authenticators);
    }

    protected T read(ID id) {
        return read(clazz, id);
    }

    protected <R extends IdEntity<RID>, RID extends Serializable> R read(Class<R> clazz, RID id) {
        R entity = this.getEntity(clazz, id)
                .orElseThrow(() -> Bizs.getMsgException("sys.entity.notExists", clazz.getSimpleName() + "#" + id));
        // Uses the same message key as the not-found case, so callers cannot tell a denied entity
        // from an absent one.
        if (!this.authenticate(entity)) {
            throw Bizs.getMsgException("sys.entity.notExists", clazz.getSimpleName() + "#" + id);
        }
        return entity;
    }

    protected <R extends IdEntity<RID>, RID extends Serializable> Optional<R> getEntity(Class<R> clazz, RID id) {
        return Optional.ofNullable(entityManager.find(clazz, id));
    }

    protected User currentUser() {
        return authSdk.current();
    }

    /**
     * 使用第一个类型匹配的鉴权器校验实体；无匹配鉴权器时视为通过
     */
    @SuppressWarnings("unchecked")
    protected boolean authenticate(Object entity) {
        if (entity == null || this.authenticators.isEmpty()) {
            return true;
        }
        Class<?> entityClass = entity.getClass();
        // Matching uses isAssignableFrom, so a checker registered for a supertype also covers its
        // subclasses; registering IdEntity.class would match every entity.
        Function<Object, Boolean> checker = this.authenticators.stream()
                .filter(it -> it.getFirst().isAssignableFrom(entityClass))
                .findAny()
                .map(it -> (Function<Object, Boolean>) it.getSecond())
                .orElse(null);
        if (checker == null) {
            return true;
        }
        // A null result from the checker counts as denial, as does FALSE.
        return Objects.equals(checker.apply(entity), Boolean.TRUE);
    }

    protected void buildAuthenticator(AuthenticateBuilder authenticateBuilder) {

    }

    protected static class AuthenticateBuilder {
        /**
         * Holds the registrations in the order add was called.
         */
        private final List<Pair<Class<?>, Function<?, Boolean>>> authenticators = new LinkedList<>();

        public <X> AuthenticateBuilder add(Class<X> clazz, Function<X, Boolean> authenticator) {
            authenticators.add(new Pair<>(clazz, authenticator));
            return this;
        }
    }

    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    public void setAuthSdk(final AuthSdk authSdk) {
        this.authSdk = authSdk;
    }
}
