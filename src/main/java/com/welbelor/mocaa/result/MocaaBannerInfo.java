/*
 * Holds one banner's fields, which a constructor sets and getters only read back. toBundle copies
 * them into an Android Bundle under fixed string keys, and the Bundle constructor reads those same
 * keys back, so any key renamed in one must be renamed in the other. Start and end dates do not
 * survive this round trip.
 */
package com.welbelor.mocaa.result;

import android.os.Bundle;

import java.util.Date;

public class MocaaBannerInfo {
    private String mBannerCode;
    private int mBannerId;
    private String mBannerType;
    private String mBannerName;
    private String mContent;
    private String mLink;
    private Date mStartDate;
    private Date mEndDate;
    private boolean mIsCloseCheckbox;
    private int mPriority;

    /**
     * Arguments run id, code, type, name, content, link, start date, end date, checkbox flag,
     * priority, which differs from the field order above, so callers must follow this list.
     */
    public MocaaBannerInfo(int bannerId,
                           String bannerCode,
                           String bannerType,
                           String bannerName,
                           String bannerContent,
                           String bannerLink,
                           Date bannerStartDate,
                           Date bannerEndDate,
                           boolean isCloseCheckbox,
                           int priority) {
        mBannerId = bannerId;
        mBannerCode = bannerCode;
        mContent = bannerContent;
        mBannerType = bannerType;
        mBannerName = bannerName;
        mLink = bannerLink;
        mStartDate = bannerStartDate;
        mEndDate = bannerEndDate;
        mIsCloseCheckbox = isCloseCheckbox;
        mPriority = priority;
    }

    public String getBannerCode() {
        return mBannerCode;
    }

    public int getBannerId() {
        return mBannerId;
    }

    public String getBannerName() {
        return mBannerName;
    }

    public String getBannerType() {
        return mBannerType;
    }

    public String getContent() {
        return mContent;
    }

    public Date getEndDate() {
        return mEndDate;
    }

    public boolean getIsCloseCheckbox() {
        return mIsCloseCheckbox;
    }

    public String getLink() {
        return mLink;
    }

    public int getPriority() {
        return mPriority;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("banner_id", mBannerId);
        bundle.putString("banner_code", mBannerCode);
        bundle.putString("content", mContent);
        bundle.putString("banner_type", mBannerType);
        bundle.putString("banner_name", mBannerName);
        bundle.putString("link", mLink);
        // Both dates are written as empty strings rather than the stored Date values, so a
        // receiver of the Bundle gets no date information.
        bundle.putString("start_date", "");
        bundle.putString("end_date", "");
        bundle.putBoolean("is_close_checkbox", mIsCloseCheckbox);
        bundle.putInt("priority", mPriority);

        return bundle;
    }

    /**
     * Any key missing from the bundle falls back to Bundle defaults: 0 for ints, null for strings
     * and false for the boolean.
     */
    public MocaaBannerInfo(Bundle bundle) {
        mBannerId = bundle.getInt("banner_id");
        mBannerCode = bundle.getString("banner_code");
        mContent = bundle.getString("content");
        mBannerType = bundle.getString("banner_type");
        mBannerName = bundle.getString("banner_name");
        mLink = bundle.getString("link");
        mIsCloseCheckbox = bundle.getBoolean("is_close_checkbox");
        mPriority = bundle.getInt("priority");
        // Both dates become the moment of construction, so toBundle followed by this constructor
        // swaps the original dates for the current time.
        mStartDate = new Date();
        mEndDate = new Date();
    }
}
