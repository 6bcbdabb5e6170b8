/*
 * Checked exception for plugin failures that carries only a message.
 */
package cn.alletia.nga.shell.exception;

public class PluginException extends Exception {

    private static final long serialVersionUID = -4696447636639743793L;

    public PluginException(String message) {
        super(message);
    }
}
