/*
 * One comment on an image: the commenter's phone, the text and the time, all plain String
 * properties that are null until set.
 */
package com.zalrenia.mitu.data.bean;

public class BeanComment {

    private String phone;
    private String content;
    private String time;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

}
