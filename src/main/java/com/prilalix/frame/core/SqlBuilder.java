/*
 * Builds a query string and its positional parameters side by side: each call that appends text
 * containing ? also appends the matching values in the same order, so the two stay aligned.
 * Constructors can seed a "FROM Type alias WHERE 1=1" head so every later condition can begin with
 * " AND". The when*, IN and subquery methods append a fragment only when their condition or input
 * holds. The group methods open and close parenthesised OR/AND blocks, which callers must balance.
 * getSql and getParams read out the result, and getJpql numbers the placeholders.
 */
package com.prilalix.frame.core;

import com.prilalix.frame.core.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Sql构造器
 */
@Deprecated
public class SqlBuilder {

    private StringBuilder sql;
    /**
     * Positional values, one per ? in the text, in the order the placeholders appear.
     */
    private List<Object> params = new ArrayList<>();

    public SqlBuilder() {
        this("");
    }

    public SqlBuilder(Class clazz) {
        // For User.class this gives "FROM User it WHERE 1=1"; the always-true 1=1 lets each added
        // condition begin with " AND".
        this("FROM " + clazz.getSimpleName() + " it WHERE 1=1");
    }

    public SqlBuilder(Class from, String alias) {
        this("FROM " + from.getSimpleName() + " " + alias + " WHERE 1=1");
    }

    public SqlBuilder(Class select, Class from, String alias) {
        sql = new StringBuilder();
        if (select != null) {
            // The selected class becomes a property of the alias with its first letter lowercased:
            // select Address, from User and alias u give "SELECT u.address FROM User u WHERE 1=1".
            // With a null select the text starts at " FROM".
            sql.append("SELECT " + alias + ".");
            sql.append(select.getSimpleName().substring(0, 1).toLowerCase());
            sql.append(select.getSimpleName().substring(1));
        }
        sql.append(" FROM " + from.getSimpleName() + " " + alias + " WHERE 1=1");
    }

    public SqlBuilder(String sql) {
        this.sql = new StringBuilder(sql);
    }

    public SqlBuilder(String sql, Object... params) {
        this.sql = new StringBuilder(sql);
        addParams(params);
    }

    public SqlBuilder addSql(String sql, Object... params) {
        addSql(sql);
        addParams(params);
        return this;
    }

    public SqlBuilder addSql(String sql) {
        this.sql.append(sql);
        return this;
    }

    public SqlBuilder addParams(Object... params) {
        // A null array adds nothing, and each element, null included, becomes one parameter.
        if (params != null) {
            Collections.addAll(this.params, params);
        }
        return this;
    }

    public SqlBuilder addParam(Object param) {
        this.params.add(param);
        return this;
    }

    //sql动态创建

    /**
     * 当条件匹配时增加动态sql
     *
     * @param expression true增加动态sql,false不增加
     * @param sql        sql语句
     * @param params     sql语句参数
     * @return SqlBuilder
     */
    public SqlBuilder whenSql(boolean expression, String sql, Object... params) {
        // When false, neither text nor values are added, so the placeholder count and the
        // parameter list stay in step.
        if (expression) {
            addSql(sql);
            addParams(params);
        }
        return this;
    }

    /**
     * 当param为String类型时，只有param不为blank才会添加动态sql
     * 当param为其他引用类型时，只有param不为null才会添加动态sql
     *
     * @param sql   sql语句
     * @param param sql语句显示参数对象
     * @return SqlBuilder
     */
    public SqlBuilder whenSql(String sql, Object param) {
        return whenSql(sql, param, 1);
    }

    public SqlBuilder whenSql(boolean expression, String sql, Object param) {
        return whenSql(expression, sql, param, 1);
    }

    /**
     * 当param为String类型时，只有param不为blank才会添加动态sql
     * 当param为其他引用类型时，只有param不为null才会添加动态sql
     *
     * @param sql        sql语句
     * @param param      sql语句显示参数对象
     * @param paramCount 参数个数
     * @return SqlBuilder
     */
    public SqlBuilder whenSql(String sql, Object param, int paramCount) {
        // Strings must be non-blank, so "  " skips the fragment; any other non-null value,
        // including an empty collection, is added.
        if (param instanceof String) {
            return whenSql(StringUtils.isNotBlank((String) param), sql, param, paramCount);
        } else {
            return whenSql(param != null, sql, param, paramCount);
        }
    }

    public SqlBuilder whenSql(boolean expression, String sql, Object param, int paramCount) {
        if (expression) {
            addSql(sql);
            // The same value is bound paramCount times, for fragments that use it in several
            // placeholders: " AND (a=? OR b=?)" with paramCount 2 adds it twice, and zero or a
            // negative count adds none.
            for (int i = 0; i < paramCount; i++) {
                addParam(param);
            }
        }
        return this;
    }

    public SqlBuilder whenLike(String fields, String keyword) {
        return whenLike(fields, keyword, false);
    }

