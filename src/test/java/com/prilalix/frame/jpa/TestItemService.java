/*
 * Adds a keyword search over TestItem that builds JPQL with SqlBuilder and pages it through
 * findByJpql.
 */
package com.prilalix.frame.jpa;

import com.prilalix.frame.jpa.annotation.DefaultDesc;
import com.prilalix.frame.jpa.service.CrudService;
import com.prilalix.frame.jpa.utils.SqlBuilder;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Service
public class TestItemService extends CrudService<TestItem, Long> {

    @DefaultDesc("amount")
    public Page<TestItem> search(String keyword, Pageable pageable) {
        SqlBuilder builder = new SqlBuilder(TestItem.class)
                .ifNotBlank(" AND it.name LIKE %?%", keyword)
                .ifSorted(pageable.getSort());
        // The pageable supplies the page bounds, and getParams carries the keyword bound to the
        // LIKE.
        return findByJpql(builder.getJpql(), pageable, builder.getParams());
    }
}
