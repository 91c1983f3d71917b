/*
 * Gives static access to the Spring-managed EntityManagerFactory and CommonDao, each looked up
 * from the Spring context through a Lazy supplier, and runs code inside an EntityManager session
 * bound to the current thread. oemiv reuses a binding that already exists; otherwise it binds a
 * fresh EntityManager for the action and, in a finally block, unbinds and closes it.
 * getEntityManager and getEntity delegate to CommonDao, and getIdClass reads the ID type argument
 * an entity class gives to IdEntity.
 */
package com.prilalix.frame.jpa.utils;

import com.prilalix.frame.core.utils.Lazy;
import com.prilalix.frame.core.utils.SpringUtils;
import com.prilalix.frame.jpa.dao.CommonDao;
import com.prilalix.frame.jpa.entity.IdEntity;

import java.io.Serializable;

import java.util.function.Supplier;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.validation.constraints.NotNull;

import org.springframework.core.GenericTypeResolver;
import org.springframework.orm.jpa.EntityManagerFactoryUtils;
import org.springframework.orm.jpa.EntityManagerHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

public class DaoUtils {

    private static Lazy<EntityManagerFactory> entityManagerFactory = Lazy.of(() -> SpringUtils.getBean(EntityManagerFactory.class));
    private static Lazy<CommonDao> commonDao = Lazy.of(() -> SpringUtils.getBean(CommonDao.class));

    /**
     * 确保有被会话包裹
     */
    public static <T> T oemiv(Supplier<T> action) {
        EntityManagerFactory emf = entityManagerFactory.get();
        // When an EntityManager is already bound to this thread under emf, the action uses it, and
        // this method neither unbinds nor closes it.
        if (TransactionSynchronizationManager.hasResource(emf)) {
            // Do not modify the EntityManager: just use it.
            return action.get();
        } else {
            // Create a new EntityManager for use within this service call.
            EntityManager em = emf.createEntityManager();
            try {
                EntityManagerHolder emHolder = new EntityManagerHolder(em);
                // The factory is the key, so Spring's EntityManager lookups made inside the action
                // find em.
                TransactionSynchronizationManager.bindResource(emf, emHolder);
                return action.get();
            } finally {
                // Runs even when the action throws; unbinding before closing leaves the thread
                // with no binding to a closed EntityManager.
                TransactionSynchronizationManager.unbindResource(emf);
                EntityManagerFactoryUtils.closeEntityManager(em);
            }
        }
    }

    @NotNull
    public static CommonDao getCommonDao() {
        return commonDao.get();
    }

    /**
     * 当前事务(或会话)中的 EntityManager
     */
    public static EntityManager getEntityManager() {
        return getCommonDao().getEntityManager();
    }

    /**
     * 实体的主键类型，即其继承 IdEntity&lt;ID&gt; 时的 ID
     */
    @SuppressWarnings("unchecked")
    public static <T extends IdEntity<ID>, ID extends Serializable> Class<ID> getIdClass(Class<T> entityClass) {
        // GenericTypeResolver returns null when the argument cannot be resolved, for example for a
        // raw subclass of IdEntity.
        return (Class<ID>) GenericTypeResolver.resolveTypeArgument(entityClass, IdEntity.class);
    }

    /**
     * 按主键获取实体，不存在时返回null
     */
    public static <T extends IdEntity<ID>, ID extends Serializable> T getEntity(Class<T> entityClass, ID id) {
        // An empty Optional from CommonDao becomes null.
        return getCommonDao().get(entityClass, id).orElse(null);
    }
}
