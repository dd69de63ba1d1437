/*
 * Holds the configuration of one ad slot for each of four ad kinds, in one record class per kind,
 * each with the same fields and the same resetInfo flow. resetInfo reads its kind's sub-dictionary
 * from the ad info and copies appID, the kind's own ID, the two flags and extraInfo into the
 * record. It sets isWorking true only when both IDs are non-empty and ADLayer has an adapter class
 * under adName. resetInfo never writes adName, so callers must set it first, and the returned
 * boolean always equals the new isWorking.
 */
package com.mivania.adlayer;

import java.util.Dictionary;
import java.util.Hashtable;

public class Records {
    /**
     * Record for the "instl" entry of the ad info; its ID field is instlID.
     */
    public static class InstlADInfoRecord {
        public String   adName = "";
        public String   appID = "";
        public String   instlID = "";
        public boolean  showCloseButton = false;
        public boolean  preferredInChina = false;
        public boolean  isWorking = false;
        /**
         * Stays null until a resetInfo call passes the required-field check; after that it is
         * never null, because a missing entry is replaced by an empty Hashtable.
         */
        public Dictionary<String, Object>  extraInfo = null;
        /**
         * resetInfo leaves this count alone, so it carries over when the record is configured
         * again.
         */
        public int      showTimes = 0;

        /**
         * Takes a raw Dictionary, so the values are cast unchecked to String, Boolean and
         * Dictionary below.
         */
        public boolean  resetInfo(Dictionary adinfo)
        {
            // The assert only runs when assertions are enabled; otherwise a null argument throws
            // NullPointerException at the get call below.
            assert(adinfo != null);

            Object detail = adinfo.get("instl");
            // If the "instl" entry is missing or is not a Dictionary, this fails without touching
            // the IDs, flags or extraInfo.
            if(detail == null || (!(detail instanceof Dictionary))) {
                isWorking = false;
                return  false;
            }

            Dictionary<String, Object> val = (Dictionary<String, Object>)detail;
            // These casts throw ClassCastException when a value has another type, for example a
            // Number stored under "appID", and then the method ends without changing isWorking.
            String _appID = (String)val.get("appID");
            String _instlID = (String)val.get("instlID");
            Boolean _show_close_button = (Boolean) val.get("showCloseButton");
            // The key read is "preferedInChina", so the data must use that exact spelling or the
            // check below fails.
            Boolean _preferred_in_china = (Boolean) val.get("preferedInChina");
            Dictionary<String, Object> _extra_info = (Dictionary<String, Object>) val.get("extraInfo");
            // extraInfo is optional: when it is absent, an empty table is used instead.
            if(_extra_info == null) {
                _extra_info = new Hashtable<String, Object>();
            }

            // All four of these values are required; when any is missing, the earlier values stay
            // in place.
            if(_appID == null || _instlID == null || _show_close_button == null || _preferred_in_china == null) {
                isWorking = false;
                return false;
            }
            // The fields are assigned before the empty-string and adapter checks, so a record
            // rejected by those checks still holds the new values, with isWorking false.
            appID = _appID;
            instlID = _instlID;
            showCloseButton = _show_close_button;
            preferredInChina = _preferred_in_china;
            extraInfo = _extra_info;

            // Present but empty IDs count as failures; for example, appID "" with instlID "x"
            // returns false.
            if(appID.length() == 0 || instlID.length() == 0) {
                isWorking = false;
                return false;
            }

            ADLayer layer = ADLayer.getInstance();
            // The lookup uses adName as it stood before this call; a null result means no adapter
            // for this kind is known under that name.
            Class adapter = layer.instlAdapterWithName(adName);
            if(adapter == null) {
                isWorking = false;
                return  false;
            }

            isWorking = true;
            return  true;
        }
    }

    /**
     * Same flow for the "banner" entry with bannerID; unlike the other records, it takes a typed
     * Dictionary and keeps showTimes as a long.
     */
    public static class BannerADInfoRecord {
        public String   adName = "";
        public String   appID = "";
        public String   bannerID = "";
        public boolean  showCloseButton = false;
        public boolean  preferredInChina = false;
        public boolean  isWorking = false;
        public Dictionary<String, Object> extraInfo = null;
        public long     showTimes = 0;

