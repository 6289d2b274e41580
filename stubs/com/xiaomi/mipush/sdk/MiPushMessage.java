// Stand-in for Xiaomi's MiPush SDK message, which no registry serves.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {

    private final String content;
    private final String messageId;

    MiPushMessage(String content, String messageId) {
        this.content = content;
        this.messageId = messageId;
    }

    public String getContent() {
        return content;
    }

    public String getMessageId() {
        return messageId;
    }
}
