/*
 * Exercises the JPA layer through a Spring Boot context: TestItemService for CRUD and paged
 * search, TestItemRepository and CommonDao for SqlBuilder queries, and an inner BaseApiService
 * whose authenticator hides some items. Before each test, clean() empties the test_item table.
 * Updates run inside TransactionTemplate so that the read and the update share one transaction. A
 * last test checks snowflake ids from TestLog, the stored value of the Sex enum, and the JSON
 * output of enums and Period.
 */
package com.prilalix.frame.jpa;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.prilalix.frame.auth.enums.Sex;
import com.prilalix.frame.core.exception.BizException;
import com.prilalix.frame.core.utils.JsonUtils;
import com.prilalix.frame.jpa.dao.CommonDao;
import com.prilalix.frame.jpa.dto.SortablePageDto;
import com.prilalix.frame.jpa.service.BaseApiService;
import com.prilalix.frame.jpa.utils.SqlBuilder;

import java.time.Period;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest
class JpaBaseTest {
    @Autowired
    private TestItemService service;
    @Autowired
    private TestItemRepository repository;
    @Autowired
    private CommonDao commonDao;
    @Autowired
    private TransactionTemplate tx;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private GuardedItems guardedItems;

    /**
     * 只放行数量为正的条目
     */
    @Service
    static class GuardedItems extends BaseApiService<TestItem, Long> {
        /**
         * Registers a check for TestItem: an item whose amount is not above 0 fails it, and
         * reading that item then reports sys.entity.notExists, as the crud test shows.
         */
        @Override
        protected void buildAuthenticator(AuthenticateBuilder builder) {
            builder.add(TestItem.class, it -> it.getAmount() > 0);
        }

        /**
         * Exposes read(id) from BaseApiService to the test, since that read is where the
         * authenticator check shows up.
         */
        TestItem get(Long id) {
            return read(id);
        }
    }

    @BeforeEach
    void clean() {
        // Deleting every row before each test keeps the counts and orderings asserted below
        // independent of rows left by earlier tests.
        repository.deleteAll();
    }

    /**
     * Saves through the service, so the returned object carries its generated id afterwards.
     */
    private TestItem item(String name, int amount, Sex sex) {
        TestItem item = new TestItem();
        item.setName(name);
        item.setAmount(amount);
        item.setSex(sex);
        service.save(item);
        return item;
    }

    @Test
    void crudThroughEntityService() {
        Long id = item("苹果", 3, Sex.WOMAN).getId();
        assertThat(service.read(id).getName()).isEqualTo("苹果");
        // An id 1000 past an existing one should not exist, and read reports that as a
        // BizException with code sys.entity.notExists instead of returning null.
        assertThatThrownBy(() -> service.read(id + 1000))
                .isInstanceOf(BizException.class).extracting("code").isEqualTo("sys.entity.notExists");
        assertThatThrownBy(() -> service.read(null)).isInstanceOf(BizException.class);
        assertThat(guardedItems.get(id).getName()).isEqualTo("苹果");
        // Amount 0 fails the guard, so a row that exists but is hidden gets the same not-exists
        // code.
        Long hidden = item("空", 0, Sex.MAN).getId();
        assertThatThrownBy(() -> guardedItems.get(hidden)).isInstanceOf(BizException.class).extracting("code").isEqualTo("sys.entity.notExists");

        TestItem vo = new TestItem();
        vo.setName("梨");
        // With true, updateInclude copies only name and amount from vo and skips vo's null amount,
        // so amount stays 3; with false, the null is copied and amount is cleared.
        tx.executeWithoutResult(s -> service.updateInclude(vo, service.read(id), "name,amount", true));
        assertThat(service.read(id).getName()).isEqualTo("梨");
        assertThat(service.read(id).getAmount()).isEqualTo(3);
        tx.executeWithoutResult(s -> service.updateInclude(vo, service.read(id), "name,amount", false));
        assertThat(service.read(id).getAmount()).isNull();

        vo.setAmount(9);
        // updateAll with true copies every non-null field of vo: name and amount 9 are written,
        // while vo's null sex leaves WOMAN in place.
        tx.executeWithoutResult(s -> service.updateAll(vo, service.read(id), true));
        assertThat(service.read(id).getAmount()).isEqualTo(9);
        assertThat(service.read(id).getSex()).isEqualTo(Sex.WOMAN);

        // After the delete, get gives an empty result where read would throw.
        service.deleteById(id);
        assertThat(service.get(id)).isEmpty();
    }

