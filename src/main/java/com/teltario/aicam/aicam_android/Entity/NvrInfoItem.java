/*
 * Row model for the personal cloud login: three text values fixed at construction and a click
 * listener for each field.
 */
package com.teltario.aicam.aicam_android.Entity;

import android.view.View;

/**
 * The personal cloud (NVR) login row (type 14, NvrInfoAdapter): account, password and the
 * camera's IP address.
 */
public class NvrInfoItem extends ActionItem {
    /**
     * Account, password and IP are set only by the constructor; there is no setter for them.
     */
    private String account;
    private String password;
    private String ip;
    /**
     * Each listener getter returns null until its listener is assigned.
     */
    private View.OnClickListener accountClickListener;
    private View.OnClickListener passwordClickListener;
    private View.OnClickListener ipClickListener;

    public NvrInfoItem(String title, int itemType, String account, String password, String ip) {
        super(title, itemType);
        this.account = account;
        this.password = password;
        this.ip = ip;
    }

    public String getAccount() {
        return this.account;
    }

    public String getPassword() {
        return this.password;
    }

    public String getIp() {
        return this.ip;
    }

    public View.OnClickListener getAccountClickListener() {
        return this.accountClickListener;
    }

    public View.OnClickListener getPasswordClickListener() {
        return this.passwordClickListener;
    }

    /**
     * Replaces any earlier password listener; only the last one set is returned.
     */
    public void setPasswordClickListener(View.OnClickListener listener) {
        this.passwordClickListener = listener;
    }

    public View.OnClickListener getIpClickListener() {
        return this.ipClickListener;
    }
}
