/*
 * Gives static access to the MessageSdk bean from the Spring context; the bean lookup is handed to
 * Lazy and reached through getMessageServer, which Bizs uses to resolve error messages.
 */
package com.prilalix.frame.core.utils;

import com.prilalix.frame.core.utils.Lazy;
import com.prilalix.frame.core.MessageSdk;

public class MessageUtils {

    private static Lazy<MessageSdk> messageServer = Lazy.of(() -> SpringUtils.getBean(MessageSdk.class));

    public static MessageSdk getMessageServer() {
        return messageServer.get();
    }

    public static String getMsg(String code, Object... args) {
        return getMessageServer().getMsg(code, args);
    }
}
