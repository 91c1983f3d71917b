/*
 * Active only when frame.ocr.tencent.app-id is set to something other than false; it then binds
 * OcrProperties and eagerly scans the ocr package.
 */
package com.prilalix.frame.ocr.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty("frame.ocr.tencent.app-id")
@EnableConfigurationProperties({OcrProperties.class})
@ComponentScan(value = {"com.prilalix.frame.ocr"}, lazyInit = false)
public class OcrAutoConfiguration {
}
