/*
 * Accumulates a query string and its positional parameters side by side, so that a query can be
 * assembled from fragments, many of them added only when a value is present. Fragments use bare ?
 * markers. getProcessedSql rewrites %?, ?% and %?% LIKE markers into CONCAT calls, and getJpql
 * numbers each ? as ?0, ?1 and so on, for JPQL positional parameters. The parameter list has to
 * stay in the same order as the markers in the text. Callers read getJpql or getSql together with
 * getParams.
 */
package com.prilalix.frame.jpa.utils;

import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.data.domain.Sort;

public class SqlBuilder {
    private StringBuilder sql = new StringBuilder();
    /**
     * Holds one entry per ? marker, in marker order, which is the order getJpql numbers them from
     * 0.
     */
    private List<Object> params = new ArrayList<>();

    public SqlBuilder() {
        this("");
    }

    public SqlBuilder(Class clazz) {
        // Example: User.class gives "FROM User it WHERE 1=1". The alias and the always-true
        // condition let callers add " AND ..." fragments.
        this("FROM " + clazz.getSimpleName() + " it WHERE 1=1");
    }

    public SqlBuilder(String sql, Object... params) {
        add(sql, params);
    }

    public SqlBuilder(Class clazz, Consumer<SqlBuilder> builder) {
        this(clazz);
        // The callback runs after the base text is in place.
        builder.accept(this);
    }

    public SqlBuilder(Consumer<SqlBuilder> builder) {
        this();
        builder.accept(this);
    }

    /**
     * Appends the other builder's text and parameters; that builder itself is only read.
     */
    public SqlBuilder append(SqlBuilder sqlBuilder) {
        sql.append(sqlBuilder.sql);
        params.addAll(sqlBuilder.params);
        return this;
    }

    public SqlBuilder add(String sql, Object... params) {
        this.sql.append(sql);
        addParams(params);
        return this;
    }

    public SqlBuilder addParams(Object... params) {
        Collections.addAll(this.params, params);
        return this;
    }

    public SqlBuilder ifTrue(boolean expression, String sql, Object... params) {
        if (expression) {
            // With exactly one parameter, handleParams repeats it once per ? in sql, so
            // ifNotBlank(" AND (a LIKE %?% OR b LIKE %?%)", "x") adds "x" twice. Several
            // parameters are added as given.
            add(sql, params.length == 1 ? handleParams(sql, params[0]) : params);
        }
        return this;
    }

    public SqlBuilder ifNotNull(String sql, Object param) {
        return ifTrue(param != null, sql, param);
    }

    public SqlBuilder ifNotBlank(String sql, String param) {
        return ifTrue(StringUtils.isNotBlank(param), sql, param);
    }

    /**
     * A String is tested for blank text and anything else only for null: "" and "  " skip the
     * fragment, while 0 and false do not.
     */
    public SqlBuilder ifNice(String sql, Object param) {
        if (param instanceof String) {
            return ifNotBlank(sql, (String) param);
        }
        return ifNotNull(sql, param);
    }

    public SqlBuilder expand(String sql, Object... params) {
        // A null or empty array adds neither text nor parameters.
        if (params == null || params.length == 0) {
            return this;
        }
        // Each ? in sql is replaced by the comma-joined run of markers, with one marker per
        // parameter.
        String repeat = StringUtils.getRepeat("?", params.length, ",");
        return add(sql.replace("?", repeat), params);
    }

    public SqlBuilder expand(String sql, Collection params) {
        if (params == null) {
            return this;
        }
        return expand(sql, params.toArray());
    }

    public <E> SqlBuilder each(String prefix, Function<E, String> sqlSupplier, String splitter, String postfix, Collection<E> params) {
        // A null or empty collection adds nothing, so no prefix or postfix appears.
        if (params == null || params.isEmpty()) {
            return this;
        }
        String sql = CollectionUtils.joinToString(params, splitter, prefix, postfix, sqlSupplier);
        // The elements themselves become the parameters, in iteration order.
        return add(sql, params.toArray());
    }

    public SqlBuilder each(String prefix, String sqlForEach, String splitter, String postfix, Collection<?> params) {
        return each(prefix, it -> sqlForEach, splitter, postfix, params);
    }

