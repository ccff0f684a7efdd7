package cn.fenbedex.corelib.core;

/**
 * Extends AppContextHolder only to read its protected packageName.
 */
public class ResourceIds extends AppContextHolder {

    /**
     * 根据字符串常量名获取资源ID.
     */
    public static int getStringId(String name) {
        // Returns 0 before init or after clearActivity. getIdentifier also returns 0 for an
        // unknown name.
        if (appContext == null) {
            return 0;
        }
        return appContext.getResources().getIdentifier(name, "string", packageName);
    }

    public static int getColorId(String name) {
        if (appContext == null) {
            return 0;
        }
        return appContext.getResources().getIdentifier(name, "color", packageName);
    }
}
