/*
 * Looks up colors and dimensions by resource name as a lazily created singleton, checking an
 * optional theme Resources first and then the app's own Resources. Both Resources fields are set
 * from outside. getIdentifier resolves names against the app package for the app Resources and
 * against a fixed theme package for any other Resources. A result of 0 means not found for colors
 * and -1 means not found for dimensions, so a real color value of 0 cannot be told apart from a
 * miss.
 */
package unnamed;

import android.content.res.Resources;

import cn.fenbedex.corelib.core.AppContextHolder;

public class ThemeResources extends AppContextHolder {

    public Resources themeResources;
    private Resources resources;
    private static ThemeResources instance;

    private ThemeResources() {

    }

    public static ThemeResources getInstance() {
        if (instance == null) {
            synchronized (ThemeResources.class) {
                if (instance == null) {
                    instance = new ThemeResources();
                }
            }
        }
        return instance;
    }

    public void setResources(Resources rsc) {
        resources = rsc;
    }

    /**
     * Looks only in the app Resources, and returns 0 until appContext is available.
     */
    public int getColor(String cid) {
        int id = 0;
        if (appContext != null) {
            id = findColorId(resources, cid, appContext.getPackageName());
        }

        if (id != 0) {
            return resources.getColor(id);
        }

        return 0;
    }

    /**
     * Returns a color value, not an id. It tries the theme Resources first and falls back when
     * that is null or yields 0.
     */
    public int getColorId(String cid) {
        int retVal = getColorFrom(themeResources, cid);
        if (retVal != 0) {
            return retVal;
        }

        return getColorFrom(resources, cid);
    }

    /**
     * The dimension in pixels is truncated to int before being returned as a float; for example,
     * 12.7 gives 12.0.
     */
    public float getDimension(String dm) {
        int retVal = getDimensionFrom(themeResources, dm);
        if (retVal != -1) {
            return retVal;
        }

        return getDimensionFrom(resources, dm);
    }

    /**
     * The package searched depends on reference identity with the resources field, not on its
     * contents.
     */
    public int getColorFrom(Resources res, String cid) {
        int retVal = 0;

        if (res != null) {
            int id = 0;
            if (res != resources) {
                id = findColorId(res, cid, "cn.fenbedex.talkmoment.theme");
            } else if (res == resources) {
                if (appContext != null) {
                    id = findColorId(res, cid, appContext.getPackageName());
                }
            }

            if (id != 0) {
                retVal = res.getColor(id);
            }
        }

        return retVal;
    }

    public int getDimensionFrom(Resources res, String dm) {
        int retVal = -1;

        if (res != null) {
            int id = 0;
            if (res != resources) {
                id = findDimenId(res, dm, "cn.fenbedex.talkmoment.theme");
            } else if (res == resources) {
                if (appContext != null) {
                    id = findDimenId(res, dm, appContext.getPackageName());
                }
            }

            if (id != 0) {
                retVal = (int) (res.getDimension(id));
            }
        }

        return retVal;
    }

    public static int findColorId(Resources res, String cid, String pkg) {
        if (res == null) {
            return 0;
        }
        return res.getIdentifier(cid, "color", pkg);
    }

    public static int findDimenId(Resources res, String dm, String pkg) {
        if (res == null) {
            return 0;
        }

        return res.getIdentifier(dm, "dimen", pkg);
    }
}