    public SqlBuilder each(String prefix, String sqlForEach, String splitter, String postfix, Object... params) {
        if (params == null) {
            return null;
        }
        return each(prefix, sqlForEach, splitter, postfix, Arrays.asList(params));
    }


    public SqlBuilder block(String prefix, Consumer<SqlBuilder> builder, String postfix) {
        // The inner part is built on its own builder first, so prefix and postfix are added only
        // if it produced text or parameters. For example, block(" AND (", b -> b.ifNotNull("x =
        // ?", null), ")") adds nothing.
        SqlBuilder sqlBuilder = new SqlBuilder(builder);
        if (sqlBuilder.sql.length() != 0 || !sqlBuilder.params.isEmpty()) {
            this.add(prefix);
            this.append(sqlBuilder);
            this.add(postfix);
        }
        return this;
    }

    public SqlBuilder ifSorted(Sort sort) {
        if (sort == null) {
            return this;
        }
        // An empty Sort yields no ORDER BY, because each returns early on an empty collection.
        List<Sort.Order> orders = sort.get().collect(Collectors.toList());
        SqlBuilder tempBuilder = new SqlBuilder().each(" ORDER BY ", it -> {
            String nullHandling;
            switch (it.getNullHandling()) {
                case NULLS_FIRST:
                    nullHandling = " NULLS FIRST";
                    break;
                case NULLS_LAST:
                    nullHandling = " NULLS LAST";
                    break;
                default:
                    nullHandling = "";
            }
            // Property names go into the query text rather than into parameters, so checkProperty
            // only lets dotted identifiers through.
            return checkProperty(it.getProperty()) + " " + it.getDirection().name() + nullHandling;
        }, ", ", "", orders);
        // Only the text of tempBuilder is copied; the Sort.Order objects that each put into its
        // parameter list are dropped.
        return this.add(tempBuilder.getSql());
    }

    public SqlBuilder ifUnsorted(String sql, Sort sort) {
        // An unsorted Sort gets the given default fragment, and a null sort adds nothing.
        return sort != null && sort.isUnsorted() ? this.add(sql) : ifSorted(sort);
    }

    public Object[] getParams() {
        return params.toArray();
    }

    public String getSql() {
        return sql.toString();
    }

    /**
     * 转换模糊查询的参数用CONCAT()方法
     */
    public String getProcessedSql() {
        // "%?%" has to be replaced first, or the "%?" and "?%" rules would each rewrite part of
        // it. Each replacement keeps exactly one ?, so parameter positions do not move; "LIKE %?%"
        // becomes "LIKE CONCAT('%',?,'%')".
        String sql = this.getSql().replace("%?%", "CONCAT('%',?,'%')");
        sql = sql.replace("%?", "CONCAT('%',?)");
        sql = sql.replace("?%", "CONCAT(?,'%')");
        return sql;
    }

    public String getJpql() {
        // 生成placeholder
        String sql = this.getProcessedSql();
        StringBuilder builder = new StringBuilder();
        int index = 0;
        // Trace: "a = ? AND b = ?" becomes "a = ?0 AND b = ?1". The loop appends text up to and
        // including each ?, then the running index.
        for (int start = 0, current; start < sql.length(); start = current + 1) {
            current = sql.indexOf("?", start);
            if (current == -1) {
                builder.append(sql, start, sql.length());
                break;
            }
            builder.append(sql, start, current + 1).append(index++);
        }
        return builder.toString();
    }




    private static String checkProperty(String property) {
        // The limit of -1 keeps empty trailing parts, so "a." and "a..b" fail on isEmpty.
        // "user.name" passes, and "name desc" fails on the space.
        for (String part : property.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))
                    || !part.chars().skip(1).allMatch(Character::isJavaIdentifierPart)) {
                throw new IllegalArgumentException("Invalid sort property: " + property);
            }
        }
        return property;
    }

    private Object[] handleParams(String sql, Object param) {
        // With two or more markers, the single value is repeated once per ?, keeping the
        // parameters aligned with the markers.
        long count = sql.chars().filter(it -> it == '?').count();
        if (count > 1) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                list.add(param);
            }
            return list.toArray();
        } else {
            return new Object[]{param};
        }
    }

    @Override
    public String toString() {
        // deepToString prints the elements of any array-valued parameter.
        return "SqlBuilder(sql=" + this.getSql() + ", params=" + Arrays.deepToString(this.getParams()) + ")";
    }
}
