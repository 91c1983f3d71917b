/*
 * Lets an admin send WeChat Work application messages of three kinds, text, image and voice,
 * through the injected WxCpService. Text messages are built directly from the request content.
 * Image and voice first upload the posted file to the media service and build the message from the
 * returned media id. All three then go through the private send method, which applies the safe
 * flag and picks the receivers, and any WxErrorException along the way becomes an error Ret via
 * the local handler.
 */
package com.prilalix.frame.wx.cp.api;

import com.prilalix.frame.core.Ret;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.CollectionUtils;
import com.prilalix.frame.wx.cp.api.dto.SendMsgDto;
import com.prilalix.frame.wx.cp.api.dto.SendTextMsgDto;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.InputStream;

import javax.validation.Valid;

import me.chanjar.weixin.common.bean.result.WxMediaUploadResult;
import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.cp.api.WxCpService;
import me.chanjar.weixin.cp.bean.WxCpMessage;
import me.chanjar.weixin.cp.bean.WxCpMessageSendResult;
import me.chanjar.weixin.cp.bean.messagebuilder.BaseBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * 企业微信发送消息后台接口
 */
@RestController
@Api(tags = "企业微信")
@RequestMapping("/admin/wechatCp")
public class WechatCpMsgAdminApi {

    @Autowired
    private WxCpService wxCpService;

    /**
     * Any WxErrorException thrown by an endpoint here is returned as a Ret. The Ret carries the
     * platform's error code, error message and raw JSON.
     */
    @ExceptionHandler(WxErrorException.class)
    public Ret<String> error(WxErrorException e) {
        return new Ret<String>().setCode(String.valueOf(e.getError().getErrorCode())).setMsg(e.getError().getErrorMsg()).setData(e.getError().getJson());
    }

    @ApiOperation(
            value = "发送文本消息",
            notes = "发送文本消息,文档:http://qydev.weixin.qq.com/wiki/index.php?title=%E5%8F%91%E9%80%81%E6%8E%A5%E5%8F%A3%E8%AF%B4%E6%98%8E"
    )
    @PostMapping("/sendMsg/text")
    public Ret<WxCpMessageSendResult> sendTextMsg(@Valid SendTextMsgDto dto) throws WxErrorException {
        // Text needs no upload, so the builder goes straight to send, with the dto supplying
        // receivers and the safe flag.
        WxCpMessageSendResult result = send(WxCpMessage.TEXT().content(dto.getContent()), dto);
        return Ret.ok(result);
    }

    @ApiOperation(
            value = "发送图片消息",
            notes = "发送图片消息,文档:http://qydev.weixin.qq.com/wiki/index.php?title=%E5%8F%91%E9%80%81%E6%8E%A5%E5%8F%A3%E8%AF%B4%E6%98%8E"
    )
    @ApiImplicitParam(value = "图片文件", name = "file", paramType = "formData", dataType = "file", required = true)
    @PostMapping("/sendMsg/image")
    public Ret<WxCpMessageSendResult> sendImageMsg(@Valid SendMsgDto dto, MultipartFile file) throws WxErrorException, IOException {
        // Checked before the stream is opened, so a request without a file fails with the
        // sys.upload.fileNotNull message instead of a NullPointerException.
        Bizs.assertNotNull(file, "sys.upload.fileNotNull");

        // try-with-resources closes the upload stream even when the upload or the send throws.
        try (InputStream inputStream = file.getInputStream()) {
            // Both the media type and the file type are given as image; the message then refers to
            // the returned media id, not to the file bytes.
            WxMediaUploadResult upload = wxCpService.getMediaService().upload("image", "image", inputStream);
            WxCpMessageSendResult result = send(WxCpMessage.IMAGE().mediaId(upload.getMediaId()), dto);
            return Ret.ok(result);
        }
    }

    @ApiOperation(
            value = "发送语音消息",
            notes = "发送语音消息,文档:http://qydev.weixin.qq.com/wiki/index.php?title=%E5%8F%91%E9%80%81%E6%8E%A5%E5%8F%A3%E8%AF%B4%E6%98%8E"
    )
    @PostMapping("/sendMsg/voice")
    public Ret<WxCpMessageSendResult> sendVoiceMsg(@Valid SendMsgDto dto, MultipartFile file) throws WxErrorException, IOException {
        Bizs.assertNotNull(file, "sys.upload.fileNotNull");
        try (InputStream inputStream = file.getInputStream()) {
            // Same flow as the image endpoint, with voice as both media type and file type.
            WxMediaUploadResult upload = wxCpService.getMediaService().upload("voice", "voice", inputStream);
            WxCpMessageSendResult result = send(WxCpMessage.VOICE().mediaId(upload.getMediaId()), dto);
            return Ret.ok(result);
        }
    }

    /**
     * Builds the message, sets the safe flag and addresses exactly one kind of receiver: parties
     * win over users and users over tags, so a dto with both a party list and a user list reaches
     * only the parties.
     */
    private WxCpMessageSendResult send(BaseBuilder<?> msgBuilder, SendMsgDto dto) throws WxErrorException {
        WxCpMessage msg = msgBuilder.build();
        // The flag is sent as the string "1" or "0" rather than as a boolean.
        msg.setSafe(dto.isSafe() ? "1" : "0");
        if (dto.getPartyList() != null && !dto.getPartyList().isEmpty()) {
            // Entries are joined with "|" and no prefix or suffix, so parties [2, 5] become "2|5".
            msg.setToParty(CollectionUtils.joinToString(dto.getPartyList(), "|", "", ""));
            return wxCpService.messageSend(msg);
        }
        if (dto.getUserIdList() != null && !dto.getUserIdList().isEmpty()) {
            msg.setToUser(CollectionUtils.joinToString(dto.getUserIdList(), "|", "", ""));
            return wxCpService.messageSend(msg);
        }
        if (dto.getTagList() != null && !dto.getTagList().isEmpty()) {
            msg.setToTag(CollectionUtils.joinToString(dto.getTagList(), "|", "", ""));
            return wxCpService.messageSend(msg);
        }
        // Reached only when all three lists are null or empty; nothing is sent and a message
        // exception with the receiversNotEmpty key is thrown.
        throw Bizs.getMsgException("sys.wechat.cp.receiversNotEmpty");
    }

}
