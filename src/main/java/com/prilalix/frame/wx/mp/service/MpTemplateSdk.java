/*
 * Turns template definitions into queued WeChat template messages and sends them from that same
 * queue. initMpTemplate and completeTemplate prepare an MpTemplate: its argument list gains two
 * built-in names, and its WeChat template id, title and content are borrowed from another stored
 * row with the same wxCode or registered with WeChat. postTemplateMsg checks the caller's
 * arguments, turns each key into a {key} placeholder and substitutes them into the stored texts,
 * then puts the message on the queue from MpProperties. Because getQueueName returns that same
 * queue, onMessage receives the message and sends it through the proxied bean, so the retry on
 * sendWxMpTemplateMessage applies.
 */
package com.prilalix.frame.wx.mp.service;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.service.CoreSdk;
import com.prilalix.frame.core.utils.SpringUtils;
import com.prilalix.frame.core.utils.StringUtils;
import com.prilalix.frame.jpa.service.CrudService;
import com.prilalix.frame.mq.service.MqSdk;
import com.prilalix.frame.mq.service.MqService;
import com.prilalix.frame.wx.mp.configuration.MpProperties;
import com.prilalix.frame.wx.mp.dao.MpTemplateRepository;
import com.prilalix.frame.wx.mp.dto.MpTemplateInfo;
import com.prilalix.frame.wx.mp.entity.MpTemplate;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import me.chanjar.weixin.common.error.WxErrorException;
import me.chanjar.weixin.mp.api.WxMpService;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateData;
import me.chanjar.weixin.mp.bean.template.WxMpTemplateMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.ConversionService;
import org.springframework.lang.Nullable;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 模板消息
 *
 */
@Service
public class MpTemplateSdk extends CrudService<MpTemplate, Long> implements MqService<WxMpTemplateMessage> {

    private static final Logger log = LoggerFactory.getLogger(MpTemplateSdk.class);

    @Autowired
    private MqSdk mqSdk;

    @Autowired
    private WxMpService wxMpService;

    @Autowired
    private MpProperties properties;

    @Autowired
    private MpTemplateRepository mpTemplateRepository;

    @Autowired
    private ConversionService conversionService;

    @Autowired
    private CoreSdk coreSdk;

    @Autowired(required = false)
    private List<MpTemplateInfo> mpTemplateInfoList;

    /**
     * 初始化微信模板消息
     *
     */
    @Transactional
    public MpTemplate initMpTemplate(MpTemplateInfo mpTemplateInfo) {
        // The two built-in names are always appended, adding a comma only when one is missing:
        // "a,b" and "a,b," both become "a,b,访问域名,当前时间".
        String args = mpTemplateInfo.getArgs() + (mpTemplateInfo.getArgs().endsWith(",")?"":",") + "访问域名,当前时间";
        // A new row is saved with the extended args, while an existing row keeps its stored fields
        // and only gets args overwritten on the returned object.
        MpTemplate mpTemplate = mpTemplateRepository.getByCode(mpTemplateInfo.getCode()).orElseGet(() -> {
            MpTemplate vo = new MpTemplate();
            vo.setCode(mpTemplateInfo.getCode());
            vo.setArgs(args);
            vo.setName(mpTemplateInfo.getText());
            vo.setWxCode(mpTemplateInfo.getWxCode());
            save(vo);
            return vo;
        });
        mpTemplate.setArgs(args);
        return mpTemplate;
    }

    /**
     * 同步微信模板消息
     *
     */
    @Transactional
    public void completeTemplate(MpTemplate mpTemplate) {
        // Without a wxCode there is nothing to register, so the template is left without a WeChat
        // id.
        if (StringUtils.isBlank(mpTemplate.getWxCode())) return;
        // Another stored template with the same wxCode and a wxId already set is reused, so the
        // same code is not registered twice.
        MpTemplate template = getFirstByWxCodeAndWxId(mpTemplate.getWxCode());
        if (template!=null) {
            mpTemplate.setWxId(template.getWxId());
            mpTemplate.setWxTitle(template.getWxTitle());
            mpTemplate.setWxContent(template.getWxContent());
        } else {
            try {
                // addTemplate returns the new id, and the private-template list is then searched
                // for that id to fill in title and content. If it is not found, those two fields
                // stay as they were.
                String templateId = wxMpService.getTemplateMsgService().addTemplate(mpTemplate.getWxCode());
                mpTemplate.setWxId(templateId);
                wxMpService.getTemplateMsgService().getAllPrivateTemplate().stream()
                        .filter(it -> Objects.equals(templateId, it.getTemplateId()))
                        .findAny().ifPresent(it -> {
                    mpTemplate.setWxTitle(it.getTitle());
                    mpTemplate.setWxContent(it.getContent());
                });
            } catch (WxErrorException e) {
                // The passed template is only modified in memory here, and a failure aborts the
                // surrounding transaction through FrameException.
                throw FrameException.of("同步模板失败:" + e.getMessage(), e);
            }
        }

    }

