/*
 * Collects device and environment facts for the SDK through static getters. Some values are
 * computed on each call (OS, model, IP, memory, time, language); others are cached in static
 * fields that initialize fills on a background thread. initialize reads the country code, loads or
 * creates the persisted UUID, creates a session ID, fetches the advertising ID and waits up to 10
 * seconds for a push token, then runs the callback. The memory getters need mContext, which only
 * initialize sets, and getLanguageCode depends on countryCode.
 */
package com.welbelor.mocaa;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.tasks.Tasks;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/*
 mocaa sdk Device
  - DeviceModel : 기기 모델
  - OSVersion : 유저 휴대폰 OS 버전
  - OSType : 유저 휴대폰 OS 타입
  - UUID : 유저 휴대폰 고유 번호
  - advertisingID : 구글 광고 ID
  - LanguageCode : 유저 언어 코드
  - SessionID : 세션 별로 새로 생성되는 UUID
  - timeZone : 표준시 위치
  - clientIp : 접속 IP
  - appVersion : 휴대폰에 설치된 게임 버전
  - totalMemory : 총 메모리
  - availableMemory : 사용 가능한 메모리
 */
public class MocaaDevice
{
    private static final String TAG = MocaaDevice.class.getSimpleName();

    /**
     * Application context set by initialize; until then it is null, so the memory getters hit an
     * exception and return 0.
     */
    private static Context mContext;

    /** 구글 광고 ID */
    private static String adid = "";
    private static String countryCode = "";
    /**
     * Replaced with a new unsaved value on every initialize call.
     */
    private static String sessionId = ""; // 세션 별 변경

    // SharedPreferences 에 저장되어 유지되는 UUID
    private static String uuid = "";

    public interface ResultCallback
    {
        void onResult();
    }

    public static String getCountryCode()
    {
        return countryCode;
    }

    /**
     * Returns the cached value filled by initialize; it is an empty string before that.
     */
    public static String getUUID(Context context)
    {
        return getCachedUUID();
    }

    public static String getCachedUUID()
    {
        return uuid;
    }

    public static String getOSType()
    {
        return "android";
    }

    public static String getOSVersion()
    {
        return StringUtil.nullToEmpty(Build.VERSION.RELEASE);
    }

    public static String getModelName()
    {
        return StringUtil.nullToEmpty(Build.MODEL);
    }

