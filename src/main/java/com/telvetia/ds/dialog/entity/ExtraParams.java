/*
 * Static helpers that read typed values from a request extra-info map. Each one returns a fallback
 * when the map is null or a value is missing or of an unhandled type.
 */
package com.telvetia.ds.dialog.entity;

import com.telvetia.ds.common.entity.wakeup.WakeupType;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtraParams {
    private static final Logger logger = LoggerFactory.getLogger(ExtraParams.class);

    /**
     * Returns "unknown" for a null map or a missing or blank value; a non-String value makes the
     * cast throw ClassCastException.
     */
    public static String getDeviceType(Map<String, Object> info){
        if(info == null){
            return "unknown";
        }
        String deviceType = (String) info.get(ExtraParamKey.DEVICE_TYPE);
        return StringUtils.isNotBlank(deviceType) ? deviceType : "unknown";
    }

    public static String getSoundLocation(Map<String, Object> info){
        String location = "loc-unknown";
        if(info != null && info.containsKey(ExtraParamKey.SOUND_LOCATION)){
            location = (String) info.getOrDefault(ExtraParamKey.SOUND_LOCATION, location);
        }

        // Also runs when the map holds soundLocation "loc-unknown". For example, {awakenLocation:
        // "x"} yields "x" with a warning, and if neither key is present the result is
        // "loc-unknown" and the warning is still logged.
        if("loc-unknown".equals(location) && info != null){
            location = (String) info.getOrDefault(ExtraParamKey.AWAKEN_LOCATION, location);
            logger.warn("no soundLocation, use awaken Location as soundLocation");
        }

        return location;
    }

    public static int getAwakenType(Map<String, Object> info){
        if (info == null) {
            return WakeupType.NO_WP;
        }

        // Only the presence of userAwaken counts, not its value; without it the result is NO_WP.
        if (info.containsKey(ExtraParamKey.USER_AWKAKEN)) {
            Object obj = info.getOrDefault(ExtraParamKey.AWKAKEN_TYPE, null);
            if(obj == null){
                return WakeupType.WP_MAJOR;
            } else if(obj instanceof Long){
                Long type = (Long) obj;
                return type.intValue();
            } else if(obj instanceof Integer){
                return (Integer)obj;
            } else if(obj instanceof Double){
                return ((Double) obj).intValue();
            } else{
                return WakeupType.WP_OTHER;
            }
        } else {
            return WakeupType.NO_WP;
        }
    }

    public static String getAwakenWord(Map<String, Object> info){
        if (info == null) {
            return null;
        }

        int awakenType = getAwakenType(info);
        // The word is returned only for nature wakeup types, and only if the key is present; any
        // other case returns null.
        if(WakeupType.isNatureWakeup(awakenType)) {
            if(info.containsKey(ExtraParamKey.AWKAKEN_WORD)) {
                return (String) info.getOrDefault(ExtraParamKey.AWKAKEN_WORD, null);
            } else{
                logger.warn("no awaken word when nature awaken.");
            }
        }

        return null;
    }

    public static int getAwakenWordPos(Map<String, Object> info){
        if (info == null) {
            return -1;
        }

        // Unlike getAwakenType, a Double is not accepted here, so a value of 3.0 yields -1, as do
        // absent and null values.
        if(info.containsKey(ExtraParamKey.AWKAKEN_WORD_POS)){
            Object obj = info.getOrDefault(ExtraParamKey.AWKAKEN_WORD_POS, null);
            if(obj == null){
                return -1;
            }else if(obj instanceof Long){
                Long type = (Long) obj;
                return type.intValue();
            } else if(obj instanceof Integer){
                return (Integer)obj;
            } else{
                return -1;
            }
        } else{
            return -1;
        }
    }
}
