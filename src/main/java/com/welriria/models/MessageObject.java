/*
 * Plain bean for one chat message: its text, sender id and name, status, and creation and update
 * times as longs. Each of its eight fields has a getter and setter, so database and Gson mapping
 * can fill it by name.
 */
package com.welriria.models;

/**
 * A chat message, message/&lt;chatId&gt;/&lt;messageId&gt;; the id is the node's key.
 */
public class MessageObject {

    /**
     * The ids stay null after mapping unless the stored node holds them or the caller sets them
     * from the path keys.
     */
    private String messageId;
    private String chatId;
    /**
     * Both dates are longs that default to 0 when absent; their unit is whatever the writer
     * stored.
     */
    private long createDate;
    private String message;
    private String senderId;
    private String senderName;
    private String status;
    private long updateDate;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
}
