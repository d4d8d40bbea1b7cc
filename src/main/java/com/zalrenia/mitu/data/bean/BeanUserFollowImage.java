/*
 * An image in a feed with its key, URL, MIME type, content, poster phone, time and the commentSum
 * and zanSum counts; every field is a plain settable property, and BeanImageDetail extends this
 * class.
 */
package com.zalrenia.mitu.data.bean;

public class BeanUserFollowImage {

    private String key;
    private String url;
    private String mimeType;
    private String content;
    private String phone;
    /**
     * time is a String here, while BeanGalleryListImage and BeanUserInfoAlbum keep their times as
     * a long.
     */
    private String time;
    /**
     * Both counts read 0 until a setter stores a value.
     */
    private int commentSum;
    private int zanSum;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getCommentSum() {
        return commentSum;
    }

    public void setCommentSum(int commentSum) {
        this.commentSum = commentSum;
    }

    public int getZanSum() {
        return zanSum;
    }

    public void setZanSum(int zanSum) {
        this.zanSum = zanSum;
    }

}
