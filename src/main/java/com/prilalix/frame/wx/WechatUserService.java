/*
 * Finds and links platform users by their WeChat identifiers. The lookup tries unionId, openId,
 * maOpenId and cpUserId in that order and returns the first match. initUser uses it and either
 * creates a new user or updates the found one, and in both cases updateUser binds every non-blank
 * identifier after checking that no other user already holds it.
 */
package com.prilalix.frame.wx;

import com.prilalix.frame.core.FrameException;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.shiro.web.dao.UserRepository;
import com.prilalix.frame.shiro.web.entity.User;
import com.prilalix.frame.shiro.web.server.UserServer;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WechatUserService {
    private final static Logger log = LoggerFactory.getLogger(WechatUserService.class);
    @Autowired
    private UserRepository userRepository;
    @Autowired
    private UserServer userServer;

    /**
     * Blank identifiers are skipped; e.g. if unionId matches nobody but openId does, the openId
     * user is returned, and null comes back when all are blank or unmatched.
     */
    @Nullable
    public User getByUnionIdOrOpenIdOrMaOpenIdOrCpUserId(String unionId, String openId, String maOpenId, String cpUserId) {
        User user = null;
        if (StringUtils.isNotBlank(unionId)) {
            user = userRepository.getFirstByUnionId(unionId);
        }
        if (user == null && StringUtils.isNotBlank(openId)) {
            user = userRepository.getByOpenId(openId);
        }
        if (user == null && StringUtils.isNotBlank(maOpenId)) {
            user = userRepository.getByMaOpenId(maOpenId);
        }
        if (user == null && StringUtils.isNotBlank(cpUserId)) {
            user = userRepository.getByCpUserId(cpUserId);
        }
        return user;
    }

    @NotNull
    @Transactional
    public User initUser(Long parentId, String unionId, String openId, String maOpenId, String cpUserId) {
        User user = this.getByUnionIdOrOpenIdOrMaOpenIdOrCpUserId(unionId, openId, maOpenId, cpUserId);
        // The parent is set only when creating a user; an existing user's parent is left as it is.
        if (user == null) {
            user = new User();
            if (parentId != null) {
                user.setParent(userServer.read(parentId, "sys.user.parentIdInvalid"));
            }
            // Identifiers are bound before create so the new user is stored with them; for an
            // existing user only its fields are set here, with no explicit save call.
            this.updateUser(user, unionId, openId, maOpenId, cpUserId);
            userServer.create(user);
        } else {
            this.updateUser(user, unionId, openId, maOpenId, cpUserId);
        }
        return user;

    }

    /**
     * Each identifier is changed only when non-blank and different from the current value; a
     * holder that is another user aborts with a FrameException naming both user ids. Checks run in
     * the order unionId, openId, maOpenId, cpUserId, so values set before a later conflict stay
     * set on the object.
     */
    public void updateUser(User user, String unionId, String openId, String maOpenId, String cpUserId) {
        if (StringUtils.isNotBlank(unionId) && !unionId.equals(user.getUnionId())) {
            User temp = userRepository.getFirstByUnionId(unionId);
            if (temp != null && !user.equals(temp)) {
                throw new FrameException(String.format("用户#%s尝试绑定unionId%s时失败，它已被用户#%s占用。", user.getId(),
                        unionId, temp.getId()));
            }
            user.setUnionId(unionId);
        }
        if (StringUtils.isNotBlank(openId) && !openId.equals(user.getOpenId())) {
            User temp = userRepository.getByOpenId(openId);
            if (temp != null && !user.equals(temp)) {
                throw new FrameException(String.format("用户#%s尝试绑定openId%s时失败，它已被用户#%s占用。", user.getId(),
                        openId, temp.getId()));
            }
            user.setOpenId(openId);
        }
        if (StringUtils.isNotBlank(maOpenId) && !maOpenId.equals(user.getMaOpenId())) {
            User temp = userRepository.getByMaOpenId(maOpenId);
            if (temp != null && !user.equals(temp)) {
                throw new FrameException(String.format("用户#%s尝试绑定maOpenId%s时失败，它已被用户#%s占用。", user.getId(),
                        maOpenId, temp.getId()));
            }
            user.setMaOpenId(maOpenId);
        }
        if (StringUtils.isNotBlank(cpUserId) && !cpUserId.equals(user.getCpUserId())) {
            User temp = userRepository.getByCpUserId(cpUserId);
            if (temp != null && !user.equals(temp)) {
                throw new FrameException(String.format("用户#%s尝试绑定cpUserId%s时失败，它已被用户#%s占用。", user.getId(),
                        cpUserId, temp.getId()));
            }
            user.setCpUserId(cpUserId);
        }
    }
}