    public SqlBuilder whenLike(String fields, String keyword, boolean fullLike) {
        return whenLike(StringUtils.isNotEmpty(keyword), fields, keyword, fullLike);
    }

    public SqlBuilder whenLike(boolean expression, String fields, String keyword, boolean fullLike) {
        String[] fieldArray = null;
        if (StringUtils.isNotBlank(fields)) {
            // Field names are split on commas without trimming, so any spaces around them stay in
            // the generated text.
            fieldArray = fields.split(",");
        }
        if (expression && fieldArray != null && fieldArray.length > 0 && StringUtils.isNotBlank(keyword)) {
            addSql(" AND(");
            for (int i = 0; i < fieldArray.length; i++) {
                if (fullLike) {
                    // Fields "name,code" with fullLike false give " AND(name LIKE CONCAT (?,'%')
                    // OR code LIKE CONCAT (?,'%'))" and add the keyword twice, once per field;
                    // fullLike also puts % before it.
                    addSql(fieldArray[i] + " LIKE CONCAT ('%',?,'%')", keyword);
                } else {
                    addSql(fieldArray[i] + " LIKE CONCAT (?,'%')", keyword);
                }
                if (i < fieldArray.length - 1) {
                    addSql(" OR ");
                }
            }
            addSql(")");
        }
        return this;
    }

    /**
     * @param preSql ... IN (
     * @param params IN()中的参数列表
     * @return SqlBuilder
     */
    public SqlBuilder IN(String preSql, Object... params) {
        // An empty list appends nothing, so no "IN()" is produced; IN(" AND it.id", 1, 2, 3) gives
        // " AND it.id IN(?,?,?)" with parameters 1, 2 and 3.
        if (params.length > 0) {
            addSql(preSql + " IN(");
            for (int i = 0; i < params.length; i++) {
                if (i != 0) {
                    addSql(",");
                }
                addSql("?", params[i]);
            }
            addSql(")");
        }
        return this;
    }


    // or开关

    /**
     * 开始一个以1=1开头的OR分组,需以orEnd结束
     *
     * @return SqlBuilder
     */
    public SqlBuilder orTrue() {
        // Conditions added after this with " AND" land inside the group, which stays true until
        // orEnd closes its parenthesis.
        return orStart(" OR (1=1");
    }

    public SqlBuilder orStart(String sql) {
        this.sql.append(sql);
        return this;
    }

    public SqlBuilder orEnd() {
        return orEnd(")");
    }

    public SqlBuilder orEnd(String sql) {
        this.sql.append(sql);
        return this;
    }


    //AND开关

    /**
     * 开始一个以1!=1开头的AND分组,需以andEnd结束
     *
     * @return SqlBuilder
     */
    public SqlBuilder andFalse() {
        // Conditions added with " OR" join the group, which is false unless one of them matches;
        // andEnd must close it.
        return andStart(" AND (1!=1");
    }

    public SqlBuilder andStart(String sql) {
        this.sql.append(sql);
        return this;
    }

    public SqlBuilder andEnd() {
        return andEnd(")");
    }

    public SqlBuilder andEnd(String sql) {
        this.sql.append(sql);
        return this;
    }

    public SqlBuilder inSubquery(String fieldName, SqlBuilder sqlBuilder) {
        if (StringUtils.isNotBlank(sqlBuilder.getSql())) {
            // The subquery's text and values are copied in at this point, with its values placed
            // after those already held, so later changes to it are not reflected. A blank subquery
            // adds nothing.
            addSql(" AND " + fieldName + " IN (" + sqlBuilder.getSql() + ")", sqlBuilder.getParams());
        }
        return this;
    }

    public SqlBuilder notInSubquery(String fieldName, SqlBuilder sqlBuilder) {
        if (StringUtils.isNotBlank(sqlBuilder.getSql())) {
            addSql(" AND " + fieldName + " NOT IN (" + sqlBuilder.getSql() + ")", sqlBuilder.getParams());
        }
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public List<Object> getParamList() {
        List<Object> params = new ArrayList<>();
        params.addAll(this.params);
        return params;
    }

    public Object[] getParams() {
        return params.toArray();
    }

    /**
     * 将sql中的?替换成?编号,使用SQL查询使用该配置
     *
     * @return String
     */
    public String getJpql() {
        String sql = getSql();
        StringBuilder builder = new StringBuilder();
        // i is where the scan resumes and index is the next number; every ? character is numbered
        // from 0, so "a=? AND b=?" becomes "a=?0 AND b=?1".
        for (int i = 0, index = 0; i < sql.length(); ) {
            int idx = sql.indexOf("?", i);
            if (idx == -1) {
                //没有?了
                builder.append(sql.substring(i, sql.length()));
                break;
            } else {
                builder.append(sql.substring(i, idx + 1));
                builder.append(index++);
                i = idx + 1;
            }
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "SqlBuilder{" +
            "sql=" + sql +
            ", params=" + params +
            '}';
    }

}
