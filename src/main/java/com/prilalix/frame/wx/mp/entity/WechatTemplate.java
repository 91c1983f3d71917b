/*
 * JPA entity describing one WeChat template message. It holds a unique internal code, the WeChat
 * template id and number, an optional link or mini-program target, and text for the header, five
 * keyword slots and the footer. WechatTemplateRepository finds records either by code among
 * enabled ones or by template number among those with a template id. The text slots and the
 * disable flag start non-null, so a new entity is enabled and holds empty strings.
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
 * Under DynamicInsert, fields left at their "" or false defaults are still non-null and so are
 * written on insert, while fields left null are skipped.
 */
@Entity
@DynamicUpdate
@DynamicInsert
@ApiModel(description = "微信模板消息")
public class WechatTemplate extends PeriodEntity {

    /** 模板消息名称 */
    @NotNull
    @Column(columnDefinition = "varchar(36) comment '模板消息名称'")
    @ApiModelProperty("模板消息名称")
    private String name;

    /** 模版代码 */
    @NotNull
    @Column(columnDefinition = "varchar(36) comment '模板代码'", unique = true)
    @ApiModelProperty("模板代码")
    private String code;

    /** 模板消息编号 */
    @Nullable
    @Column(columnDefinition = "varchar(36) comment '模板消息编号'")
    @ApiModelProperty("微信模板编号")
    private String templateCode;

    /** 微信模板消息标题 */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '微信模板消息标题'")
    @ApiModelProperty("微信模板消息标题")
    private String templateTitle;

    /** 模板消息内容 */
    @Nullable
    @Column(columnDefinition = "longtext comment '微信模板消息内容'")
    @ApiModelProperty("微信模板消息内容")
    private String templateContent;

    /** 微信模板id */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '微信模板id'")
    @ApiModelProperty("微信模板id")
    private String templateId;

    /** 链接地址 */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '链接地址'")
    @ApiModelProperty("链接地址")
    private String url;

    /** 小程序appid */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '小程序appid'")
    @ApiModelProperty("小程序appid")
    private String maAppid;

    /** 小程序页面路径 */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '小程序页面路径'")
    @ApiModelProperty("小程序页面路径")
    private String maPagePath;

    /** 头部说明 */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '头部说明'")
    @ApiModelProperty("头部说明")
    private String first = "";

    /** 第一关键字 */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '第一关键字'")
    @ApiModelProperty("第一关键字")
    private String keyword1 = "";

    /** 第二关键字 */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '第二关键字'")
    @ApiModelProperty("第二关键字")
    private String keyword2 = "";

    /** 第三关键字 */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '第三关键字'")
    @ApiModelProperty("第三关键字")
    private String keyword3 = "";

    /** 第四关键字 */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '第四关键字'")
    @ApiModelProperty("第四关键字")
    private String keyword4 = "";

    /** 第五关键字 */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '第五关键字'")
    @ApiModelProperty("第五关键字")
    private String keyword5 = "";

    /** 尾部说明 */
    @Nullable
    @Column(columnDefinition = "varchar(225) comment '尾部说明'")
    @ApiModelProperty("尾部说明")
    private String remarks = "";

    /** 是否禁用 */
    @NotNull
    @Column(columnDefinition = "bit comment '是否禁用'")
    @ApiModelProperty("是否禁用")
    private Boolean isDisable = false;

    public String getName() {
        return name;
    }

    /**
     * The code column is unique, so getFirstByCodeAndIsDisableFalse can match at most one row.
     */
    public String getCode() {
        return code;
    }

    /**
     * Matched by getFirstByTemplateCodeAndTemplateIdNotNull, which also requires templateId to be
     * set.
     */
    @Nullable
    public String getTemplateCode() {
        return templateCode;
    }

    @Nullable
    public String getTemplateTitle() {
        return templateTitle;
    }

    @Nullable
    public String getTemplateContent() {
        return templateContent;
    }

    /**
     * Null here hides the record from the lookup by templateCode.
     */
    @Nullable
    public String getTemplateId() {
        return templateId;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    /**
     * Kept independently of url; nothing in this class requires either target to be set.
     */
    @Nullable
    public String getMaAppid() {
        return maAppid;
    }

    @Nullable
    public String getMaPagePath() {
        return maPagePath;
    }

    /**
     * Starts as an empty string, so a new entity returns "" rather than null unless setFirst(null)
     * was called.
     */
    @Nullable
    public String getFirst() {
        return first;
    }

    /**
     * Keyword slots 1 to 5 each default to "" the same way. A row loaded from the database returns
     * whatever its column holds, which may be null.
     */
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

    /**
     * The footer follows the same empty-string default as the header and keyword slots.
     */
    @Nullable
    public String getRemarks() {
        return remarks;
    }

    /**
     * Defaults to false, so getFirstByCodeAndIsDisableFalse finds a template until it is
     * explicitly disabled.
     */
    public Boolean getIsDisable() {
        return isDisable;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * A code already used by another row violates the unique column when flushed.
     */
    public void setCode(final String code) {
        this.code = code;
    }

    /**
     * This column is not unique, so several rows may share a number, and the repository returns
     * only the first.
     */
    public void setTemplateCode(@Nullable final String templateCode) {
        this.templateCode = templateCode;
    }

    public void setTemplateTitle(@Nullable final String templateTitle) {
        this.templateTitle = templateTitle;
    }

    public void setTemplateContent(@Nullable final String templateContent) {
        this.templateContent = templateContent;
    }

    public void setTemplateId(@Nullable final String templateId) {
        this.templateId = templateId;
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

    /**
     * Passing null replaces the empty-string default, and DynamicInsert then omits the column on
     * insert.
     */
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

    /**
     * As with setFirst, null drops the footer column from an insert, while "" stores an empty
     * value.
     */
    public void setRemarks(@Nullable final String remarks) {
        this.remarks = remarks;
    }

    /**
     * Null also keeps this row out of the IsDisableFalse lookup, since a SQL null equals neither
     * true nor false.
     */
    public void setIsDisable(final Boolean isDisable) {
        this.isDisable = isDisable;
    }

}
