/*
 * JPA user entity holding login credentials, a comma-separated special-permissions string, profile
 * fields, and separate identifiers for WeChat, enterprise WeChat and a mini program. Roles come
 * through userRoleList, a list of UserRole link rows that this side exposes via mappedBy "user"
 * and cascades every operation to; roleList() maps those rows to Role objects. Several identifiers
 * are unique columns, so a user can be found by any one of them. Any of those identifiers may be
 * null, so a user can exist with only some of them. The entity is cached in Hibernate's
 * second-level cache with nonstrict read-write.
 */
package com.prilalix.frame.shiro.web.entity;

import com.prilalix.frame.shiro.PeriodEntity;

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

/**
 * 用户
 */
@Entity
@ApiModel(description = "用户")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class User extends PeriodEntity {

    public static final String ADMIN_CODE = "admin";

    /**
     * Lazy self-reference; null means the user has no parent, and reading it outside an open
     * session can fail to initialize.
     */
    @Nullable
    @ManyToOne(fetch = FetchType.LAZY)
    @ApiModelProperty("上级推荐人")
    private User parent;

    /**
     * Unique but nullable; in MySQL, whose comment syntax these column definitions use, a unique
     * index still allows several NULL rows, so many users may lack a username.
     */
    @Nullable
    @Column(unique = true, columnDefinition = "varchar(31) comment '登录账号'")
    @ApiModelProperty("登录账号")
    private String username;

    @Nullable
    @Column(unique = true, columnDefinition = "varchar(31) comment '手机号码'")
    @ApiModelProperty("手机号码")
    private String tel;

    /**
     * Hidden from the Swagger model; unlike salt it is nullable, so a row can exist without a
     * password.
     */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '密码'")
    @ApiModelProperty(hidden = true)
    private String password;

    @NotNull
    @Column(columnDefinition = "varchar(255) comment '密码盐'")
    @ApiModelProperty(hidden = true)
    private String salt;

    @NotNull
    @Column(columnDefinition = "longtext comment '特殊权限列表,以英文逗号隔开'")
    @ApiModelProperty("特殊权限列表,以英文逗号隔开")
    private String permissions = "";

    @NotNull
    @Column(columnDefinition = "bit comment '是否启用[0停用,1启用]'")
    @ApiModelProperty("是否启用[0停用,1启用]")
    private Boolean enabled;

    /**
     * With cascade ALL, saving or deleting a user also saves or deletes its UserRole rows. The
     * list starts empty, so roleList() works on a new user, but setUserRoleList can replace it
     * with any list.
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "user", cascade = CascadeType.ALL)
    @ApiModelProperty("用户角色关联对象")
    private List<UserRole> userRoleList = new ArrayList<>();

    @Nullable
    @Column(columnDefinition = "varchar(31) comment '昵称'")
    @ApiModelProperty("昵称")
    private String nickname;

    @Nullable
    @Column(columnDefinition = "varchar(31) comment '真实姓名'")
    @ApiModelProperty("真实姓名")
    private String realname;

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
     * Not unique, unlike openId, which is why UserRepository offers getFirstByUnionId instead of a
     * single-result lookup.
     */
    @Nullable
    @Column(columnDefinition = "varchar(255) comment '微信unionId'")
    @ApiModelProperty("微信unionId")
    private String unionId;

    @Nullable
    @Column(columnDefinition = "varchar(255) comment '微信头像'")
    @ApiModelProperty("微信头像")
    private String wechatImg;

    /**
     * Defaults to false, so new users count as not subscribed until it is set.
     */
    @NotNull
    @Column(columnDefinition = "bit comment '是否关注公众号'")
    @ApiModelProperty("是否关注公众号")
    private Boolean subscribe = false;

    @Nullable
    @Column(unique = true, columnDefinition = "varchar(255) comment '企业微信用户id'")
    @ApiModelProperty("企业微信用户id")
    private String cpUserId;

    @Nullable
    @Column(columnDefinition = "varchar(31) comment '企业微信手机'")
    @ApiModelProperty("企业微信手机")
    private String cpTel;

    @Nullable
    @Column(columnDefinition = "varchar(255) comment '企业微信邮箱'")
    @ApiModelProperty("企业微信邮箱")
    private String cpEmail;

    @Nullable
    @Column(unique = true, columnDefinition = "varchar(255) comment '小程序openId'")
    @ApiModelProperty("小程序openId")
    private String maOpenId;

    @Nullable
    @Column(columnDefinition = "varchar(31) comment '小程序获取手机'")
    @ApiModelProperty("小程序获取手机")
    private String maTel;

    /**
     * Yields one Role per link row, so a role linked twice appears twice. Both the collection and
     * each role load lazily, so this needs an open session if they are not yet loaded.
     */
    public List<Role> roleList() {
        return getUserRoleList().stream().map(UserRole::getRole).collect(Collectors.toList());
    }

    @Nullable
    public String getImg() {
        // Falls back to wechatImg when img is null: img null and wechatImg "w" gives "w", and null
        // for both gives null. setImg only sets img, so the getter and setter are not symmetric.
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

    public Boolean getEnabled() {
        return enabled;
    }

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

    public void setEnabled(final Boolean enabled) {
        this.enabled = enabled;
    }

    public void setUserRoleList(final List<UserRole> userRoleList) {
        this.userRoleList = userRoleList;
    }

    public void setNickname(@Nullable final String nickname) {
        this.nickname = nickname;
    }

    public void setRealname(@Nullable final String realname) {
        this.realname = realname;
    }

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
