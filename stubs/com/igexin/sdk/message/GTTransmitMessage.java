// Stand-in for Getui's push SDK pass-through message, which no registry serves.
package com.igexin.sdk.message;

public class GTTransmitMessage {

    private final byte[] payload;
    private final String taskId;
    private final String messageId;
    private final String appid;

    public GTTransmitMessage(byte[] payload, String taskId, String messageId, String appid) {
        this.payload = payload;
        this.taskId = taskId;
        this.messageId = messageId;
        this.appid = appid;
    }

    public byte[] getPayload() {
        return payload;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getAppid() {
        return appid;
    }
}
