/*
 * Lists the IEnum types used as attributes of JPA-managed classes, computed by init from the
 * EntityManagerFactory metamodel through a Lazy holder and returned by getIEnumClasses.
 */
package com.prilalix.frame.jpa.service;

import com.prilalix.frame.core.utils.Lazy;
import com.prilalix.frame.jpa.dto.IEnum;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.persistence.metamodel.Attribute;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IEnumSdk {
    private Lazy<List<Class<? extends IEnum>>> ienumClasses = Lazy.of(this::init);
    @Autowired
    private EntityManagerFactory entityManagerFactory;

    public List<Class<? extends IEnum>> getIEnumClasses() {
        return ienumClasses.get();
    }

    /**
     * Only declared attribute types are checked, so an IEnum held in a collection attribute, whose
     * Java type is the collection, is not listed, and an enum used by two entities appears twice.
     */
    @SuppressWarnings("unchecked")
    private List<Class<? extends IEnum>> init() {
        //收集所有实体中类型为IEnum的属性类型
        return (List) entityManagerFactory.getMetamodel()
                .getManagedTypes().stream()
                .flatMap(it -> it.getDeclaredAttributes().stream())
                .map(Attribute::getJavaType)
                .filter(IEnum.class::isAssignableFrom)
                .collect(Collectors.toList());
    }
}
