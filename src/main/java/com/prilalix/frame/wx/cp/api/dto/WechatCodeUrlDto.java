/*
 * Request body carrying the page URI that will receive an OAuth code. It also defines a scope enum
 * whose members each pair a display text, a stored value and the scope string sent to the WeChat
 * API.
 */
package com.prilalix.frame.wx.cp.api.dto;

import com.prilalix.frame.jpa.dto.IEnum;

import io.swagger.annotations.ApiModelProperty;

import javax.persistence.Converter;
import javax.validation.constraints.NotBlank;

import lombok.Data;
import lombok.Getter;

@Data
public class WechatCodeUrlDto {

    @NotBlank
    @ApiModelProperty(value = "重定向链接，即接收code的页面链接", required = true, example="http://baidu.com/wxCode")
    private String redirectUri;

    public enum ScopeType implements IEnum {
        /**
         * Each member's value ("1", "2", "3") is what IEnum and the converter work with, while
         * apiValue ("snsapi_base" and so on) is the scope string used in the authorization
         * request.
         */
        SNSAPI_BASE("静默授权，可获取成员的基础信息", "1", "snsapi_base"),
        SNSAPI_USERINFO("静默授权，可获取成员的详细信息，但不包含手机、邮箱", "2", "snsapi_userinfo"),
        SNSAPI_PRIVATEINFO("手动授权，可获取成员的详细信息，包含手机、邮箱。", "3", "snsapi_privateinfo");

        private String text;
        private String value;
        /**
         * Only apiValue gets a Lombok getter; text and value are exposed through the IEnum
         * overrides below.
         */
        @Getter
        private String apiValue;

        ScopeType(String text, String value, String apiValue) {
            this.text = text;
            this.value = value;
            this.apiValue = apiValue;
        }

        @Override
        public String getText() {
            return this.text;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        /**
         * autoApply makes JPA use this converter for every ScopeType entity attribute without a
         * per-field annotation; the mapping itself is inherited from IEnum.InnerConverter.
         */
        @Converter(autoApply = true)
        public static class InnerConverter extends IEnum.InnerConverter<ScopeType> {
        }
    }



}
