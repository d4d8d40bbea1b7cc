/*
 * A contact in a pickable list: name and phone are fixed at construction, isChecked tracks whether
 * it is selected, and letters is a separate string that stays null until setLetters is called.
 */
package com.zalrenia.mitu.data.bean;

public class BeanFriend {

    private String name;
    private String phone;
    private boolean isChecked;
    private String letters;

    public BeanFriend(String name, String phone, boolean isChecked) {
        this.name = name;
        this.phone = phone;
        this.isChecked = isChecked;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getLetters() {
        return letters;
    }

    public void setLetters(String letters) {
        this.letters = letters;
    }

}
