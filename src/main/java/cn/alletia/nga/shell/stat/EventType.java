/*
 * Statistic event kinds for the plugin shell. Each constant carries the lowercase action string
 * that reports store under the action key.
 */
package cn.alletia.nga.shell.stat;

import cn.alletia.nga.shell.logging.ShellLogger;

public enum EventType {

    LOAD_PLUGIN_START("load_plugin_start"),//插件资源加载开始
    LOAD_PLUGIN_SUCCESS("load_plugin_success"),//插件资源加载成功
    LOAD_PLUGIN_FAILURE("load_plugin_failure"),//插件资源加载失败
    LOAD_SO_LIB_SUCCESS("load_so_success"),//加载so资源成功统计
    LOAD_SO_LIB_FAILURE("load_so_failure"),//加载so资源失败统计

    GET_CPU_ABI_SUCCESS("get_cpu_abi_success"),//获取CPU指令集判断成功统计
    GET_CPU_ABI_FAILURE("get_cpu_abi_failure"),//获取CPU指令集判断失败统计
    CREATE_SOFT_LINK_SUCCESS("create_soft_link_success"),//创建/relink软链接成功
    CREATE_SOFT_LINK_FAILURE("create_soft_link_failure"),//创建/relink软链接失败
    CLEAN_UNVERIFIED_DIR_SUCCESS("clean_unverified_dir_success"),//清理未校验目录成功
    EXISTS_UPDATABLE_PLUGIN("exists_updatable_plugin"),//插件可在线更新
    APPLY_UPDATE_START("apply_update_start"),//插件在线更新开始
    APPLY_UPDATE_SUCCESS("apply_update_success"),//插件在线更新成功
    APPLY_UPDATE_FAILURE("apply_update_failure"),//插件在线更新失败
    CHECK_VERSION_SUCCESS("check_version_success"),//版本号校验成功
    CHECK_VERSION_FAILURE("check_version_failure"),//版本号校验失败
    RESET_PLUGIN_SUCCESS("reset_plugin_success"),//重置插件成功
    RESET_PLUGIN_FAILURE("reset_plugin_failure"),//重置插件失败
    SELECT_LOADER_APK_PATH_SUCCESS("select_loader_apk_path_success"),//获取loader路径成功
    SELECT_LOADER_APK_PATH_FAILURE("select_loader_apk_path_failure"),//获取loader路径失败
    CHECK_SIGN_SUCCESS("check_sign_success"),//校验插件签名成功统计
    CHECK_SIGN_FAILURE("check_sign_failure"),//校验插件签名失败统计
    CREATE_O_DEX_FOLDER_FAILURE("create_o_dex_folder_failure"),//创建优化过的dex目录失败统计
    CREATE_CLASSLOADER_SUCCESS("create_classloader_success"),//创建plugin加载器classloader成功统计
    CREATE_PLUGIN_ENTRY_SUCCESS("create_plugin_entry_success"),//创建插件entry成功统计
    CREATE_PLUGIN_ENTRY_FAILURE("create_plugin_entry_failure"),//创建插件entry失败统计
    ROLLBACK_SUCCESS("rollback_success"), // 老版本回归
    ROLLBACK_FAILURE("rollback_failure"), // 老版本回归
            ;

    /**
     * Wire name of the event, returned by getAction and written under the action key by
     * TechStatEvent and StatRecord.
     */
    private String mAction;

    EventType(String desc) {
        this.mAction = desc;
    }

    public String getAction() {
        return mAction;
    }

    /**
     * Looks up by constant name, not by action string. parse("LOAD_PLUGIN_START") returns that
     * constant, while parse("load_plugin_start") or parse(null) throws inside valueOf; the
     * exception is logged and null is returned.
     */
    public static EventType parse(String action) {
        EventType event = null;
        try {
            event = Enum.valueOf(EventType.class, action);
        } catch (Exception e) {
            ShellLogger.errorThrowable(e);
        }
        return event;
    }
}
