/*
 * JPA entity that stores one template message definition: a local name, a unique code and a
 * comma-separated variable list, plus optional platform-side template identifiers, title and
 * content. It also holds an optional click target, either a URL or a mini-program appid with a
 * page path, and the header, five keyword and footer texts. A disable flag completes the record.
 * With Hibernate's dynamic insert and update, INSERT lists only non-null columns and UPDATE lists
 * only changed ones. The accessors only read and write fields and check nothing themselves.
 */
package com.prilalix.frame.wx.mp.entity;

import com.prilalix.frame.jpa.entity.PeriodEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.lang.Nullable;

/**
 * <p>
 * 微信模板消息
 * </p>
 */
@Entity
@DynamicUpdate
@DynamicInsert
@ApiModel(description = "微信模板消息")
public class MpTemplate extends PeriodEntity {

    /**
     * Required by Bean Validation, so a null name fails only when validation runs, not in the
     * setter. The column holds at most 36 characters.
     */
    @NotNull
    @Column(columnDefinition = "varchar(36) comment '模板消息名称'")
    @ApiModelProperty("模板消息名称")
    private String name;

    /**
     * The column has a unique constraint, so a second row with the same code is rejected by the
     * database when it is flushed, not by this class.
     */
    @NotNull
    @Column(columnDefinition = "varchar(36) comment '模板代码'" , unique = true)
    @ApiModelProperty("模板代码")
    private String code;

    /**
     * Args is a comma-separated list of variable names. Several templates may share the same
     * variable list.
     */
    @NotNull
    @Column(columnDefinition = "longtext comment '模板变量列表,以英文逗号隔开'")
    @ApiModelProperty("模板变量列表,以英文逗号隔开")
    private String args;

    /**
     * The six columns from here to maPagePath carry no validation constraint and may stay null.
     * Dynamic insert then leaves them out of the INSERT.
     */
    @Column(columnDefinition = "varchar(36) comment '模板消息编号'")
    @Nullable
    @ApiModelProperty("微信模板编号")
    private String wxCode;

    @Column(columnDefinition = "varchar(255) comment '微信模板消息标题'")
    @Nullable
    @ApiModelProperty("微信模板消息标题")
    private String wxTitle;

    @Column(columnDefinition = "longtext comment '微信模板消息内容'")
    @Nullable
    @ApiModelProperty("微信模板消息内容")
    private String wxContent;

    @Column(columnDefinition = "varchar(255) comment '微信模板id'")
    @Nullable
    @ApiModelProperty("微信模板id")
    private String wxId;

    @Column(columnDefinition = "varchar(255) comment '链接地址'")
    @Nullable
    @ApiModelProperty("链接地址")
    private String url;

    /**
     * Filled together with maPagePath when the target is a mini-program page rather than the plain
     * url.
     */
    @Column(columnDefinition = "varchar(255) comment '小程序appid'")
    @Nullable
    @ApiModelProperty("小程序appid")
    private String maAppid;

    @Column(columnDefinition = "varchar(255) comment '小程序页面路径'")
    @Nullable
    @ApiModelProperty("小程序页面路径")
    private String maPagePath;

    /**
     * Starts as an empty string, so under dynamic insert this column and the other text columns
     * down to remarks are written as "" unless a setter sets them to null.
     */
    @Column(columnDefinition = "varchar(255) comment '头部说明'")
    @Nullable
    @ApiModelProperty("头部说明")
    private String first = "";

    @Column(columnDefinition = "varchar(255) comment '第一关键字'")
    @Nullable
    @ApiModelProperty("第一关键字")
    private String keyword1 = "";

    @Column(columnDefinition = "varchar(255) comment '第二关键字'")
    @Nullable
    @ApiModelProperty("第二关键字")
    private String keyword2 = "";

    @Column(columnDefinition = "varchar(255) comment '第三关键字'")
    @Nullable
    @ApiModelProperty("第三关键字")
    private String keyword3 = "";

    @Column(columnDefinition = "varchar(255) comment '第四关键字'")
    @Nullable
    @ApiModelProperty("第四关键字")
    private String keyword4 = "";

    @Column(columnDefinition = "varchar(255) comment '第五关键字'")
    @Nullable
    @ApiModelProperty("第五关键字")
    private String keyword5 = "";

    /**
     * Unlike the keyword columns, this column is declared as varchar(225).
     */
    @Column(columnDefinition = "varchar(225) comment '尾部说明'")
    @Nullable
    @ApiModelProperty("尾部说明")
    private String remarks = "";

    /**
     * Defaults to false, so a new template counts as enabled unless it is set otherwise.
     */
    @NotNull
    @Column(columnDefinition = "bit comment '是否禁用'")
    @ApiModelProperty("是否禁用")
    private Boolean isDisable = false;

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getArgs() {
        return args;
    }

    @Nullable
    public String getWxCode() {
        return wxCode;
    }

    @Nullable
    public String getWxTitle() {
        return wxTitle;
    }

    @Nullable
    public String getWxContent() {
        return wxContent;
    }

    @Nullable
    public String getWxId() {
        return wxId;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getMaAppid() {
        return maAppid;
    }

    @Nullable
    public String getMaPagePath() {
        return maPagePath;
    }

    @Nullable
    public String getFirst() {
        return first;
    }

    @Nullable
    public String getKeyword1() {
        return keyword1;
    }

    @Nullable
    public String getKeyword2() {
        return keyword2;
    }

    @Nullable
    public String getKeyword3() {
        return keyword3;
    }

    @Nullable
    public String getKeyword4() {
        return keyword4;
    }

    @Nullable
    public String getKeyword5() {
        return keyword5;
    }

    @Nullable
    public String getRemarks() {
        return remarks;
    }

    /**
     * Returns the Boolean wrapper, which is null if setIsDisable was given null.
     */
    public Boolean getIsDisable() {
        return isDisable;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setCode(final String code) {
        this.code = code;
    }

    public void setArgs(final String args) {
        this.args = args;
    }

    public void setWxCode(@Nullable final String wxCode) {
        this.wxCode = wxCode;
    }

    public void setWxTitle(@Nullable final String wxTitle) {
        this.wxTitle = wxTitle;
    }

    public void setWxContent(@Nullable final String wxContent) {
        this.wxContent = wxContent;
    }

    public void setWxId(@Nullable final String wxId) {
        this.wxId = wxId;
    }

    public void setUrl(@Nullable final String url) {
        this.url = url;
    }

    public void setMaAppid(@Nullable final String maAppid) {
        this.maAppid = maAppid;
    }

    public void setMaPagePath(@Nullable final String maPagePath) {
        this.maPagePath = maPagePath;
    }

    public void setFirst(@Nullable final String first) {
        this.first = first;
    }

    public void setKeyword1(@Nullable final String keyword1) {
        this.keyword1 = keyword1;
    }

    public void setKeyword2(@Nullable final String keyword2) {
        this.keyword2 = keyword2;
    }

    public void setKeyword3(@Nullable final String keyword3) {
        this.keyword3 = keyword3;
    }

    public void setKeyword4(@Nullable final String keyword4) {
        this.keyword4 = keyword4;
    }

    public void setKeyword5(@Nullable final String keyword5) {
        this.keyword5 = keyword5;
    }

    public void setRemarks(@Nullable final String remarks) {
        this.remarks = remarks;
    }

    /**
     * Accepts null despite the field's NotNull rule, and the check is left to Bean Validation.
     */
    public void setIsDisable(final Boolean isDisable) {
        this.isDisable = isDisable;
    }
}