    @Nullable
    public MpTemplate getFirstByWxCodeAndWxId(String wxCode) {
        return mpTemplateRepository.getFirstByWxCodeAndWxIdNotNull(wxCode);
    }

    public List<MpTemplateInfo> getMpTemplateInfoList() {
        // With no MpTemplateInfo beans the list is not injected and stays null, so callers get an
        // empty list instead.
        return mpTemplateInfoList==null?Collections.emptyList():mpTemplateInfoList;
    }

    /**
     * 发布微信模板消息
     */
    public void postTemplateMsg(MpTemplateInfo mpTemplateInfo, String toUserOpenId, Map<String, ?> args) {
        // Every arg the bean declares must be a key of args. The two built-ins that initMpTemplate
        // appends, 访问域名 and 当前时间, are filled below unless the caller passes them.
        List<String> loseArgs = Arrays.stream(mpTemplateInfo.getArgs().split(",")).filter(it -> !args.containsKey(it)).collect(Collectors.toList());
        // Missing names are reported together, for example args "a,b" with map {a:1} gives [b].
        if (!loseArgs.isEmpty()) {
            throw new FrameException(String.format("没有为公众号消息模板[%s]，提供变量:%s", mpTemplateInfo.getCode(), loseArgs));
        }
        // Only an enabled row with this code is used. The info bean supplies the code and the
        // required arg names, and the row supplies the texts and WeChat ids.
        MpTemplate template = mpTemplateRepository.getFirstByCodeAndIsDisableFalse(mpTemplateInfo.getCode());
        if (template==null) {
            throw new FrameException(String.format("公众号消息模板代码[%s]不存在", mpTemplateInfo.getCode()));
        }
        // A missing WeChat id only logs a warning and returns here, unlike the other overload,
        // which throws for the same case.
        if (StringUtils.isBlank(template.getWxId())) {
            log.warn("由于微信模板id为空,[消息{}]发送给[用户{}]失败:{}", mpTemplateInfo.getCode(), toUserOpenId, args);
            return;
        }
        if (StringUtils.isBlank(toUserOpenId)) {
            throw new FrameException("模板消息发送失败,openId为空");
        }
        Function<Map.Entry, String> keyFunction = (it) -> "{" + it.getKey() + "}";
        // Every value goes through ConversionService, and String.valueOf turns a null result into
        // "null", so toMap never sees a null value.
        Function<Map.Entry, String> valFunction = (it) -> String.valueOf(conversionService.convert(it.getValue(), String.class));
        // Keys are wrapped in braces, so {name: 5} becomes {"{name}": "5"}, which matches the
        // placeholder text used in the stored template fields.
        Map<String, String> targetArgs = args.entrySet().stream().collect(Collectors.toMap(keyFunction, valFunction));
        // putIfAbsent lets a caller-supplied 访问域名 or 当前时间 win over the defaults.
        targetArgs.putIfAbsent("{访问域名}", coreSdk.getOrigin());
        targetArgs.putIfAbsent("{当前时间}", conversionService.convert(LocalDateTime.now(), String.class));
        postTemplateMsg(template, toUserOpenId, targetArgs);
    }

