/*
 * Prepends a summary of Shiro access annotations, and any ApiRet return note, to each Swagger
 * operation's notes. apply checks RequiresUser, RequiresPermissions, RequiresRoles, RequiresGuest
 * and RequiresAuthentication in that fixed order. It adds one bracketed, CRLF-ended line for each
 * annotation found, then appends the existing notes and writes the combined text back.
 */
package com.prilalix.frame.swagger;

import com.prilalix.frame.core.utils.CollectionUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.shiro.authz.annotation.Logical;
import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.apache.shiro.authz.annotation.RequiresGuest;
import org.apache.shiro.authz.annotation.RequiresPermissions;
import org.apache.shiro.authz.annotation.RequiresRoles;
import org.apache.shiro.authz.annotation.RequiresUser;
import org.springframework.stereotype.Component;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.OperationBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;

@Component
public class ShiroOperationBuilderPlugin implements OperationBuilderPlugin {

    @Override
    public void apply(OperationContext context) {
        context.operationBuilder().build();
        StringBuilder stringBuilder = new StringBuilder();
        List<RequiresUser> allAnnotations = context.findAllAnnotations(RequiresUser.class);
        if (!allAnnotations.isEmpty()) {
            stringBuilder.append("[要求登录]\r\n");
        }
        List<RequiresPermissions> permissionsList = context.findAllAnnotations(RequiresPermissions.class);
        if (!permissionsList.isEmpty()) {
            // Only the first annotation found is used; values join with " + " for Logical.AND and
            // " 或 " otherwise, so {"a","b"} with AND gives "[要求权限:a + b]".
            String[] values = permissionsList.get(0).value();
            Logical logical = permissionsList.get(0).logical();
            String msg = CollectionUtils.joinToString(Arrays.asList(values), logical == Logical.AND ? " + " : " 或 ", "[要求权限:", "]");
            stringBuilder.append(msg).append("\r\n");
        }
        List<RequiresRoles> roles = context.findAllAnnotations(RequiresRoles.class);
        if (!roles.isEmpty()) {
            // Roles follow the same joining rule as permissions, with the 要求角色 label.
            String[] values = roles.get(0).value();
            Logical logical = roles.get(0).logical();
            String msg = CollectionUtils.joinToString(Arrays.asList(values), logical == Logical.AND ? " + " : " 或 ", "[要求角色:", "]");
            stringBuilder.append(msg).append("\r\n");
        }
        List<RequiresGuest> guest = context.findAllAnnotations(RequiresGuest.class);
        if (!guest.isEmpty()) {
            stringBuilder.append("[要求不登录]\r\n");
        }
        List<RequiresAuthentication> auth = context.findAllAnnotations(RequiresAuthentication.class);
        if (!auth.isEmpty()) {
            stringBuilder.append("[要求认证]\r\n");
        }

        // The fallback line appears only when none of the five Shiro checks matched, so an ApiRet
        // alone does not suppress it.
        if (stringBuilder.length() == 0) {
            stringBuilder.append("[无权限要求]\r\n");
        }

        List<ApiRet> ret = context.findAllAnnotations(ApiRet.class);
        if (!ret.isEmpty()) {
            // Only the first ApiRet value is shown, on its own line after the access lines.
            stringBuilder.append("[返回属性:").append(ret.get(0).value()).append("]\r\n");
        }

        // Existing notes come after the generated lines, and null notes count as empty.
        stringBuilder.append(Objects.toString(context.operationBuilder().build().getNotes(), ""));

        // The combined text replaces the operation's notes.
        context.operationBuilder().notes(stringBuilder.toString());
    }

    @Override
    public boolean supports(DocumentationType documentationType) {
        return true;
    }
}