        public boolean resetInfo(Dictionary<String, Object> adinfo)
        {
            assert(adinfo != null);

            Object detail = adinfo.get("banner");
            if(detail == null || (!(detail instanceof Dictionary))) {
                isWorking = false;
                return  false;
            }

            Dictionary<String, Object> val = (Dictionary<String, Object>)detail;
            String _appID = (String)val.get("appID");
            String _bannerID = (String)val.get("bannerID");
            Boolean _show_close_button = (Boolean) val.get("showCloseButton");
            Boolean _preferred_in_china = (Boolean) val.get("preferedInChina");
            Dictionary<String, Object> _extra_info = (Dictionary<String, Object>) val.get("extraInfo");
            if(_extra_info == null) {
                _extra_info = new Hashtable<String, Object>();
            }

            if(_appID == null || _bannerID == null || _show_close_button == null || _preferred_in_china == null) {
                isWorking = false;
                return false;
            }
            appID = _appID;
            bannerID = _bannerID;
            showCloseButton = _show_close_button;
            preferredInChina = _preferred_in_china;
            extraInfo = _extra_info;

            if(appID.length() == 0 || bannerID.length() == 0) {
                isWorking = false;
                return false;
            }

            ADLayer layer = ADLayer.getInstance();
            // The banner adapter lookup, keyed by the adName already set on the record.
            Class adapter = layer.bannerAdapterWithName(adName);
            if(adapter == null) {
                isWorking = false;
                return  false;
            }

            isWorking = true;
            return  true;
        }  //resetInfo
    }    //class BannerADInfoRecord

    /**
     * Same flow for the "splash" entry with splashID.
     */
    public static class SplashADInfoRecord {
        public String   adName = "";
        public String   appID = "";
        public String   splashID = "";
        public boolean  showCloseButton = false;
        public boolean  preferredInChina = false;
        public boolean  isWorking = false;
        public Dictionary<String, Object>  extraInfo = null;
        public int      showTimes = 0;

        public boolean  resetInfo(Dictionary adinfo)
        {
            assert(adinfo != null);

            Object detail = adinfo.get("splash");
            if(detail == null || (!(detail instanceof Dictionary))) {
                isWorking = false;
                return  false;
            }

            Dictionary<String, Object> val = (Dictionary<String, Object>)detail;
            String _appID = (String)val.get("appID");
            String _splashID = (String)val.get("splashID");
            Boolean _show_close_button = (Boolean) val.get("showCloseButton");
            Boolean _preferred_in_china = (Boolean) val.get("preferedInChina");
            Dictionary<String, Object> _extra_info = (Dictionary<String, Object>) val.get("extraInfo");
            if(_extra_info == null) {
                _extra_info = new Hashtable<String, Object>();
            }

            if(_appID == null || _splashID == null || _show_close_button == null || _preferred_in_china == null) {
                isWorking = false;
                return false;
            }
            appID = _appID;
            splashID = _splashID;
            showCloseButton = _show_close_button;
            preferredInChina = _preferred_in_china;
            extraInfo = _extra_info;

            if(appID.length() == 0 || splashID.length() == 0) {
                isWorking = false;
                return false;
            }

            ADLayer layer = ADLayer.getInstance();
            // A null result means no splash adapter is registered under adName, so the record is
            // not usable.
            Class adapter = layer.splashAdapterWithName(adName);
            if(adapter == null) {
                isWorking = false;
                return  false;
            }

            isWorking = true;
            return  true;
        }
    }

    /**
     * Same flow for the "video" entry with videoID.
     */
    public static class VideoADInfoRecord {
        public String   adName = "";
        public String   appID = "";
        public String   videoID = "";
        public boolean  showCloseButton = false;
        public boolean  preferredInChina = false;
        public boolean  isWorking = false;
        public Dictionary<String, Object>  extraInfo = null;
        public int      showTimes = 0;

        public boolean  resetInfo(Dictionary adinfo)
        {
            assert(adinfo != null);

            Object detail = adinfo.get("video");
            if(detail == null || (!(detail instanceof Dictionary))) {
                isWorking = false;
                return  false;
            }

            Dictionary<String, Object> val = (Dictionary<String, Object>)detail;
            String _appID = (String)val.get("appID");
            String _videoID = (String)val.get("videoID");
            Boolean _show_close_button = (Boolean) val.get("showCloseButton");
            Boolean _preferred_in_china = (Boolean) val.get("preferedInChina");
            Dictionary<String, Object> _extra_info = (Dictionary<String, Object>) val.get("extraInfo");
            if(_extra_info == null) {
                _extra_info = new Hashtable<String, Object>();
            }

            if(_appID == null || _videoID == null || _show_close_button == null || _preferred_in_china == null) {
                isWorking = false;
                return false;
            }
            appID = _appID;
            videoID = _videoID;
            showCloseButton = _show_close_button;
            preferredInChina = _preferred_in_china;
            extraInfo = _extra_info;

            if(appID.length() == 0 || videoID.length() == 0) {
                isWorking = false;
                return false;
            }

            ADLayer layer = ADLayer.getInstance();
            // The video adapter lookup; its result alone decides the final isWorking value.
            Class adapter = layer.videoAdapterWithName(adName);
            if(adapter == null) {
                isWorking = false;
                return  false;
            }

            isWorking = true;
            return  true;
        }
    }
}
