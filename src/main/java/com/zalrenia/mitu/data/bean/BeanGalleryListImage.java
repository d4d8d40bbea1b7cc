/*
 * An image in an album list: key, URL, MIME type, owner phone, text content, time and an auth
 * flag. The no-argument constructor leaves every field at its default for setters to fill, while
 * the three-argument one sets only key, URL and isAuth, leaving the rest null or 0.
 */
package com.zalrenia.mitu.data.bean;

public class BeanGalleryListImage {

    private String key;
    private String url;
    private String mimeType;
    private String phone;
    private String content;
    /**
     * time is a long here, unlike the String time held by BeanUserFollowImage.
     */
    private long time;
    private boolean isAuth;

    public BeanGalleryListImage() {
    }

    public BeanGalleryListImage(String key, String url, boolean isAuth) {
        this.key = key;
        this.url = url;
        this.isAuth = isAuth;
    }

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

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isAuth() {
        return isAuth;
    }

    public void setIsAuth(boolean isAuth) {
        this.isAuth = isAuth;
    }

}
