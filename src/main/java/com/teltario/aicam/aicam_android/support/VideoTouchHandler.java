/*
 * Turns touch gestures on a MediaPlayer into zoom and pan settings on the player's configuration.
 * attachTouchListener installs a listener whose fields carry gesture state from one event to the
 * next. Double tap switches between minZoomPercent and twice that value. Pinch steps the zoom
 * percent by 4. Drags shift the move-mode X and Y percentages. Each applied change ends with
 * player.UpdateView(). minZoomPercent starts at 100, is recomputed from display and video size by
 * refreshMinZoom, and is lowered by pinches that go under it. detachTouchListener removes the
 * listener.
 */
package com.teltario.aicam.aicam_android.support;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.teltario.aicam.aicam_android.Entity.OnSwipeTouchListener;

import veg.mediaplayer.sdk.MediaPlayer;
import veg.mediaplayer.sdk.MediaPlayerConfig;

public class VideoTouchHandler {
    private MediaPlayer player;
    private MediaPlayerConfig config;
    /**
     * Zoom percent treated as fully zoomed out; double tap returns to it, and zooming in uses
     * twice this value.
     */
    private int minZoomPercent = 100;
    private View view;

    public VideoTouchHandler(View view, MediaPlayer player){
        this.player = player;
        // The config reference is taken once here, while the listener writes both through it and
        // through fresh player.getConfig() calls.
        this.config = this.player.getConfig();
        this.view = view;
    }

    /**
     * Scales the display's longer side against the video width: a 1920-pixel display and
     * 1280-pixel-wide video give 1920*100/1280 = 150. The result stays 100 while the player
     * reports no video size.
     */
    private int computeMinZoom(){
        int zoomPercent = 100;
        WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        if(Math.max(player.getVideoWidth(), player.getVideoHeight()) > 0)
            zoomPercent = Math.max(size.x,size.y)*100/player.getVideoWidth();

        return zoomPercent;
    }

