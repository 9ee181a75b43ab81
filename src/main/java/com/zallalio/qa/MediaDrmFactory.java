/*
 * Creates a MediaDrm for one of three type strings and keeps the newest result in a static field,
 * which getProperty then reads. Every result, including null when the scheme is unsupported, is
 * also appended to the public list mList.
 */
package com.zallalio.qa;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.util.ArrayList;
import java.util.UUID;

public class MediaDrmFactory {

    private static MediaDrm sMediaDrm;
    private static final UUID widevine = new UUID(0xedef8ba979d64aceL, 0xa3c827dcd51d21edL);
    private static final UUID playready = new UUID(0x9a04f07998404286L, 0xab92e65be0885f95L);
    private static final UUID verimatrix = new UUID(0x9a27dd82fde24725L, 0x8cbc4234aa06ec09L);
    public static ArrayList<MediaDrm> mList = new ArrayList<MediaDrm>();


    /**
     * Each type string maps to one fixed UUID, and any other string leaves uuid null. Each call
     * replaces sMediaDrm, so getProperty always reads the most recently created instance.
     */
    public static  MediaDrm create(String type) {
        UUID uuid = null;
        if (type.equals("drm_playready")) {
            uuid = playready;
        }else if(type.equals("drm_windvine")) {
            uuid = widevine;
        }
        else if(type.equals("drm_verimatrix")) {
            uuid = verimatrix;
        }
        try {
            sMediaDrm = new MediaDrm(uuid);
        } catch (UnsupportedSchemeException e) {
            sMediaDrm = null;
        }
        mList.add(sMediaDrm);
        return sMediaDrm;
    }
    public static String getProperty(String name) {
        // No MediaDrm was created, or the last create failed.
        if (sMediaDrm == null) {
            return null;
        }
        try {
            return sMediaDrm.getPropertyString(name);
        } catch (IllegalStateException e) {
            return null;
        }
    }
}
