/*
 * Process-wide reporter that turns plugin load and update milestones into TechStatEvents and hands
 * their built maps to EventTracker. Each static helper creates an event of one type, adds timing
 * and caller-supplied params, and passes it to the singleton's report method.
 */
package cn.alletia.nga.shell.stat;

import cn.alletia.nga.shell.EventTracker;

import java.util.Collection;
import java.util.Map;

public class PluginStats {

    public static PluginStats getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Events without a type are dropped. build adds storage info to the event before its maps are
     * tracked.
     */
    public void report(TechStatEvent pluginEvent) {
        if (pluginEvent != null && pluginEvent.getType() != null) {
            EventTracker.getInstance().track(pluginEvent.build());
        }
    }

    /**
     * 插件资源加载开始
     */
    public static void reportLoadStart() {
        TechStatEvent pluginEvent = new TechStatEvent(EventType.LOAD_PLUGIN_START);
        PluginStats.getInstance().report(pluginEvent);
    }

    /**
     * 插件资源加载成功
     */
    public static void reportLoadSuccess(long loadPluginStartTime, Map<String, String> statMap,
                                         Collection<Map<String, String>> statMapList) {
        TechStatEvent pluginEvent = new TechStatEvent(EventType.LOAD_PLUGIN_SUCCESS);
        // Cost is wall-clock millis since the caller's start; for example, a start of 1000 and a
        // current time of 1250 give costTime "250". statMap is merged after this, so a costTime
        // key in statMap replaces this value.
        pluginEvent.putCostTime(System.currentTimeMillis() - loadPluginStartTime);
        pluginEvent.putAllParams(statMap);
        // Each map in statMapList is tagged with the tech-stat category and sent alongside the
        // event's own params.
        pluginEvent.addStatMaps(statMapList);
        PluginStats.getInstance().report(pluginEvent);
    }

    /**
     * 插件资源加载失败
     */
    public static void reportLoadFailure(long loadPluginStartTime, Map<String, String> statMap,
                                         Collection<Map<String, String>> statMapList) {
        TechStatEvent pluginEvent = new TechStatEvent(EventType.LOAD_PLUGIN_FAILURE);
        pluginEvent.putCostTime(System.currentTimeMillis() - loadPluginStartTime);
        pluginEvent.putAllParams(statMap);
        pluginEvent.addStatMaps(statMapList);
        PluginStats.getInstance().report(pluginEvent);
    }

    /**
     * 插件在线更新开始
     */
    public static void reportApplyUpdateStart() {
        TechStatEvent pluginEvent = new TechStatEvent(EventType.APPLY_UPDATE_START);
        PluginStats.getInstance().report(pluginEvent);
    }

    /**
     * 插件在线更新成功
     */
    public static void reportApplyUpdateSuccess(long applyUpdateStartTime, Map<String, String> statMap) {
        TechStatEvent pluginEvent = new TechStatEvent(EventType.APPLY_UPDATE_SUCCESS);
        pluginEvent.putCostTime(System.currentTimeMillis() - applyUpdateStartTime);
        pluginEvent.putAllParams(statMap);
        PluginStats.getInstance().report(pluginEvent);
    }

    /**
     * 插件在线更新失败
     */
    public static void reportApplyUpdateFailure(long applyUpdateStartTime, Map<String, String> statMap) {
        TechStatEvent pluginEvent = new TechStatEvent(EventType.APPLY_UPDATE_FAILURE);
        pluginEvent.putCostTime(System.currentTimeMillis() - applyUpdateStartTime);
        pluginEvent.putAllParams(statMap);
        PluginStats.getInstance().report(pluginEvent);
    }

    /**
     * Holder delays creating the instance until the first getInstance call, and JVM class
     * initialization makes that creation happen once.
     */
    private static class Holder {
        private static final PluginStats INSTANCE = new PluginStats();
    }
}
