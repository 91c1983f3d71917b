/*
 * JPA entity for an automatic reply rule. type says which WeChat request it answers, keyword and
 * exact govern text matching, and hide is filtered on by the reply queries. mpReplyMessageType
 * selects which content fields make up the reply. With DynamicInsert and DynamicUpdate, Hibernate
 * writes only non-null columns on insert and only changed columns on update.
 */
package com.prilalix.frame.wx.mp.entity;

import com.prilalix.frame.jpa.entity.PeriodEntity;
import com.prilalix.frame.wx.mp.enums.MpReplyMessageType;
import com.prilalix.frame.wx.mp.enums.MpReplyType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.lang.Nullable;

@Entity
@DynamicUpdate
@DynamicInsert
@ApiModel(description = "微信回复规则")
public class MpReply extends PeriodEntity {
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
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '图片/视频/语音消息微信媒体id'")
    @ApiModelProperty("图片消息微信媒体id")
    private String mediaId;

    @NotNull
    @Column(columnDefinition = "int comment '微信请求类型[0默认,1新用户关注,2老用户关注,3用户发送的消息]'")
    @ApiModelProperty("微信请求类型")
    private MpReplyType type;
    /**
     * Also stored by ordinal, so the second constant is saved as 1, matching the position listed
     * in the column comment.
     */
    @NotNull
    @Column(columnDefinition = "int comment '响应消息类型[0文本,1图文,2图片,3视频,4,语音]'")
    @ApiModelProperty("响应消息类型")
    private MpReplyMessageType mpReplyMessageType;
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
        return this.keyword;
    }

    @Nullable
    public String getText() {
        return this.text;
    }

    @Nullable
    public String getTitle() {
        return this.title;
    }

    @Nullable
    public String getDescription() {
        return this.description;
    }

    @Nullable
    public String getPicUrl() {
        return this.picUrl;
    }

    @Nullable
    public String getUrl() {
        return this.url;
    }

    @Nullable
    public String getMediaId() {
        return this.mediaId;
    }

    public MpReplyType getType() {
        return this.type;
    }

    public MpReplyMessageType getMpReplyMessageType() {
        return this.mpReplyMessageType;
    }

    /**
     * Returns the boxed value, which stays null on a new entity until set, so unboxing it into a
     * boolean would throw.
     */
    public Boolean getHide() {
        return this.hide;
    }

    public Boolean getExact() {
        return this.exact;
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

    public void setType(final MpReplyType type) {
        this.type = type;
    }

    public void setMpReplyMessageType(final MpReplyMessageType mpReplyMessageType) {
        this.mpReplyMessageType = mpReplyMessageType;
    }

    public void setHide(final Boolean hide) {
        this.hide = hide;
    }

    /**
     * exact is read together with type, hide and keyword by the repository's LIKE query.
     */
    public void setExact(final Boolean exact) {
        this.exact = exact;
    }
}
