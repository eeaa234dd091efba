package com.example.hp.schoolsoft.GetterSetter;

/** One chat message as the server's JSON gives it. messageJustNow marks a picture sent from this device. */
public class Chatting_Getset {
    private String message, type, to, from, time, image;
    private transient boolean messageJustNow;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getFrom() {
        return from;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isMessageJustNow() {
        return messageJustNow;
    }

    public void setMessageJustNow(boolean messageJustNow) {
        this.messageJustNow = messageJustNow;
    }
}
