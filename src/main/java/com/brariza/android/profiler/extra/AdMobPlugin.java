package com.brariza.android.profiler.extra;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brariza.android.profiler.Profile;
import com.brariza.android.profiler.Profiler;
import com.google.android.gms.ads.AdRequest;

import java.util.Date;
import java.util.List;

/**
 * This class is intended to decorate AdMob ad requests with profiling data.
 */
public class AdMobPlugin {

    /**
     * Creates an AdRequest decorated with profile data.
     *
     * @return a new AdRequest
     * @param context a (maybe application) context.
     *
     * @see com.google.android.gms.ads.AdRequest
     */
    public static AdRequest buildRequest(final Context context){
        // A fresh builder means the request carries only profile data.
        return decorate(context, new AdRequest.Builder());
    }

    /**
     * Adds profile data (gender, birthday, interests as keywords) to the ad request.
     *
     * @return the decorated ad request
     *
     * @param context the context of your application
     * @param request the builder of the current request
     *
     */
    public static AdRequest decorate(final Context context, final AdRequest.Builder request) {
        if(request == null) throw new NullPointerException("No builder passed");
        if(context == null) throw new NullPointerException("No context passed");

        // Before Android 2.3 the profile is never read: the error is only logged, and the request
        // is still built, just without profile data.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            Log.e("Audience Inference", "Android 2.3 and up needed"); return request.build();
        }
        Profile p = Profiler.getProfile(context);
        // With no profile, the request is built undecorated.
        if(p != null) {
            // A profile that is neither male nor female sets no gender, so the builder keeps any
            // gender it already had.
            if(p.isMale()) {
                request.setGender(AdRequest.GENDER_MALE);
            } else if (p.isFemale()) {
                request.setGender(AdRequest.GENDER_FEMALE);
            }

            Date birthday = p.getBirthday();
            if (birthday != null) request.setBirthday(birthday);

            List<String> interests = p.getInterests();

            for(String interest : interests) {
                request.addKeyword(interest);
            }
        }
        return request.build();
    }
}