    @Test
    void queriesAndPaging() {
        // Amounts 1 to 5 match the keyword "item", while "other" with amount 9 does not, so search
        // totals count five rows.
        for (int i = 1; i <= 5; i++) {
            item("item" + i, i, Sex.MAN);
        }
        item("other", 9, Sex.MAN);

        Page<TestItem> page = service.search("item", PageRequest.of(0, 2));
        assertThat(page.getTotalElements()).isEqualTo(5);
        // @DefaultDesc 在未给出排序时按金额降序
        assertThat(page.getContent()).extracting(TestItem::getAmount).containsExactly(5, 4);
        // With page size 2 over descending amounts 5,4 | 3,2 | 1, page index 2 holds only 1 and
        // index 3 is past the end.
        assertThat(service.search("item", PageRequest.of(2, 2)).getContent()).extracting(TestItem::getAmount).containsExactly(1);
        assertThat(service.search("item", PageRequest.of(3, 2)).getContent()).isEmpty();

        SortablePageDto dto = new SortablePageDto();
        dto.setSize(3);
        dto.setOrderBy("amount");
        dto.setDirection(Sort.Direction.ASC);
        // A null keyword adds no name filter, so all six rows qualify; sorted by amount ascending,
        // the first three are 1, 2, 3.
        assertThat(service.search(null, dto.toPageable()).getContent()).extracting(TestItem::getAmount).containsExactly(1, 2, 3);

        // expand binds both 2 and 9 to the IN list, and ifNotNull drops the sex clause because its
        // value is null, so item2 and other match.
        SqlBuilder builder = new SqlBuilder(TestItem.class).expand(" AND it.amount IN (?)", 2, 9).ifNotNull(" AND it.sex = ?", null);
        assertThat(repository.findAll(builder).stream().map(TestItem::getName).collect(Collectors.toSet()))
                .containsExactlyInAnyOrder("item2", "other");
        // findPage counts every match, so the total is 2 even with a page size of 1.
        assertThat(repository.findPage(builder, PageRequest.of(0, 1)).getTotalElements()).isEqualTo(2);
        // Comma-separated property names are paired with the values in order.
        assertThat(commonDao.getByProperties(TestItem.class, "name,sex", "other", Sex.MAN)).isPresent();
        // The (Object) cast passes null as a single vararg value instead of a null array.
        assertThat(commonDao.getByProperties(TestItem.class, "name", (Object) null)).isEmpty();
        // A sort property such as "amount; drop" is refused with IllegalArgumentException.
        assertThatThrownBy(() -> new SqlBuilder().ifSorted(Sort.by("amount; drop"))).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void snowflakeIdsAndEnumValues() {
        TestLog first = new TestLog();
        TestLog second = new TestLog();
        tx.executeWithoutResult(s -> {
            commonDao.save(first);
            commonDao.save(second);
        });
        // 1L << 32 is 4294967296, so snowflake ids must lie above it, and ids saved in order must
        // increase.
        assertThat(first.getId()).isGreaterThan(1L << 32);
        assertThat(second.getId()).isGreaterThan(first.getId());

        Long id = item("x", 1, Sex.WOMAN).getId();
        // The column is read as raw text and holds "2", the same value field the JSON form of
        // WOMAN shows.
        assertThat(jdbcTemplate.queryForObject("SELECT sex FROM test_item WHERE id = ?", String.class, id)).isEqualTo("2");
        assertThat(JsonUtils.toJson(Sex.WOMAN)).isEqualTo("{\"text\":\"女\",\"value\":\"2\",\"name\":\"WOMAN\"}");
        // A Period of 14 months is written with an asMonths field holding the total month count.
        assertThat(JsonUtils.parseAsNode(JsonUtils.toJson(Period.ofMonths(14))).get("asMonths").asInt()).isEqualTo(14);
    }
}
