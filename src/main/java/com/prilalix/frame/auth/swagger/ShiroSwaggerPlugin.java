/*
 * Springfox plugin that puts a summary of an endpoint's Shiro access annotations in front of its
 * API notes. It checks, in a fixed order, login, permissions, roles, guest-only and
 * authentication. For each one found it appends one CRLF-terminated tag, then the existing notes,
 * and writes the result back as the operation's notes.
 */
package com.prilalix.frame.auth.swagger;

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
public class ShiroSwaggerPlugin implements OperationBuilderPlugin {

    @Override
    public void apply(OperationContext context) {
        // Context comment: this result is not kept. The notes are read again through a new build
        // before the end.
        context.operationBuilder().build();
        StringBuilder stringBuilder = new StringBuilder();

        //是否需要登录
        List<RequiresUser> allAnnotations =  context.findAllAnnotations(RequiresUser.class);
        if (!allAnnotations.isEmpty()) {
            stringBuilder.append("[要求登录]\r\n");
        }

        //是否需要权限
        List<RequiresPermissions> permissionsList = context.findAllAnnotations(RequiresPermissions.class);
        if (!permissionsList.isEmpty()) {
            // Only the first annotation found is described, so any more permission annotations on
            // the same operation are left out.
            String values[] = permissionsList.get(0).value();
            Logical logical =  permissionsList.get(0).logical();
            // Values are joined with " + " when all are required (AND) and with " 或 " otherwise.
            String msg = CollectionUtils.joinToString(Arrays.asList(values),
                    logical == Logical.AND ? " + " : " 或 ", "[要求权限:", "]");
            stringBuilder.append(msg).append("\r\n");
        }

        //是否需要角色
        List<RequiresRoles> roles = context.findAllAnnotations(RequiresRoles.class);
        if (!roles.isEmpty()) {
            String[] values = roles.get(0).value();
            Logical logical = roles.get(0).logical();
            String msg = CollectionUtils.joinToString(Arrays.asList(values),
                    logical == Logical.AND ? " + " : " 或 ", "[要求角色:", "]");
            stringBuilder.append(msg).append("\r\n");
        }

        //是否不需要登录
        List<RequiresGuest> guest = context.findAllAnnotations(RequiresGuest.class);
        if (!guest.isEmpty()) {
            stringBuilder.append("[要求不登录]\r\n");
        }

        //是否需要认证
        List<RequiresAuthentication> auth = context.findAllAnnotations(RequiresAuthentication.class);
        if (!auth.isEmpty()) {
            stringBuilder.append("[要求认证]\r\n");
        }

        // Empty only when none of the five annotation types was found, so every operation shows
        // some access line.
        if (stringBuilder.length() == 0) {
            stringBuilder.append("[无权限要求]\r\n");
        }
        // Existing notes follow the tags. Null notes become an empty string instead of the text
        // "null".
        stringBuilder.append(Objects.toString(context.operationBuilder().build().getNotes(), ""));

        context.operationBuilder().notes(stringBuilder.toString());
    }

    @Override
    public boolean supports(DocumentationType documentationType) {
        // Applies to every documentation type, so all generated specs get these notes.
        return true;
    }
}
