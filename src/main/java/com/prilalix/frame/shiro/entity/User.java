/*
 * Maps a user account whose table is cached with a nonstrict read-write policy; dynamic update
 * makes Hibernate write only the changed columns. A user can be found by any of several unique
 * identifiers: username, phone, WeChat openId, enterprise WeChat user id or mini program openId.
 * Roles are attached through UserRole rows, which the user saves and deletes along with itself;
 * roleList turns those rows into Role objects. Password and salt are left out of the API model.
 */
package com.prilalix.frame.shiro.entity;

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
import org.hibernate.annotations.DynamicUpdate;
import org.springframework.lang.Nullable;

@Entity
@DynamicUpdate
@ApiModel(description = "用户")
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class User extends PeriodEntity {
	public static final String ADMIN_CODE = "admin";
	/**
	 * Loaded lazily, so reading it after the persistence session closes can throw; a null value
	 * means the user has no referrer.
	 */
	@Nullable
	@ManyToOne(fetch = FetchType.LAZY)
	@ApiModelProperty("上级推荐人")
	private User parent;
	/**
	 * Nullable yet unique; MySQL allows many NULLs in a unique index, so only usernames that are
	 * present must differ.
	 */
	@Nullable
	@Column(columnDefinition = "varchar(31) comment '登录账号'", unique = true)
	@ApiModelProperty("登录账号")
	private String username;
	@Nullable
	@Column(columnDefinition = "varchar(31) comment '手机号码'", unique = true)
	@ApiModelProperty("手机号码")
	private String tel;
	@Nullable
	@Column(columnDefinition = "varchar(255) comment '密码'")
	@ApiModelProperty(hidden = true)
	private String password;
	/**
	 * Required even when password is null.
	 */
	@NotNull
	@Column(columnDefinition = "varchar(255) comment '密码盐'")
	@ApiModelProperty(hidden = true)
	private String salt;
	/**
	 * Defaults to an empty string so it is never null on a new user; the list is comma-separated
	 * like Role.permissions.
	 */
	@NotNull
	@Column(columnDefinition = "longtext comment '特殊权限列表,以英文逗号隔开'")
	@ApiModelProperty("特殊权限列表,以英文逗号隔开")
	private String permissions = "";
	/**
	 * Has no default, so it must be set before the user is saved or the not-null check fails.
	 */
	@NotNull
	@Column(columnDefinition = "bit comment '是否启用[0停用,1启用]'")
	@ApiModelProperty("是否启用[0停用,1启用]")
	private Boolean enabled;
	/**
	 * The UserRole.user field owns the link, so a row added here is saved only if its user field
	 * is also set. Cascade ALL saves and deletes the rows along with this user. The empty default
	 * lets roleList work on a new user.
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
	@Nullable
	@Column(columnDefinition = "varchar(31) comment '银行卡手机' ")
	@ApiModelProperty("银行卡手机")
	private String bankCardTel;
	@Nullable
	@Column(columnDefinition = "varchar(255) comment '头像'")
	@ApiModelProperty("头像")
	private String img;
	/**
	 * With no enum mapping annotation, JPA stores the constant's ordinal in this int column.
	 * Reordering the Sex constants would therefore change the meaning of rows already stored.
	 */
	@NotNull
	@Column(columnDefinition = "int comment '性别'")
	@ApiModelProperty("性别")
	private Sex sex = Sex.UNKNOWN;
	// wx
	@Nullable
	@Column(columnDefinition = "varchar(255) comment '微信openid'", unique = true)
	@ApiModelProperty("微信openid")
	private String openId;
	/**
	 * No unique constraint here, unlike openId.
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
	 * New users start as not subscribed, which satisfies the not-null check.
	 */
	@NotNull
	@Column(columnDefinition = "bit comment '是否关注公众号'")
	@ApiModelProperty("是否关注公众号")
	private Boolean subscribe = false;
	// cp
	@Nullable
	@Column(columnDefinition = "varchar(255) comment '企业微信用户id'", unique = true)
	@ApiModelProperty("企业微信用户id")
	private String cpUserId;
	/**
	 * Not unique, unlike cpUserId.
	 */
	@Nullable
	@Column(columnDefinition = "varchar(31) comment '企业微信手机'")
	@ApiModelProperty("企业微信手机")
	private String cpTel;
	@Nullable
	@Column(columnDefinition = "varchar(255) comment '企业微信邮箱'")
	@ApiModelProperty("企业微信邮箱")
	private String cpEmail;
	// ma
	@Nullable
	@Column(columnDefinition = "varchar(255) comment '小程序openId'", unique = true)
	@ApiModelProperty("小程序openId")
	private String maOpenId;
	/**
	 * Not unique, unlike maOpenId.
	 */
	@Nullable
	@Column(columnDefinition = "varchar(31) comment '小程序获取手机'")
	@ApiModelProperty("小程序获取手机")
	private String maTel;

	/**
	 * Builds a new list each call, so changing it leaves the associations untouched. It keeps the
	 * row order, and one role appears twice if two rows name it. Calling it loads the lazy rows
	 * and their roles, so it needs an open session.
	 */
	public List<Role> roleList() {
		return getUserRoleList().stream().map(UserRole::getRole).collect(Collectors.toList());
	}

	@Nullable
	public String getImg() {
		// Falls back to the WeChat avatar only when img is null. For example, img null and
		// wechatImg "w" return "w", while an empty img is returned as is.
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

	/**
	 * May be null before the first save, since the not-null check runs only at validation.
	 */
	public String getSalt() {
		return salt;
	}

	public String getPermissions() {
		return permissions;
	}

	/**
	 * Returns the boxed value, which is null until set; unboxing it before then throws.
	 */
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

	@Nullable
	public String getBankCardTel() {
		return bankCardTel;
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

	/**
	 * Stores the value exactly as given; nothing in this entity transforms it.
	 */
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

	/**
	 * Replaces the list reference. Orphan removal is not enabled, so rows dropped from the old
	 * list are not deleted from the database.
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

	public void setBankCardTel(@Nullable final String bankCardTel) {
		this.bankCardTel = bankCardTel;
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
