/*
 * One album in a user's profile: seqNo, name, owner phone, head comment, head image, medal list,
 * two image lists, time and skey, each a plain settable property with no logic.
 */
package com.zalrenia.mitu.data.bean;

import java.util.ArrayList;
import java.util.List;

public class BeanUserInfoAlbum {

    private int seqNo;
    private String name;
    private String phone;
    private String headComment;
    private String headimage;
    /**
     * medal alone starts as an empty list, and its getter and setter use the concrete ArrayList
     * type, unlike the List-typed imageList and unAuthImage, which stay null until set.
     */
    private ArrayList<String> medal = new ArrayList<>();
    private List<String> imageList;
    /**
     * unAuthImage is a second list of image strings, kept apart from imageList.
     */
    private List<String> unAuthImage;
    /**
     * time is a long, like BeanGalleryListImage's and unlike BeanUserFollowImage's String time.
     */
    private long time;
    private String skey;

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getHeadComment() {
        return headComment;
    }

    public void setHeadComment(String headComment) {
        this.headComment = headComment;
    }

    public String getHeadimage() {
        return headimage;
    }

    public void setHeadimage(String headimage) {
        this.headimage = headimage;
    }

    public ArrayList<String> getMedal() {
        return medal;
    }

    public void setMedal(ArrayList<String> medal) {
        this.medal = medal;
    }

    public List<String> getImageList() {
        return imageList;
    }

    public void setImageList(List<String> imageList) {
        this.imageList = imageList;
    }

    public List<String> getUnAuthImage() {
        return unAuthImage;
    }

    public void setUnAuthImage(List<String> unAuthImage) {
        this.unAuthImage = unAuthImage;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getSkey() {
        return skey;
    }

    public void setSkey(String skey) {
        this.skey = skey;
    }

}
