/*
 * Checks and reads app resources by name at run time, looking each up with getIdentifier in the
 * Context's own package. checkResource walks three name lists (strings, drawables, string arrays),
 * logging each value it finds and throwing at the first missing one. The getters resolve single
 * names the same way, and getAppScheme and getAppSchemeHost read through getString with the two
 * shared name constants.
 */
package jp.valdefen.app.activity;

import android.content.Context;

import java.util.ArrayList;

import jp.valdefen.libs.logger.Logger;

public class AppResource {
    private static final String RES_APP_SCHEME = "valdefen_app_scheme";
    private static final String RES_APP_SCHEME_HOST = "valdefen_app_scheme_host";

    /**
     * Names checked as string resources; the two constants are the same names the scheme getters
     * read, so a missing one fails checkResource before a getter runs.
     */
    private static ArrayList<String> stringResIdList = new ArrayList<String>() {
        {
            add(RES_APP_SCHEME);
            add(RES_APP_SCHEME_HOST);
            add("url_terms");
        }
    };

    /**
     * An empty list makes its loop in checkResource run zero times; adding a name here makes that
     * resource required.
     */
    private static ArrayList<String> drawableResIdList = new ArrayList<String>() {
        {
        }
    };

    private static ArrayList<String> stringArrayResIdList = new ArrayList<String>() {
        {
        }
    };

    /*
     *  Checks that every listed resource exists and logs its value; throws if one is missing.
     */
    public static void checkResource(Context activity) {
        Logger.eLog("AppResource", "--- Check Start ----");

        for (String value : stringResIdList) {
            int id = activity.getResources().getIdentifier(value, "string", activity.getPackageName());
            // getIdentifier returns 0 when no resource has that name and type; throwing stops the
            // check, so names after the missing one are neither checked nor logged.
            if (id == 0) {
                throw new RuntimeException("Resource Not Found: " + "R.string." + value + ", in " + activity.getPackageName() + ". Check valdefen.aar");
            }
            Logger.eLog("AppResource", "R.string." + value + " = " + activity.getResources().getString(id));
        }

        for (String value : drawableResIdList) {
            int id = activity.getResources().getIdentifier(value, "drawable", activity.getPackageName());
            if (id == 0) {
                throw new RuntimeException("Resource Not Found: " + "R.drawable." + value + ", in " + activity.getPackageName() + ". Check valdefen.aar");
            }
            Logger.eLog("AppResource", "R.drawable." + value + " = " + id);
        }

        for (String value : stringArrayResIdList) {
            int id = activity.getResources().getIdentifier(value, "array", activity.getPackageName());
            if (id == 0) {
                throw new RuntimeException("Resource Not Found: " + "R.array." + value + ", in " + activity.getPackageName() + ". Check valdefen.aar");
            }
            String[] stringArray = activity.getResources().getStringArray(id);
            // Counts positions only for the log line, e.g. a two-item array logs [0] and [1].
            int index = 0;
            for (String innerValue : stringArray) {
                Logger.eLog("AppResource", "R.array." + value + "[" + index + "] = " + innerValue);
                index ++;
            }
        }

        Logger.eLog("AppResource", "--- Check End OK ----");
    }

    public static String getAppScheme(Context context) {
        return AppResource.getString(RES_APP_SCHEME, context);
    }

    public static String getAppSchemeHost(Context context) {
        return AppResource.getString(RES_APP_SCHEME_HOST, context);
    }

    public static int getArrayResourceId(String name, Context activity) {
        return activity.getResources().getIdentifier(name, "array", activity.getPackageName());
    }

    public static int getDrawableResourceId(String name, Context activity) {
        return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
    }

    /**
     * If the name is missing, getStringResourceId yields 0, and Resources.getString throws
     * NotFoundException for that id rather than returning null.
     */
    public static String getString(String name, Context activity) {
        return activity.getResources().getString(getStringResourceId(name, activity));
    }

    /**
     * Same as getString: a missing name gives id 0 and getStringArray throws NotFoundException.
     */
    public static String[] getStringArray(String name, Context activity) {
        return activity.getResources().getStringArray(getArrayResourceId(name, activity));
    }

    public static int getStringResourceId(String name, Context activity) {
        return activity.getResources().getIdentifier(name, "string", activity.getPackageName());
    }
}
