/*
 * An entry-point object supplied by a plugin, which dispatches calls by api name with variable
 * arguments.
 */
package cn.alletia.nga.shell;

/**
 * 插件入口对象实现的接口，由插件提供实现
 */
public interface Invoker {
    Object invoke(String api, Object... args);
}
