package com.zalrenia.mitu.data.bean;

import android.text.TextUtils;

public class BeanFan {

    private String name;
    private String phone;
    private boolean isAdmin;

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

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    /**
     * Fans are the same person when their phones match, so a list can drop the current user.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BeanFan && TextUtils.equals(phone, ((BeanFan) o).phone);
    }

    @Override
    public int hashCode() {
        return phone == null ? 0 : phone.hashCode();
    }
}
