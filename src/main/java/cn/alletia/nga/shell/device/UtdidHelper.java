/*
 * Reads a device identifier by reflection from a class looked up by name, caching the instance and
 * its getValue method in static fields so the lookup runs once. The method is synchronized, so the
 * cached pair is filled and read under the class lock.
 */
package cn.alletia.nga.shell.device;

import android.content.Context;

import cn.alletia.nga.shell.logging.ShellLogger;

import java.lang.reflect.Method;

/**
 * 通过反射读取UTDID设备标识
 */
public class UtdidHelper {
    /** UTUtdid 的实例 */
    private static Object utdidInstance;
    /** UTUtdid.getValue() 方法 */
    private static Method getValueMethod;

    /**
     * @param context
     * @return UTDID，获取失败时返回空字符串
     */
    public static synchronized String getUtdid(Context context){
        String id = "";
        try {
            // The lookup repeats while either cached value is null, so if instance() succeeds but
            // getValue is not found, the next call reflects again.
            if (utdidInstance == null || getValueMethod == null) {
                final String utdidClz = "com.ta.utdid2.device.UTUtdid";
                Class<?> clazz = Class.forName(utdidClz);
                Method instance = clazz.getMethod("instance", Context.class);
                utdidInstance = instance.invoke(null, context);
                getValueMethod = clazz.getMethod("getValue");
            }

            id = (String) getValueMethod.invoke(utdidInstance);
        } catch (ClassNotFoundException e) {
            ShellLogger.error("can not found class %s", "com.ta.utdid2.device.UTUtdid");
        } catch (Throwable throwable){
            ShellLogger.errorThrowable(throwable);
        }

        // Stays empty on any failure because errors are logged and swallowed; it is null if
        // getValue itself returns null.
        return id;
    }
}
