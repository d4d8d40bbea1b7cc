/*
 * A user's profile data: phone, album list, medal list and star image, each a plain settable
 * property.
 */
package com.zalrenia.mitu.data.bean;

import java.util.ArrayList;
import java.util.List;

public class BeanUserInfo {

    /**
     * phone, albumList and medal start non-null (an empty string and empty lists), so reads before
     * any setter need no null check; starImage alone starts null, and the setters still accept
     * null.
     */
    private String phone = "";
    private List<BeanUserInfoAlbum> albumList = new ArrayList<>();
    private List<String> medal = new ArrayList<>();
    private String starImage;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public List<BeanUserInfoAlbum> getAlbumList() {
        return albumList;
    }

    public void setAlbumList(List<BeanUserInfoAlbum> albumList) {
        this.albumList = albumList;
    }

    public List<String> getMedal() {
        return medal;
    }

    public void setMedal(List<String> medal) {
        this.medal = medal;
    }

    public String getStarImage() {
        return starImage;
    }

    public void setStarImage(String starImage) {
        this.starImage = starImage;
    }

}
