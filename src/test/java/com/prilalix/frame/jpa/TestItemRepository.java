/*
 * Repository for TestItem with Long ids; the tests call deleteAll, findAll and findPage on it.
 */
package com.prilalix.frame.jpa;

import com.prilalix.frame.jpa.dao.CrudDao;

public interface TestItemRepository extends CrudDao<TestItem, Long> {
}
