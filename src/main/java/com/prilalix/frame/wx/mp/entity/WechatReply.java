/*
 * JPA entity for one automatic reply rule. It holds the kind of incoming request it answers, an
 * optional keyword with an exact-match flag, a hidden flag, and reply content in whichever form
 * wechatReplyMessageType selects. Its String id is inherited from PeriodEntity.
 * WechatReplyRepository filters on type, hide, exact and keyword.
 */
package com.prilalix.frame.wx.mp.entity;

import com.prilalix.frame.jpa.entity.PeriodEntity;
import com.prilalix.frame.wx.mp.vo.WechatReplyMessageType;
import com.prilalix.frame.wx.mp.vo.WechatReplyType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.lang.Nullable;

/**
 * DynamicUpdate and DynamicInsert make Hibernate write only changed columns on update and only
 * non-null columns on insert, so null fields leave database defaults in place.
 */
@Entity
@DynamicUpdate
@DynamicInsert
@ApiModel(description = "微信回复规则")
public class WechatReply extends PeriodEntity {

    /**
     * Compared either by equality or as a Like pattern, depending on which repository query the
     * caller uses.
     */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '关键字'")
    @ApiModelProperty("关键字")
    private String keyword;

    @Nullable
    @Column(columnDefinition = "text comment '文本消息内容'")
    @ApiModelProperty("文本消息内容")
    private String text;

    @Nullable
    @Column(columnDefinition = "varchar(255) comment '图文/视频消息标题'")
    @ApiModelProperty("图文/视频消息标题")
    private String title;

    @Nullable
    @Column(columnDefinition = "varchar(255) comment '图文/视频消息的描述'")
    @ApiModelProperty("图文/视频消息的描述")
    private String description;

    @Nullable
    @Column(columnDefinition = "varchar(255) comment '图文息的封面图片链接'")
    @ApiModelProperty("图文息的封面图片链接")
    private String picUrl;

    @Nullable
    @Column(columnDefinition = "varchar(255) comment '图文消息的跳转链接'")
    @ApiModelProperty("图文消息的跳转链接")
    private String url;

    /**
     * One id field serves image, video and voice replies; which applies follows
     * wechatReplyMessageType.
     */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '图片/视频/语音消息微信媒体id'")
    @ApiModelProperty("图片消息微信媒体id")
    private String mediaId;

    @NotNull
    @Column(columnDefinition = "int comment '微信请求类型[0默认,1新用户关注,2老用户关注,3用户发送的消息]'")
    @ApiModelProperty("微信请求类型")
    private WechatReplyType type;

    /**
     * Uses the same ordinal mapping as type, matching the numbered list in the column comment.
     */
    @NotNull
    @Column(columnDefinition = "int comment '响应消息类型[0文本,1图文,2图片,3视频,4,语音]'")
    @ApiModelProperty("响应消息类型")
    private WechatReplyMessageType wechatReplyMessageType;

    @NotNull
    @Column(columnDefinition = "int comment '是否隐藏'")
    @ApiModelProperty("是否隐藏")
    private Boolean hide;

    @NotNull
    @Column(columnDefinition = "int comment '是否精确匹配'")
    @ApiModelProperty("是否精确匹配")
    private Boolean exact;

    @Nullable
    public String getKeyword() {
        return keyword;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getPicUrl() {
        return picUrl;
    }

    @Nullable
    public String getUrl() {
        return url;
    }

    @Nullable
    public String getMediaId() {
        return mediaId;
    }

    public WechatReplyType getType() {
        return type;
    }

    public WechatReplyMessageType getWechatReplyMessageType() {
        return wechatReplyMessageType;
    }

    public Boolean getHide() {
        return hide;
    }

    public Boolean getExact() {
        return exact;
    }

    public void setKeyword(@Nullable final String keyword) {
        this.keyword = keyword;
    }

    public void setText(@Nullable final String text) {
        this.text = text;
    }

    public void setTitle(@Nullable final String title) {
        this.title = title;
    }

    public void setDescription(@Nullable final String description) {
        this.description = description;
    }

    public void setPicUrl(@Nullable final String picUrl) {
        this.picUrl = picUrl;
    }

    public void setUrl(@Nullable final String url) {
        this.url = url;
    }

    public void setMediaId(@Nullable final String mediaId) {
        this.mediaId = mediaId;
    }

    public void setType(final WechatReplyType type) {
        this.type = type;
    }

    public void setWechatReplyMessageType(final WechatReplyMessageType wechatReplyMessageType) {
        this.wechatReplyMessageType = wechatReplyMessageType;
    }

    public void setHide(final Boolean hide) {
        this.hide = hide;
    }

    public void setExact(final Boolean exact) {
        this.exact = exact;
    }

}
