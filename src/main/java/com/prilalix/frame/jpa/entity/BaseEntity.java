/*
 * Abstract mapped superclass that only inherits from IncrementEntity.
 */
package com.prilalix.frame.jpa.entity;

import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class BaseEntity extends IncrementEntity {
}