    /**
     * 发布微信模板消息
     */
    public void postTemplateMsg(MpTemplate template, String toUserOpenId, Map<String, String> args) {
        // Callers of this overload must have resolved the WeChat id already, because the message
        // carries no other template reference.
        if (StringUtils.isBlank(template.getWxId())) throw new FrameException("微信模板id为空");

        WxMpTemplateMessage wxMpTemplateMessage = new WxMpTemplateMessage();
        wxMpTemplateMessage.setTemplateId(template.getWxId());
        wxMpTemplateMessage.setToUser(toUserOpenId);
        // url and the mini-program path get the same placeholder substitution as the data fields.
        // Only the value is used, and the name passed is discarded.
        wxMpTemplateMessage.setUrl(wxMpTemplateDataOf("url", template.getUrl(), args).getValue());
        if (StringUtils.isNotBlank(template.getMaAppid())) {
            WxMpTemplateMessage.MiniProgram miniProgram = new WxMpTemplateMessage.MiniProgram();
            miniProgram.setAppid(template.getMaAppid());
            miniProgram.setPagePath(wxMpTemplateDataOf("path", template.getMaPagePath(), args).getValue());
            wxMpTemplateMessage.setMiniProgram(miniProgram);
        }
        // Seven data entries are always sent, including those whose template text is null.
        // wxMpTemplateDataOf leaves those values null.
        wxMpTemplateMessage.setData(Arrays.asList(
                wxMpTemplateDataOf("first", template.getFirst(), args),
                wxMpTemplateDataOf("keyword1", template.getKeyword1(), args),
                wxMpTemplateDataOf("keyword2", template.getKeyword2(), args),
                wxMpTemplateDataOf("keyword3", template.getKeyword3(), args),
                wxMpTemplateDataOf("keyword4", template.getKeyword4(), args),
                wxMpTemplateDataOf("keyword5", template.getKeyword5(), args),
                wxMpTemplateDataOf("remark", template.getRemarks(), args)
        ));
        // Nothing is sent to WeChat here. The message is only queued and is delivered later by
        // onMessage on the consumer side.
        mqSdk.send(properties.getTemplateQueue(), wxMpTemplateMessage);
    }

    /**
     * Retries happen only when an exception escapes, that is the final else branch or a runtime
     * failure. The wait starts at 3 ms and grows 1.5 times per attempt, and the retry only works
     * when the method is called through the Spring proxy.
     */
    @Retryable(backoff = @Backoff(delay = 3, multiplier = 1.5))
    public void sendWxMpTemplateMessage(WxMpTemplateMessage wxMpTemplateMessage) {
        // A message without a template id is logged and dropped instead of being sent or retried.
        if (StringUtils.isBlank(wxMpTemplateMessage.getTemplateId())) {
            log.warn("模板消息发送失败，templateId为空:" + wxMpTemplateMessage.toJson());
            return;
        }
        try {
            wxMpService.getTemplateMsgService().sendTemplateMsg(wxMpTemplateMessage);
        } catch (WxErrorException e) {
            // The five listed error codes are logged as warnings and swallowed, so they are
            // neither retried nor reported to the caller.
            if (e.getError().getErrorCode()==40164) {
                log.warn("模板消息发送失败，当前ip未添加到微信ip白名单中:"+ e.getMessage());
            } else if (e.getError().getErrorCode()==40003) {
                log.warn("模板消息发送失败，openId无效:"+ e.getMessage());
            } else if (e.getError().getErrorCode()==43004) {
                log.warn("模板消息发送失败，用户未关注公众号:"+ e.getMessage());
            } else if (e.getError().getErrorCode()==41002) {
                log.warn("模板消息发送失败，appId错误:"+ e.getMessage());
            } else if (e.getError().getErrorCode()==40037) {
                log.warn("模板消息发送失败，模板不存在:"+ e.getMessage());
            } else {
                throw FrameException.of("模板消息发送失败:" + wxMpTemplateMessage.toJson(), e);
            }
        }
    }

    private WxMpTemplateData wxMpTemplateDataOf(String name, String templateValue, Map<String, String> args) {
        WxMpTemplateData data = new WxMpTemplateData();
        data.setName(name);
        data.setValue(templateValue);
        // A null template text stays null instead of going through the replacements.
        if (templateValue==null) return data;
        // Each non-null argument replaces every occurrence of its {key} in turn, in the map's
        // iteration order, so "Hi {name}" with {"{name}": "Tom"} becomes "Hi Tom".
        args.entrySet().stream().filter(it -> it.getValue()!=null)
                .forEach(it->data.setValue(data.getValue().replace(it.getKey(), it.getValue())));
        return data;
    }

    @Override
    public void onMessage(WxMpTemplateMessage data) {
        try {
            // The bean is fetched from Spring instead of calling this, because a self-call would
            // bypass the proxy that applies @Retryable.
            SpringUtils.getBean(getClass()).sendWxMpTemplateMessage(data);
        } catch (Exception e) {
            // Any failure left after retries is only logged, so the queue consumer never sees an
            // exception.
            log.error("模板消息发送失败:" + e.getMessage(), e);
        }
    }

    @Override
    public String getQueueName() {
        // This is the same queue postTemplateMsg publishes to, so this bean consumes its own
        // messages.
        return properties.getTemplateQueue();
    }
}
