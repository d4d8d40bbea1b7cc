/*
 * Plain data holder for gallery results: an image total, a flag for whether another page follows,
 * and lists of auth and image entries, each reached only through its getter and setter.
 */
package com.zalrenia.mitu.data.bean;

import java.util.List;

public class BeanGallery {

    /**
     * Stored as given; nothing here checks it against the size of list.
     */
    private int imageSum;
    private boolean nextPage;
    private List<BeanGalleryListAuth> auth;
    private List<BeanGalleryListImage> list;

    public List<BeanGalleryListImage> getList() {
        return list;
    }

    public void setList(List<BeanGalleryListImage> list) {
        this.list = list;
    }

    public List<BeanGalleryListAuth> getAuth() {
        return auth;
    }

    public void setAuth(List<BeanGalleryListAuth> auth) {
        this.auth = auth;
    }

    public int getImageSum() {
        return imageSum;
    }

    public void setImageSum(int imageSum) {
        this.imageSum = imageSum;
    }

    public boolean isNextPage() {
        return nextPage;
    }

    public void setNextPage(boolean nextPage) {
        this.nextPage = nextPage;
    }

}
