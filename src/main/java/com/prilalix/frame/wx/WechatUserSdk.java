/*
 * Resolves a user from up to four WeChat identifiers and makes the stored user carry every
 * identifier supplied. initUser is the entry point: it runs initUserId in its own retried
 * transaction, which looks the user up, applies the identifiers with updateUser and creates the
 * row when nothing matches, then reads the committed user back by id. updateUser refuses to move
 * an identifier already held by a different user.
 */
package com.prilalix.frame.wx;

import com.prilalix.frame.auth.dao.UserRepository;
import com.prilalix.frame.auth.entity.User;
import com.prilalix.frame.auth.service.UserSdk;
import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.SpringUtils;
import com.prilalix.frame.core.utils.StringUtils;

import java.util.function.Function;
import java.util.function.Supplier;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service
public class WechatUserSdk {
    private static final Logger log = LoggerFactory.getLogger(WechatUserSdk.class);

    @Autowired
    private UserRepository userRepository;
    @Autowired
    private UserSdk userSdk;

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
    public User initUser(Long parentId, String unionId, String openId, String maOpenId, String cpUserId) {
        // The call goes through the bean from SpringUtils rather than this, because a self-call
        // would bypass Spring's proxy and with it the retry and the new transaction.
        Long userId = SpringUtils.getBean(this.getClass()).initUserId(parentId, unionId, openId, maOpenId, cpUserId);
        // The new transaction has committed by now, so reading by id sees a freshly created user.
        return userSdk.read(userId);
    }

    @NotNull
    @Retryable
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public Long initUserId(Long parentId, String unionId, String openId, String maOpenId, String cpUserId) {
        User user = getByUnionIdOrOpenIdOrMaOpenIdOrCpUserId(unionId, openId, maOpenId, cpUserId);
        if (user == null) {
            user = new User();
            // A null parentId leaves the user without a parent; otherwise the parent is read with
            // the message key for an invalid parent id.
            if (parentId != null) {
                user.setParent(userSdk.read(parentId, "sys.user.parentIdInvalid"));
            }
            // Identifiers are applied before create so the new row carries them.
            updateUser(user, unionId, openId, maOpenId, cpUserId);
            userSdk.create(user);
        } else {
            updateUser(user, unionId, openId, maOpenId, cpUserId);
        }
        return user.getId();
    }


    /**
     * Applies each non-blank identifier that differs from the current value; blank arguments never
     * clear a stored one. Before setting, it looks up the identifier's holder and throws
     * FrameException if that is another user, listing the incoming values, this user and the
     * conflicting one. Identifiers set before a later conflict stay set on the object.
     */
    public void updateUser(User user, String unionId, String openId, String maOpenId, String cpUserId) {
        Supplier<String> newInfo = () -> String.format("unionId: %s, openId: %s, maOpenId: %s, cpUserId: %s", unionId, openId, maOpenId, cpUserId);
        Function<User, String> info = u -> String.format("id: %s, unionId: %s, openId: %s, maOpenId: %s, cpUserId: %s", u.getId(), u.getUnionId(), u.getOpenId(), u.getMaOpenId(), u.getCpUserId());
        if (StringUtils.isNotBlank(unionId) && !unionId.equals(user.getUnionId())) {
            User temp = userRepository.getFirstByUnionId(unionId);
            if (temp != null && !user.equals(temp)) {
                String format = String.format("用户尝试绑定unionId[%s]时冲突\r\n新数据:[%s]\r\n接受更新者:[%s]\r\n与之冲突者[%s]。", unionId, newInfo.get(), info.apply(user), info.apply(temp));
                throw new FrameException(format) ;
            }
            user.setUnionId(unionId);
        }

        if (StringUtils.isNotBlank(openId) && !openId.equals(user.getOpenId())) {
            User temp = userRepository.getByOpenId(openId);
            if (temp != null && !user.equals(temp)) {
                String format = String.format("用户尝试绑定openId[%s]时冲突\r\n新数据:[%s]\r\n接受更新者:[%s]\r\n与之冲突者[%s]。", openId, newInfo.get(), info.apply(user), info.apply(temp));
                throw new FrameException(format);
            }
            user.setOpenId(openId);
        }

        if (StringUtils.isNotBlank(maOpenId) && !maOpenId.equals(user.getMaOpenId())) {
            User temp = userRepository.getByMaOpenId(maOpenId);
            if (temp != null && !user.equals(temp)) {
                String format = String.format("用户尝试绑定maOpenId[%s]时冲突\r\n新数据:[%s]\r\n接受更新者:[%s]\r\n与之冲突者[%s]。", maOpenId, newInfo.get(), info.apply(user), info.apply(temp));
                throw new FrameException(format);
            }
            user.setMaOpenId(maOpenId);
        }

        if (StringUtils.isNotBlank(cpUserId) && !cpUserId.equals(user.getCpUserId())) {
            User temp = userRepository.getByCpUserId(cpUserId);
            if (temp != null && !user.equals(temp)) {
                String format = String.format("用户尝试绑定cpUserId[%s]时冲突\r\n新数据:[%s]\r\n接受更新者:[%s]\r\n与之冲突者[%s]。", cpUserId, newInfo.get(), info.apply(user), info.apply(temp));
                throw new FrameException(format);
            }
            user.setCpUserId(cpUserId);
        }
    }

}
