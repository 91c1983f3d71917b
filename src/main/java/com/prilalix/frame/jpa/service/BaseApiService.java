/*
 * Loads entities of the subclass's entity type T by id through an injected EntityManager and gates
 * each one with optional per-class rules. Construction resolves T from the subclass's type
 * arguments, then hands an AuthenticateBuilder to buildAuthenticator and keeps a copy of what it
 * collected. A read that is absent or rejected by its rule ends in the same not-exists error.
 */
package com.prilalix.frame.jpa.service;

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

import org.springframework.core.GenericTypeResolver;

/**
 * 说明：API模块Service
 */
public abstract class BaseApiService<T extends IdEntity<ID>, ID extends Serializable> {

    protected final Class<T> clazz;

    protected final List<Pair<Class<?>, Function<?, Boolean>>> authenticators;

    /**
     * Only the first type argument is needed; a subclass that leaves T open yields null and fails
     * here.
     */
    protected BaseApiService() {
        Class<?>[] classes = GenericTypeResolver.resolveTypeArguments(getClass(), BaseApiService.class);
        if (classes == null || classes.length == 0) {
            String msg = String.format("\u65e0\u6cd5\u83b7\u53d6[%s] \u7ee7\u627f [%s<T,ID>]\u7684\u7b2c1\u4e2a\u6cdb\u578b\u53c2\u6570:T", getClass().getSimpleName(), BaseApiService.class.getSimpleName());
            throw new IllegalArgumentException(msg);
        }
        this.clazz = (Class<T>) classes[0];
        final AuthenticateBuilder builder = new AuthenticateBuilder();
        // This overridable call runs before the subclass constructor body and field initializers,
        // so an override must not read subclass fields or injected beans while registering.
        buildAuthenticator(builder);
        this.authenticators = new ArrayList<>(builder.authenticators);
    }

    @PersistenceContext
    private EntityManager entityManager;

    /**
     * 根据实体的类型
     */
    protected T read(ID id) {
        return read(clazz, id);
    }

    /**
     * 根据实体的类型+主键查询实体是否存在,不存在抛出异常
     */
    protected <R extends IdEntity<RID>, RID extends Serializable> R read(Class<R> clazz, RID id) {
        Optional<R> optional = getEntity(clazz, id);
        R entity = optional.orElseThrow(() -> Bizs.getMsgException("sys.entity.notExists", clazz.getSimpleName() + "#" + id));
        if (!authenticate(entity)) {
            // Absence and denial both raise sys.entity.notExists with Type#id, so a caller cannot
            // distinguish them.
            throw Bizs.getMsgException("sys.entity.notExists", clazz.getSimpleName() + "#" + id);
        }
        return entity;
    }

    /**
     * 根据实体的类型+主键查询实体
     */
    protected <R extends IdEntity<RID>, RID extends Serializable> Optional<R> getEntity(Class<R> clazz, RID id) {
        return Optional.ofNullable(entityManager.find(clazz, id));
    }

    /**
     * 根据实体的类型实施自定义实体权限验证
     */
    @SuppressWarnings("unchecked")
    protected boolean authenticate(Object entity) {
        // Rules are opt-in: a null entity, or a service that registered none, passes.
        if (entity == null || authenticators.isEmpty()) {
            return true;
        }
        Class<?> entityClass = entity.getClass();
        // Example: a rule for a base entity class also governs its subclasses; an unmatched class
        // passes, and a rule returning null or false denies. When several rules match, findAny
        // runs only one, without promising which.
        return authenticators.stream()
                .filter(it -> it.getFirst().isAssignableFrom(entityClass))
                .findAny()
                .map(it -> (Function<Object, Boolean>) it.getSecond())
                .map(it -> Objects.equals(it.apply(entity), Boolean.TRUE))
                .orElse(true);
    }

    /**
     * 构造自定义实体权限验证
     */
    protected void buildAuthenticator(AuthenticateBuilder builder) {
        //子类实现
    }

    //region 内部类

    protected static class AuthenticateBuilder {
        private final List<Pair<Class<?>, Function<?, Boolean>>> authenticators = new LinkedList<>();

        /**
         * Returns the builder so registrations can be chained, as in builder.add(A.class, a ->
         * ...).add(B.class, b -> ...).
         */
        public <X> AuthenticateBuilder add(Class<X> clazz, Function<X, Boolean> authenticator) {
            this.authenticators.add(new Pair<>(clazz, authenticator));
            return this;
        }
    }
    //endregion

    //region getter/setter

    /**
     * set entityManager
     */
    public void setEntityManager(final EntityManager entityManager) {
        this.entityManager = entityManager;
    }

    //endregion
}
