package com.prilalix.frame.wx.mp.dao;

import com.prilalix.frame.wx.mp.entity.MpReply;
import com.prilalix.frame.wx.mp.enums.MpReplyType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MpReplyRepository extends JpaRepository<MpReply, String> {
    List<MpReply> findByTypeAndHide(MpReplyType type, boolean hide);

    /**
     * The keyword is passed straight to LIKE, so the caller must add any % wildcards.
     */
    List<MpReply> findByTypeAndHideAndExactAndKeywordLike(MpReplyType type, boolean hide, boolean exact, String keyword);

    /**
     * Exact-keyword lookup, restricted to visible replies.
     */
    List<MpReply> findByTypeAndKeywordAndHideFalse(MpReplyType type, String keyword);

}
