/*
 * An album row for choosing where an image belongs: seqNo, name, headImage and phone are fixed by
 * the constructor, and only checked can change, which SetImageFromAdapter reads back to collect
 * the picked albums.
 */
package com.zalrenia.mitu.data.bean;

public class BeanSetImageFromGallery {

    private int seqNo;
    private String name;
    private String headImage;
    private String phone;
    private boolean checked;

    public BeanSetImageFromGallery(int seqNo, String name, String headImage, String phone, boolean checked) {
        this.seqNo = seqNo;
        this.name = name;
        this.headImage = headImage;
        this.phone = phone;
        this.checked = checked;
    }

    public int getSeqNo() {
        return seqNo;
    }

    public String getName() {
        return name;
    }

    public String getHeadImage() {
        return headImage;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

}
