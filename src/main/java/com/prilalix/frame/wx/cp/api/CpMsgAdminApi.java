/*
 * Exposes admin REST endpoints that send enterprise WeChat messages through the injected
 * WxCpService. Text messages are built straight from the request content. The image and voice
 * endpoints first upload the multipart file as temporary media and put the returned media id into
 * the message. All three hand their message builder and request DTO to send, which sets the safe
 * flag, picks one receiver kind and performs the actual send. WxErrorException from any step is
 * turned into a Ret by the controller's own exception handler rather than escaping as a server
 * error.
 */
package com.prilalix.frame.wx.cp.api;

import com.prilalix.frame.core.dto.Ret;
import com.prilalix.frame.core.utils.Bizs;
import com.prilalix.frame.core.utils.CollectionUtils;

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

@RestController
@Api(tags = "企业微信")
@RequestMapping("/admin/wechat/cp")
public class CpMsgAdminApi {

    /**
     * A single shared client, used both for media upload and for message sending.
     */
    @Autowired
    private WxCpService wxCpService;

    /**
     * Applies only to handlers in this controller. A WeChat error becomes a Ret whose code is the
     * WeChat error code and that carries the error message and the raw error JSON as data.
     */
    @ExceptionHandler(WxErrorException.class)
    public Ret<String> error(WxErrorException e) {
        return new Ret<String>().setCode(String.valueOf(e.getError().getErrorCode())).setMsg(e.getError().getErrorMsg()).setData(e.getError().getJson());
    }

    @ApiOperation(value = "发送文本消息", notes = "发送文本消息,文档:http://qydev.weixin.qq.com/wiki/index.php?title=%E5%8F%91%E9%80%81%E6%8E%A5%E5%8F%A3%E8%AF%B4%E6%98%8E")
    @PostMapping("/sendMsg/text")
    public Ret<WxCpMessageSendResult> sendTextMsg(@Valid CpMsgAdminDto.SendTextMsgDto dto) throws WxErrorException {
        // The text DTO is passed where send expects CpBaseDto.SendMsgDto, so SendTextMsgDto must
        // extend it and carry the same receiver lists and safe flag.
        WxCpMessageSendResult result = send(WxCpMessage.TEXT().content(dto.getContent()), dto);
        return Ret.ok(result);
    }

    @ApiOperation(value = "发送图片消息", notes = "发送图片消息,文档:http://qydev.weixin.qq.com/wiki/index.php?title=%E5%8F%91%E9%80%81%E6%8E%A5%E5%8F%A3%E8%AF%B4%E6%98%8E")
    @PostMapping("/sendMsg/image")
    @ApiImplicitParam(value = "图片文件", name = "file", paramType = "formData", dataType = "file", required = true)
    public Ret<WxCpMessageSendResult> sendImageMsg(@Valid CpBaseDto.SendMsgDto dto, MultipartFile file) throws WxErrorException, IOException {
        // A missing file is rejected with the message key before any upload is attempted.
        Bizs.assertNotNull(file, "sys.upload.fileNotNull");
        // Try-with-resources closes the upload stream once the send returns or throws.
        try (InputStream inputStream = file.getInputStream()) {
            // The message carries only the media id returned by the upload, not the file bytes, so
            // the upload must succeed before the message is built.
            WxMediaUploadResult upload = wxCpService.getMediaService().upload("image", "image", inputStream);
            WxCpMessageSendResult result = send(WxCpMessage.IMAGE().mediaId(upload.getMediaId()), dto);
            return Ret.ok(result);
        }
    }

    @ApiOperation(value = "发送语音消息", notes = "发送语音消息,文档:http://qydev.weixin.qq.com/wiki/index.php?title=%E5%8F%91%E9%80%81%E6%8E%A5%E5%8F%A3%E8%AF%B4%E6%98%8E")
    @PostMapping("/sendMsg/voice")
    public Ret<WxCpMessageSendResult> sendVoiceMsg(@Valid CpBaseDto.SendMsgDto dto, MultipartFile file) throws WxErrorException, IOException {
        Bizs.assertNotNull(file, "sys.upload.fileNotNull");
        try (InputStream inputStream = file.getInputStream()) {
            // Same flow as the image endpoint, with "voice" as the upload type and a VOICE
            // message.
            WxMediaUploadResult upload = wxCpService.getMediaService().upload("voice", "voice", inputStream);
            WxCpMessageSendResult result = send(WxCpMessage.VOICE().mediaId(upload.getMediaId()), dto);
            return Ret.ok(result);
        }
    }

    /**
     * Only one receiver kind is ever set, chosen by priority: parties, then user ids, then tags.
     * For example, parties [2, 5] with users [a] give toParty "2|5" and the users are ignored.
     * Null and empty lists both count as absent, and if all three are absent a message exception
     * is thrown and nothing is sent.
     */
    private WxCpMessageSendResult send(BaseBuilder<?> msgBuilder, CpBaseDto.SendMsgDto dto) throws WxErrorException {
        WxCpMessage message = msgBuilder.build();
        // The boolean is mapped to the string "1" or "0" that the message field takes.
        message.setSafe(dto.isSafe() ? "1" : "0");
        if (dto.getPartyList() != null && !dto.getPartyList().isEmpty()) {
            message.setToParty(CollectionUtils.joinToString(dto.getPartyList(), "|", "", ""));
            return wxCpService.messageSend(message);
        } else if (dto.getUserIdList() != null && !dto.getUserIdList().isEmpty()) {
            message.setToUser(CollectionUtils.joinToString(dto.getUserIdList(), "|", "", ""));
            return wxCpService.messageSend(message);
        } else if (dto.getTagList() != null && !dto.getTagList().isEmpty()) {
            message.setToTag(CollectionUtils.joinToString(dto.getTagList(), "|", "", ""));
            return wxCpService.messageSend(message);
        } else {
            throw Bizs.getMsgException("sys.wechat.cp.receiversNotEmpty");
        }
    }
}
