/*
 * Click listener that carries a row position. Adapters set the position with setPosition during
 * binding, and getPosition returns it.
 */
package com.teltario.aicam.aicam_android.Entity.settings;

import android.view.View;

public class PositionClickListener implements View.OnClickListener{
    /**
     * Stays -1 until setPosition is called.
     */
    private int position = -1;

    public int getPosition(){
        return this.position;
    }

    public void setPosition(int pos){
        this.position = pos;
    }

    /**
     * Does nothing here. A subclass supplies the click behaviour and can read getPosition.
     */
    @Override
    public void onClick(View v) {
        // empty method.
    }
}