    public void attachTouchListener() {



        player.setOnTouchListener(new OnSwipeTouchListener() {

            // lastPinchTime is the System.nanoTime() of the last applied zoom step and is 0 until
            // the first pinch event; the sign of pinchCounter picks zoom in or out.
            long lastPinchTime = 0;
            int pinchCounter = 0;
            // lastX/lastY hold the previous touch point and are -1 between gestures; maxX/maxY
            // cache the display size on the first drag.
            long lastMoveTime = 0;
            int lastX = -1;
            int lastY = -1;
            int diffX = -1;
            int diffY = -1;
            int maxX = -1;
            int maxY = -1;
            // Pan percentages handed to the player, where 50 means centered.
            int moveX = 50;
            int moveY = 50;
            // Unrounded pan position behind moveX and moveY, so small steps add up.
            double panX = 50;
            double panY = 50;
            // Last pan values already sent, so the player is only updated when a rounded value
            // changes; -1 forces the next update.
            int prevMoveX = -1;
            int prevMoveY = -1;

            // Builds the trace line for a gesture event; the line is not written anywhere.
            private void PrintLog(String msg) {
                String line = "[" + getClass().getSimpleName() + "] =OnSwipeTouchListener " + msg;
            }

            @Override
            public void onSingleTap(int x, int y) {
                PrintLog("singleTap " + player.getState());
                view.performClick();
            }

            @Override
            public void onDoubleTap(int x, int y) {
                PrintLog("doubleTap " + player.getState());

                WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                // Converts the tap into display percentages with Y measured from the bottom: (540,
                // 480) on a 1080x1920 display gives x 50 and y 75. These values are only passed to
                // PrintLog.
                int x_percent = Float.valueOf((float)x/size.x*100).intValue();
                int y_percent = Float.valueOf((float)(100) - (float)y/size.y*100).intValue();
                PrintLog("doubleTap x_percent: "+x_percent+" y_percent: "+y_percent);

                // At or above twice the minimum counts as zoomed in, so the tap resets to the
                // minimum and recenters the pan; otherwise it sets twice the minimum and keeps the
                // current pan.
                if(config.getAspectRatioZoomModePercent() >= minZoomPercent*2){
                    PrintLog("doubleTap zoom out");
                    PrintLog("doubleTap zoom out minscale: "+minZoomPercent);
                    config.setAspectRatioZoomModePercent(minZoomPercent);
                    config.setAspectRatioMoveModeX(50);
                    config.setAspectRatioMoveModeY(50);
                }else{
                    PrintLog("doubleTap zoom in");
                    config.setAspectRatioZoomModePercent(minZoomPercent*2);
                }

                // Mode 5 is set on both branches; onTouchMove pans only while the mode is 4 or
                // above.
                config.setAspectRatioMode(5);
                player.UpdateView();
            }

            @Override
            public void onPinchMove(boolean isgrow) {
                PrintLog("pinchMove  isGrow:"+isgrow);


                // The counter moves by one per event and is clamped to -5..5, so several opposite
                // events are needed to flip direction: after five grow events, three shrink events
                // leave it at 2, still zooming in.
                if(isgrow){
                    pinchCounter ++;
                    if (pinchCounter >= 5)
                        pinchCounter = 5;
                }else{
                    pinchCounter --;
                    if (pinchCounter <= -5)
                        pinchCounter = -5;
                }

                PrintLog("pinchMove Growing:"+pinchCounter + "  t:" + lastPinchTime + " t_diff:" + (System.nanoTime() - lastPinchTime));

                // A step is applied only when more than 10 ms (10,000,000 ns) have passed since
                // the last applied step. The very first event only records the time, and events
                // inside the window are dropped.
                if(lastPinchTime != 0 && System.nanoTime() - lastPinchTime > 10000000) {
                    if(pinchCounter>=0){
                        // Zoom in by 4 percent, capped at 300.
                        config.setAspectRatioZoomModePercent((config.getAspectRatioZoomModePercent()+4>300)?300:config.getAspectRatioZoomModePercent()+4);
                    }else{
                        WindowManager wm = (WindowManager)view.getContext().getSystemService(Context.WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        // Zoom out by 4 only while the zoomed video width still covers the display
                        // width; otherwise snap to one above the width-fit value, e.g.
                        // 1080*100/1280+1 = 85 for a 1080-pixel display and 1280-pixel video.
                        if((config.getAspectRatioZoomModePercent()-4)*player.getVideoWidth()>=size.x*100)
                            config.setAspectRatioZoomModePercent(config.getAspectRatioZoomModePercent()-4);
                        else
                            if(player.getVideoWidth()>0)
                                config.setAspectRatioZoomModePercent(size.x*100/player.getVideoWidth()+1);
                            else
                                config.setAspectRatioZoomModePercent(config.getAspectRatioZoomModePercent());
                    }
                    // Copies the zoom into player.getConfig() and selects mode 4 before redrawing.
                    player.getConfig().setAspectRatioZoomModePercent(config.getAspectRatioZoomModePercent());
                    player.getConfig().setAspectRatioMode(4);
                    player.UpdateView();
                    // A pinch that ends under the current minimum becomes the new minimum used by
                    // the next double tap.
                    if(config.getAspectRatioZoomModePercent() < minZoomPercent)
                        minZoomPercent = config.getAspectRatioZoomModePercent();
                    PrintLog("pinchMove ZoomModePercent:"+config.getAspectRatioZoomModePercent() + "  t:" + lastPinchTime + " t_diff:" + (System.nanoTime() - lastPinchTime));
                    lastPinchTime = System.nanoTime();
                } else if(lastPinchTime != 0)
                    return;
                else
                    lastPinchTime = System.nanoTime();
            }

            @Override
            public void onTouchEnd(int x, int y) {
                // After this reset, the first move of a new drag only records its position, and
                // the next pan change is always pushed to the player.
                lastX = -1;
                lastY = -1;
                diffX = -1;
                diffY = -1;
                prevMoveX = -1;
                prevMoveY = -1;

            }

            @Override
            public void onTouchMove(int x, int y) {
                // Drags do nothing until a pinch or double tap has set a mode of 4 or above.
                if (config.getAspectRatioMode() < 4) return;

                if(-1 == maxX || -1 == maxY){
                    WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    maxX = size.x;
                    maxY = size.y;
                }

                PrintLog("touchMove x:" + x +" y:" + y + " t:" + lastMoveTime + " t_diff:" + (System.nanoTime() - lastMoveTime));
                // Panning waits until more than one second has passed since the last applied pinch
                // step. The very first move only records lastMoveTime.
                if(lastMoveTime != 0 && System.nanoTime() - lastPinchTime > 1000000000){
                    // A jump of a tenth of the display width or more is treated as a new touch
                    // point and does not pan. Otherwise X moves by diff*100/(maxX/1.5): on a
                    // 1080-wide display a 36-pixel leftward drag adds 36*100/720 = 5, clamped to
                    // 0..100.
                    if(lastX != -1 && Math.abs(lastX-x)<maxX/10) {
                        diffX = lastX - x;
                        panX = panX + ((double) diffX * 100) / ((double)maxX / 1.5);
                        if (panX > 100) panX = 100;
                        if (panX < 0) panX = 0;
                        moveX = (int) panX;
                    }
                    lastX = x;

                    if(lastY != -1 && Math.abs(lastY-y)<maxY/10) {
                        diffY = lastY - y;
                        // Y uses the opposite sign and the divisor maxY/2.5, so dragging down
                        // raises panY: on a 1920-high display, 38.4 pixels down adds 5.
                        panY = panY - ((double) diffY * 100) / ((double)maxY / 2.5);
                        if (panY > 100) panY = 100;
                        if (panY < 0) panY = 0;
                        moveY = (int) panY;
                    }
                    lastY = y;

                    PrintLog("touchMove1 _x:" + moveX +" diff_x:" + diffX + " last_x:" + lastX + " max_x:" + maxX);
                    PrintLog("touchMove1 _y:" + moveY +" diff_y:" + diffY + " last_y:" + lastY + " max_y:" + maxY);

                    // lastMoveTime is refreshed only when a rounded pan value actually changed.
                    if(prevMoveX != moveX || prevMoveY != moveY){
                        player.getConfig().setAspectRatioMoveModeX(moveX);
                        player.getConfig().setAspectRatioMoveModeY(moveY);
                        player.getConfig().setAspectRatioZoomModePercent(config.getAspectRatioZoomModePercent());
                        player.getConfig().setAspectRatioMode(5);
                        player.UpdateView();
                        lastMoveTime = System.nanoTime();
                    }
                    prevMoveX = moveX;
                    prevMoveY = moveY;
                } else if(lastMoveTime == 0)
                    lastMoveTime = System.nanoTime();
            }
        });
    }

    public void detachTouchListener() {
        player.setOnTouchListener(null);
    }

    public void refreshMinZoom(){
        minZoomPercent = computeMinZoom();
    }
}
