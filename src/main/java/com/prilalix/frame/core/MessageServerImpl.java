/*
 * Resolves message codes through the injected HierarchicalMessageSource and gives it a fallback
 * parent built at startup. The parent eagerly reads every properties file whose name contains
 * "messages" under META-INF in any classpath root, and exposes them as common messages for all
 * locales. init must run after injection, which @PostConstruct guarantees, so that the parent is
 * in place before the first lookup. An unknown code resolves to itself rather than failing, and an
 * unreadable message file stops startup with a FrameException.
 */
package com.prilalix.frame.core;

import com.prilalix.frame.core.exception.FrameException;
import com.prilalix.frame.core.utils.ResourceUtils;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.PropertiesFactoryBean;
import org.springframework.context.HierarchicalMessageSource;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
public class MessageServerImpl implements MessageSdk {
    private static final Logger log = LoggerFactory.getLogger(MessageServerImpl.class);

    @Autowired
    private HierarchicalMessageSource messageSource;

    @PostConstruct
    public void init() {
        // Codes missing from the injected source are looked up in the classpath message files from
        // here on.
        this.messageSource.setParentMessageSource(new MessageSourceImpl());
    }

    @Override
    public String getMsg(Locale locale, String code, Object... args) {
        // The code is also passed as the default message, so an unknown code such as
        // "sys.access.limited" comes back unchanged instead of throwing.
        return messageSource.getMessage(code, args, code, locale);
    }

    public static class MessageSourceImpl extends ReloadableResourceBundleMessageSource {

        private final static String MESSAGE_DIR = "classpath*:/META-INF/";
        /**
         * classpath*: searches every classpath root, so matching files in several jars all load,
         * e.g. META-INF/app-messages.properties.
         */
        private final static String MESSAGE_PATH_PREFIX = MESSAGE_DIR + "*messages*";
        private final static String MESSAGE_PATH = MESSAGE_PATH_PREFIX + ".properties";


        public MessageSourceImpl() {
            setDefaultEncoding("UTF-8");

            setUseCodeAsDefaultMessage(true);

            // Loading runs in the constructor, so a read failure aborts construction of the parent
            // source.
            loadMessageProperties();
        }

        private void loadMessageProperties() {
            try {
                Resource[] resources = ResourceUtils.getResourcesByWildcard(MESSAGE_PATH);
                PropertiesFactoryBean properties = new PropertiesFactoryBean();
                properties.setLocations(resources);
                // Host files may hold plain UTF-8 text; unicode escapes read the same either way.
                properties.setFileEncoding("UTF-8");
                properties.afterPropertiesSet();
                // The merged properties are used for every locale, beneath any locale-specific
                // bundles this source might resolve.
                setCommonMessages(properties.getObject());
                for (Resource resource : resources) {
                    String fileName = resource.getFilename();
                    log.info("加载配置信息文件[{}]成功。", fileName);
                }
            } catch (IOException e) {
                throw FrameException.of("加载消息:" + e.getMessage(), e);
            }
        }
    }
}
