/*
 * Stores one WeChat Pay order as a JPA entity, with Lombok getters and chaining setters so several
 * fields can be set in one expression. Hibernate inserts only non-null columns and updates only
 * changed columns, and the version field gives optimistic locking.
 */
package com.prilalix.frame.wx.pay.entity;

import com.prilalix.frame.jpa.entity.PeriodEntity;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Version;
import javax.validation.constraints.NotNull;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.lang.Nullable;

@Entity
@DynamicUpdate
@DynamicInsert
@Getter
@Setter
@Accessors(chain = true)
public class WechatPay extends PeriodEntity {
    /**
     * Mapped to the int column by the auto-applied converter nested in WechatPayType.
     */
    @NotNull
    @Column(columnDefinition = "int comment '微信支付类型'")
    private WechatPayType type;
    @NotNull
    @Column(columnDefinition = "varchar(255) comment '商户订单号'")
    private String outTradeNo;
    @NotNull
    @Column(columnDefinition = "varchar(255) comment '通知处理者名称'")
    private String handlerName;
    @NotNull
    @Column(columnDefinition = "text comment '商品描述'")
    private String body;
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '微信openid,jsapi支付时必填'")
    private String openId;
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '产品id,native扫码支付时必填'")
    private String productId;
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '场景信息，mweb h5支付时必填'")
    private String sceneInfo;
    /**
     * decimal(20,10) allows ten digits before the point and ten after, so an amount such as 12.5
     * is stored as 12.5000000000.
     */
    @NotNull
    @Column(columnDefinition = "decimal(20,10) comment '金额'")
    private BigDecimal amount;
    @NotNull
    @Column(columnDefinition = "varchar(255) comment '通知url'")
    private String notifyUrl;
    @NotNull
    @Column(columnDefinition = "varchar(255) comment '微信预支付id'")
    private String prepayId;
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '二维码链接，native扫码支付时用户扫码链接'")
    private String codeUrl;
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '跳转链接，mweb手机h5支付时用户扫码链接'")
    private String mwebUrl;
    /**
     * New records start as UNPAID, so the column is filled even under dynamic insert.
     */
    @NotNull
    @Column(columnDefinition = "int comment '微信支付状态'")
    private WechatPayStatus status = WechatPayStatus.UNPAID;
    /**
     * Empty-string defaults let a new record pass the NotNull checks before any text is set.
     */
    @NotNull
    @Column(columnDefinition = "text comment '状态文本'")
    private String text = "";
    @NotNull
    @Column(columnDefinition = "text comment '微信支付错误文本'")
    private String errorText = "";
    /**
     * Hibernate increments this on each update and rejects a write made from a stale version, so
     * two concurrent status changes cannot silently overwrite each other.
     */
    @Version
    @Column(columnDefinition = "int comment '数据版本'")
    private int version;
}
