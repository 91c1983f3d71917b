/*
 * Springfox operation plugin, active for every documentation type, that prepends "[返回属性:value]"
 * and a CRLF to the existing notes of any operation carrying @ApiRet.
 */
package com.prilalix.frame.doc.swagger;

import com.prilalix.frame.doc.annotation.ApiRet;

import java.util.List;

import org.springframework.stereotype.Component;

import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spi.service.OperationBuilderPlugin;
import springfox.documentation.spi.service.contexts.OperationContext;

/**
 * @ApiRet 插件
 */

@Component
public class ApiRetSwaggerPlugin implements OperationBuilderPlugin {
    @Override
    public void apply(OperationContext context) {
        List<ApiRet> ret = context.findAllAnnotations(ApiRet.class);
        if (!ret.isEmpty()) {
            // Only the first annotation found is used, and the notes built so far are kept after
            // it; for example, notes "x" with value "sex" become "[返回属性:sex]\r\nx".
            String newNotes = "[返回属性:" + ret.get(0).value() + "]\r\n" + context.operationBuilder().build().getNotes();
            context.operationBuilder().notes(newNotes);
        }
    }

    @Override
    public boolean supports(DocumentationType documentationType) {
        return true;
    }
}
