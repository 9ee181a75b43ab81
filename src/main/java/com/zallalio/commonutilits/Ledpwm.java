/*
 * Drives LED outputs through PlatformUtils.ledCtrl, where each call takes a channel number and a
 * value and 0 is the value used to switch a channel off. Each pattern method first calls closeAll
 * so that it starts from all listed channels at 0, then writes 1 to its own channels. Any
 * RemoteException from the platform call stops the sequence at that point and is only printed.
 */
package com.zallalio.commonutilits;

import android.os.RemoteException;

import com.zallalio.PlatformUtils;

public class Ledpwm {
    /**
     * Writes 0 to channels 1 to 6 and 8. Channel 7 is not touched, so a value set on it elsewhere
     * stays.
     */
    public void closeAll(){
        try {

            PlatformUtils.ledCtrl(1,0);
            PlatformUtils.ledCtrl(2,0);
            PlatformUtils.ledCtrl(3,0);
            PlatformUtils.ledCtrl(4,0);
            PlatformUtils.ledCtrl(5,0);
            PlatformUtils.ledCtrl(6,0);
            PlatformUtils.ledCtrl(8,0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }
    /**
     * Holds channel 4 on for one second and then leaves channel 6 on. The sleep blocks the calling
     * thread for that second.
     */
    public void greenHarry(){
        try {
            closeAll();
            PlatformUtils.ledCtrl(4, 1);
            Thread.sleep(1000);
            PlatformUtils.ledCtrl(4, 0);
            PlatformUtils.ledCtrl(6, 1);
        }catch (RemoteException e){
            e.printStackTrace();
        }catch (InterruptedException e){
            e.printStackTrace();
        }

    }

    /**
     * The writes of 0 to channels 2 and 3 repeat what closeAll already did, so only channels 5 and
     * 6 end at 1.
     */
    public void qinseBreath(){
        try {
            closeAll();
            PlatformUtils.ledCtrl(2, 0);
            PlatformUtils.ledCtrl(5, 1);
            PlatformUtils.ledCtrl(3, 0);
            PlatformUtils.ledCtrl(6, 1);
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    public void blueLightBreath(){
        try{
            closeAll();
            PlatformUtils.ledCtrl(5,1);
        }catch (RemoteException e){
            e.printStackTrace();
        }
}}