    /** 루프백이 아닌 첫 번째 IPv4 주소, 없으면 "0.0.0.0" */
    public static String getClientIp(Context context)
    {
        String clientIp = "0.0.0.0";

        try
        {
            for (Enumeration<NetworkInterface> enItf = NetworkInterface.getNetworkInterfaces(); enItf.hasMoreElements(); )
            {
                NetworkInterface nwIF = enItf.nextElement();

                for (Enumeration<InetAddress> enAddrs = nwIF.getInetAddresses(); enAddrs.hasMoreElements(); )
                {
                    InetAddress addr = enAddrs.nextElement();

                    if ((!addr.isLoopbackAddress()) && (addr instanceof Inet4Address))
                    {
                        clientIp = addr.getHostAddress();
                        return clientIp;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }

        return clientIp;
    }

    public static String getAdvertisingId()
    {
        return adid;
    }

    /** 사용 가능한 메모리 (KB) */
    public static long getAvailableMemory()
    {
        long availableKb = 0;
        try
        {
            ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // availMem is in bytes, so dividing by 1024 gives KB, e.g. 2147483648 bytes becomes
            // 2097152.
            availableKb = mi.availMem / 1024;
        }
        catch (Exception e)
        {
        }

        return availableKb;
    }

    /**
     * 백그라운드 스레드에서 국가 코드, UUID, 세션 ID, 광고 ID, 푸시 토큰을 준비한 뒤 callback 을 호출함.
     *
     * @param context
     *            - Application
     * @param callback
     *            - Device 초기화 완료 후 실행될 callBack
     */
    public static void initialize(final Context context, final ResultCallback callback)
    {
        // A new single-thread executor is created per call, so the callback runs on that
        // background thread, not the caller's.
        Executors.newSingleThreadExecutor().execute(new Runnable()
        {
            @Override
            public void run()
            {
                // countryCode
                try
                {
                    // Uses the SIM's ISO country; if this throws or gives empty, the device
                    // locale's country is used instead.
                    countryCode = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
                }
                catch (Exception e)
                {
                }

                if (TextUtils.isEmpty(countryCode) == true)
                {
                    countryCode = StringUtil.nullToEmpty(Locale.getDefault().getCountry().toLowerCase());
                }

                try
                {
                    // Must be stored here for getAvailableMemory and getTotalMemory to work.
                    mContext = context.getApplicationContext();
                    // A key is passed, so the value is read from preferences and survives
                    // restarts; passing null instead gives a fresh value that is not saved.
                    uuid = generateUUID(context, "MOCAA_UUID");
                    Log.w("ErrKey", uuid);
                    sessionId = generateUUID(context, null);

                    // If this or the token wait throws, the remaining steps are skipped and only a
                    // warning is logged; the callback still runs.
                    adid = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext()).getId();

                    // Device Token
                    Tasks.await(FcmService.aquireToken(), 10L, TimeUnit.SECONDS);
                }
                catch (Exception e)
                {
                    MocaaLog.logWarn(TAG, e.getMessage());
                }

                // Reached whether or not the steps above failed, so the callback does not signal
                // success.
                if (callback != null)
                {
                    callback.onResult();
                }
            }
        });
    }

    public static void setCountryCode(String cc)
    {
        // Empty codes and "a1" are ignored and the current value is kept; any other code is
        // lowercased, e.g. "KR" becomes "kr".
        if ((!TextUtils.isEmpty(cc)) && (!cc.equalsIgnoreCase("a1")))
        { // Anonymous Proxy
            countryCode = cc.toLowerCase();
        }
    }

    /** key 로 저장된 값을 읽거나 새로 만들어 저장함. key 가 비어 있으면 저장하지 않은 새 값을 돌려줌 */
    private static String generateUUID(Context context, String key)
    {
        String myUUID = "";

        try
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            // A null or empty key means nothing is read or written, only a new random value is
            // returned.
            boolean keyValid = TextUtils.isEmpty(key) == false;

            if (keyValid)
            {
                myUUID = sp.getString(key, "");
            }

            if (TextUtils.isEmpty(myUUID) == true)
            {
                // A random UUID with dashes removed and uppercased gives 32 hex characters.
                myUUID = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            }

            if (keyValid)
            {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString(key, myUUID);
                // commit writes synchronously, which is acceptable here because initialize calls
                // this on a background thread.
                editor.commit();
            }
        }
        catch (Exception e)
        {
            MocaaLog.logException(TAG, e);
        }

        // Returns "" if an exception happened before a value was made.
        return myUUID;
    }

    /** 총 메모리 (KB) */
    public static long getTotalMemory()
    {
        long totalKb = 0;
        try
        {
            ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // totalMem is in bytes; dividing by 1024 gives KB.
            totalKb = mi.totalMem / 1024;
        }
        catch (Exception e)
        {
        }

        return totalKb;
    }

    public static String getSessionId()
    {
        return sessionId;
    }

    public static String getAppVersion(Context context)
    {
        String version = "";

        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = StringUtil.nullToEmpty(info.versionName);
        }
        catch (Exception e)
        {
            MocaaLog.logException(TAG, e);
        }

        return version;
    }

    public static String getLocalTime()
    {
        // ZZZZZ prints the offset with a colon, e.g. 2024-01-01T10:00:00+09:00.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        Date date = new Date();

        return formatter.format(date);
    }

    public static String getLanguageCode()
    {
        String languageCode = StringUtil.nullToEmpty(Locale.getDefault().getLanguage().toLowerCase());
        String countryCode = MocaaDevice.getCountryCode();

        // Country overrides device language: "cn" or "sg" gives "zh", "tw", "mo" or "hk" give
        // "zz", and any other country keeps the locale language such as "ko".
        if ((countryCode.equals("cn")) || (countryCode.equals("sg")))
        {
            languageCode = "zh";
        }
        else if ((countryCode.equals("tw")) || (countryCode.equals("mo")) || (countryCode.equals("hk")))
        {
            languageCode = "zz";
        }

        return languageCode;
    }

    public static String getTimezone()
    {
        // A single Z prints the offset without a colon, e.g. +0900.
        SimpleDateFormat formatter = new SimpleDateFormat("Z");

        Date date = new Date();

        return formatter.format(date);
    }

    public static String getDeviceToken()
    {
        String pushToken = "";
        // The token comes from the SDK config; it is an empty string when no config exists.
        MocaaConfig config = MocaaSDK.getSdk().getConfig();

        if (config != null)
        {
            pushToken = config.getDeviceToken();
        }

        return pushToken;
    }

    /** TODO: CPU Type */
    public static String getCPU()
    {
        return "";
    }

    /** TODO: GPU Type */
    public static String getGPU()
    {
        return "";
    }
}
