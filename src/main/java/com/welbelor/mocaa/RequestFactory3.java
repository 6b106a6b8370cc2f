package com.welbelor.mocaa;

import android.app.Activity;

import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;

/**
 * Each factory returns a new, unstarted request bound to the given activity and listener.
 */
public class RequestFactory3 {    
    public static BannerRequest makeBannerRequest(Activity activity, MocaaListener.ApiListener listener) {
        return new BannerRequest(activity, listener);
    }

    public static MaintenanceRequest makeMaintenanceRequest(Activity activity, MocaaListener.ApiListener listener) {
    	return new MaintenanceRequest(activity, listener);
    }
    
    public static NoticeRequest makeNoticeRequest(Activity activity, MocaaListener.ApiListener listener){
    	return new NoticeRequest(activity, listener);
    }
    

    /**
     * error and isLoginGetAuth are passed on unchanged.
     */
    public static ServiceRegionRequest makeServiceRegionGroupRequest(Activity activity,
            MocaaApiResult error,
            boolean isLoginGetAuth, MocaaListener.ApiListener listener) {
        return new ServiceRegionRequest(activity,error,isLoginGetAuth,listener);
    }
}
