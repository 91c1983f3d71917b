/*
 * Groups the request DTOs of the WeCom endpoints inside an interface used purely as a namespace.
 * Nested classes of an interface are implicitly public and static, so they are built as
 * CpBaseDto.LoginDto and so on. Lombok @Data generates accessors. The @NotBlank constraints are
 * enforced only where the controller parameter is marked @Valid.
 */
package com.prilalix.frame.wx.cp.api;

import com.prilalix.frame.jpa.dto.IEnum;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.persistence.Converter;
import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

public interface CpBaseDto {

    @ApiModel("CpBaseDto.LoginDto")
    @Data
    class LoginDto {
        @NotBlank
        @ApiModelProperty("企业微信登录code")
        private String code;
        @ApiModelProperty("推荐人码")
        private Long parentId;
    }

    @ApiModel("CpBaseDto.SendMsgDto")
    @Data
    class SendMsgDto {
        @ApiModelProperty("接收消息的用户列表,userIdList、partyList、tagList 三选一")
        private List<String> userIdList;
        @ApiModelProperty("接收消息的部门列表,userIdList、partyList、tagList 三选一")
        private List<String> partyList;
        @ApiModelProperty("接收消息的tag列表,userIdList、partyList、tagList 三选一")
        private List<String> tagList;
        @ApiModelProperty(value = "是否保密,默认false", example = "false")
        private boolean safe = false;
    }

    @ApiModel("CpBaseDto.CodeUrlDto")
    @Data
    class CodeUrlDto {
        @NotBlank
        @ApiModelProperty("重定向链接，即接收code的页面链接")
        private String redirectUri;

        @Getter
        @AllArgsConstructor
        public enum ScopeType implements IEnum {
            /**
             * The constructor arguments fill text, value and apiValue in order, so this constant
             * has value "1" and apiValue "snsapi_base".
             */
            SNSAPI_BASE("静默授权，可获取成员的基础信息","1","snsapi_base"),
            SNSAPI_USERINFO("静默授权，可获取成员的详细信息，但不包含手机、邮箱", "2", "snsapi_userinfo"),
            SNSAPI_PRIVATEINFO("手动授权，可获取成员的详细信息，包含手机、邮箱。", "3", "snsapi_privateinfo"),
            ;

            private String text;
            private String value;
            private String apiValue;

            @Converter(autoApply = true)
            static public class InnerConverter extends IEnum.InnerConverter<ScopeType> {
            }
        }
    }
}
