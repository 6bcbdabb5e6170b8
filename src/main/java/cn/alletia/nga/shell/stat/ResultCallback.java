package cn.alletia.nga.shell.stat;

/**
 * Receives the StatRecord a step produced, with its code, message and params.
 */
public interface ResultCallback<T extends StatRecord> {
    /**
     * Receives the record produced by a step.
     *
     * @param record the resulting record
     */
    void onResult(T record);
}
