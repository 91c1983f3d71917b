/*
 * Spring Data JPA lookups of reply rules by request type and hidden flag, optionally narrowed by
 * keyword.
 */
package com.prilalix.frame.wx.mp.dao;

import com.prilalix.frame.wx.mp.entity.WechatReply;
import com.prilalix.frame.wx.mp.vo.WechatReplyType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface WechatReplyRepository extends JpaRepository<WechatReply, String> {

    List<WechatReply> findByTypeAndHide(WechatReplyType type, boolean hide);
    /**
     * Like uses the keyword as a pattern exactly as given, so callers supply any % wildcards.
     */
    List<WechatReply> findByTypeAndHideAndExactAndKeywordLike(WechatReplyType type, boolean hide,boolean exact,String keyword);
    List<WechatReply> findByTypeAndHideAndKeyword(WechatReplyType type, boolean hide,String keyword);

}
