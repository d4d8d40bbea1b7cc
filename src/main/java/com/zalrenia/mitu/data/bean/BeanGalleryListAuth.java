/*
 * A key and URL pair, both null until set, with no other state or behaviour.
 */
package com.zalrenia.mitu.data.bean;

public class BeanGalleryListAuth {

    private String key;
    private String url;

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

}
