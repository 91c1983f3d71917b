/*
 * JPA entity for an account, cached with the nonstrict read-write strategy. It carries the login
 * identifiers and salted password, a comma-separated string of the user's own special permissions,
 * an enabled flag, profile and bank details, and the ids from WeChat, enterprise WeChat and the
 * mini program. Roles are reached through userRoleList, whose UserRole rows are owned by their
 * user field and cascaded with every operation on the user. Apart from roleList and getImg, the
 * accessors read and write the fields directly.
 */
package com.prilalix.frame.auth.entity;

import com.prilalix.frame.auth.enums.Sex;
import com.prilalix.frame.jpa.entity.PeriodEntity;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.springframework.lang.Nullable;

@Entity
@ApiModel(description = "用户")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class User extends PeriodEntity {
    public static final String ADMIN_CODE = "admin";

    /********************************************* 关系连接 *********************************************/
    @Nullable
    @ManyToOne(fetch = FetchType.LAZY)
    @ApiModelProperty("上级推荐人")
    private User parent;

    /********************************************* 登录相关 *********************************************/
    @Nullable
    @Column(unique = true, columnDefinition = "varchar(31) comment '登录账号'")
    @ApiModelProperty("登录账号")
    private String username;
    /**
     * Unique like username, so a phone lookup matches at most one row; both are nullable, so a
     * user may have neither.
     */
    @Nullable
    @Column(unique = true, columnDefinition = "varchar(31) comment '手机号码'")
    @ApiModelProperty("手机号码")
    private String tel;
    /**
     * Nullable and hidden from the API docs, while salt is required, so every persisted user
     * carries a salt even without a password.
     */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '密码'")
    @ApiModelProperty(hidden = true)
    private String password;
    @NotNull
    @Column(columnDefinition = "varchar(255) comment '密码盐'")
    @ApiModelProperty(hidden = true)
    private String salt;
    /**
     * Holds only permissions granted to this user directly and defaults to an empty string; the
     * user-info endpoint returns a separately computed set.
     */
    @NotNull
    @Column(columnDefinition = "longtext comment '特殊权限列表,以英文逗号隔开'")
    @ApiModelProperty("特殊权限列表,以英文逗号隔开")
    private String permissions = ""; //特殊权限列表,以英文逗号隔开
    @NotNull
    @Column(columnDefinition = "bit comment '是否启用[0停用,1启用]'")
    @ApiModelProperty("是否启用[0停用,1启用]")
    private Boolean isDisable;    //是否启用

    /**
     * Lazy and mapped by UserRole.user, so reading it needs an open persistence context;
     * CascadeType.ALL makes saving or removing the user do the same to its links. Starting as an
     * empty list lets roleList run on a new user.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "user", cascade = CascadeType.ALL)
    @ApiModelProperty("用户角色关联对象")
    private List<UserRole> userRoleList = new ArrayList<>();

    /********************************************* 基础资料字段 *********************************************/
    @Nullable
    @Column(columnDefinition = "varchar(31) comment '昵称'")
    @ApiModelProperty("昵称")
    private String nickname;
    @Nullable
    @Column(columnDefinition = "varchar(31) comment '真实姓名'")
    @ApiModelProperty("真实姓名")
    private String realname;
    @Nullable
    @Column(columnDefinition = "varchar(31) comment '身份证号'")
    @ApiModelProperty("身份证号")
    private String idCardNo;
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '银行' ")
    @ApiModelProperty("银行")
    private String bank;
    @Nullable
    @Column(columnDefinition = "varchar(31) comment '银行卡卡号' ")
    @ApiModelProperty("银行卡卡号")
    private String bankCardNo;
    /**
     * Read through getImg, which falls back to wechatImg when this is null.
     */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '头像'")
    @ApiModelProperty("头像")
    private String img;
    @NotNull
    @Column(columnDefinition = "int comment '性别'")
    @ApiModelProperty("性别")
    private Sex sex = Sex.UNKNOWN;
    @Nullable
    @Column(unique = true, columnDefinition = "varchar(255) comment '微信openid'")
    @ApiModelProperty("微信openid")
    private String openId;
    /**
     * Unlike openId, cpUserId and maOpenId, this column has no unique constraint.
     */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '微信unionId'")
    @ApiModelProperty("微信unionId")
    private String unionId;
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '微信头像'")
    @ApiModelProperty("微信头像")
    private String wechatImg;

    @NotNull
    @Column(columnDefinition = "bit comment '是否关注公众号'")
    @ApiModelProperty("是否关注公众号")
    private Boolean subscribe = false;
    // 企业微信
    @Nullable
    @Column(unique = true, columnDefinition = "varchar(255) comment '企业微信用户id'")
    @ApiModelProperty("企业微信用户id")
    private String cpUserId;
    /**
     * Not unique, unlike cpUserId above.
     */
    @Nullable
    @Column(columnDefinition = "varchar(31) comment '企业微信手机'")
    @ApiModelProperty("企业微信手机")
    private String cpTel;
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '企业微信邮箱'")
    @ApiModelProperty("企业微信邮箱")
    private String cpEmail;
    // 小程序
    @Nullable
    @Column(unique = true, columnDefinition = "varchar(255) comment '小程序openId'")
    @ApiModelProperty("小程序openId")
    private String maOpenId;
    /**
     * Phone obtained through the mini program, kept apart from tel and cpTel and not unique.
     */
    @Nullable
    @Column(columnDefinition = "varchar(31) comment '小程序获取手机'")
    @ApiModelProperty("小程序获取手机")
    private String maTel;


    /**
     * Maps each link to its role in list order, loading the lazy associations, and returns a new
     * list; a user with no links gives an empty list.
     */
    public List<Role> roleList() {
        return getUserRoleList().stream().map(UserRole::getRole).collect(Collectors.toList());
    }

    /**
     * Prefers the uploaded image: with img null and wechatImg "w.png" it returns "w.png", and with
     * both null it returns null.
     */
    @Nullable
    public String getImg() {
        return img != null ? img : wechatImg;
    }

    @Nullable
    public User getParent() {
        return parent;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    @Nullable
    public String getTel() {
        return tel;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public String getSalt() {
        return salt;
    }

    public String getPermissions() {
        return permissions;
    }

    public Boolean getIsDisable() {
        return isDisable;
    }

    /**
     * Returns the field itself, so a caller that modifies the list modifies the entity's links.
     */
    public List<UserRole> getUserRoleList() {
        return userRoleList;
    }

    @Nullable
    public String getNickname() {
        return nickname;
    }

    @Nullable
    public String getRealname() {
        return realname;
    }

    @Nullable
    public String getIdCardNo() {
        return idCardNo;
    }

    @Nullable
    public String getBank() {
        return bank;
    }

    @Nullable
    public String getBankCardNo() {
        return bankCardNo;
    }

    public Sex getSex() {
        return sex;
    }

    @Nullable
    public String getOpenId() {
        return openId;
    }

    @Nullable
    public String getUnionId() {
        return unionId;
    }

    @Nullable
    public String getWechatImg() {
        return wechatImg;
    }

    public Boolean getSubscribe() {
        return subscribe;
    }

    @Nullable
    public String getCpUserId() {
        return cpUserId;
    }

    @Nullable
    public String getCpTel() {
        return cpTel;
    }

    @Nullable
    public String getCpEmail() {
        return cpEmail;
    }

    @Nullable
    public String getMaOpenId() {
        return maOpenId;
    }

    @Nullable
    public String getMaTel() {
        return maTel;
    }

    public void setParent(@Nullable final User parent) {
        this.parent = parent;
    }

    public void setUsername(@Nullable final String username) {
        this.username = username;
    }

    public void setTel(@Nullable final String tel) {
        this.tel = tel;
    }

    public void setPassword(@Nullable final String password) {
        this.password = password;
    }

    public void setSalt(final String salt) {
        this.salt = salt;
    }

    public void setPermissions(final String permissions) {
        this.permissions = permissions;
    }

    public void setIsDisable(final Boolean isDisable) {
        this.isDisable = isDisable;
    }

    /**
     * Replaces the list reference; JPA writes the link's foreign key from UserRole.user, so each
     * added UserRole needs its user set for the link to be stored.
     */
    public void setUserRoleList(final List<UserRole> userRoleList) {
        this.userRoleList = userRoleList;
    }

    public void setNickname(@Nullable final String nickname) {
        this.nickname = nickname;
    }

    public void setRealname(@Nullable final String realname) {
        this.realname = realname;
    }

    public void setIdCardNo(@Nullable final String idCardNo) {
        this.idCardNo = idCardNo;
    }

    public void setBank(@Nullable final String bank) {
        this.bank = bank;
    }

    public void setBankCardNo(@Nullable final String bankCardNo) {
        this.bankCardNo = bankCardNo;
    }

    /**
     * Stores only this user's own image; clearing it makes getImg return wechatImg again.
     */
    public void setImg(@Nullable final String img) {
        this.img = img;
    }

    public void setSex(final Sex sex) {
        this.sex = sex;
    }

    public void setOpenId(@Nullable final String openId) {
        this.openId = openId;
    }

    public void setUnionId(@Nullable final String unionId) {
        this.unionId = unionId;
    }

    public void setWechatImg(@Nullable final String wechatImg) {
        this.wechatImg = wechatImg;
    }

    public void setSubscribe(final Boolean subscribe) {
        this.subscribe = subscribe;
    }

    public void setCpUserId(@Nullable final String cpUserId) {
        this.cpUserId = cpUserId;
    }

    public void setCpTel(@Nullable final String cpTel) {
        this.cpTel = cpTel;
    }

    public void setCpEmail(@Nullable final String cpEmail) {
        this.cpEmail = cpEmail;
    }

    public void setMaOpenId(@Nullable final String maOpenId) {
        this.maOpenId = maOpenId;
    }

    public void setMaTel(@Nullable final String maTel) {
        this.maTel = maTel;
    }
}
