/*
 * Tree-shaped statistic record. Each node holds string params, an optional payload and child
 * records, and tracks a start time so actions can be stamped with the millis elapsed since the
 * previous one. collectParams flattens the children's params into a list for reporting, and merge
 * folds one record into another.
 */
package cn.alletia.nga.shell.stat;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Statistic record holding key-value params and child records.
 */
public class StatRecord<T> {

    private T data;

    private final Collection<StatRecord<?>> children;

    private final Map<String, String> params;

    /**
     * Stays zero unless setStartTime is called; in that case the first recorded cost is the full
     * epoch time.
     */
    private long startTime;

    public StatRecord(T data) {
        this.data = data;
        this.children = new ArrayList<>();
        this.params = new HashMap<>();
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * Parses the code param. A missing or non-numeric value yields 0.
     */
    public int getCode() {
        String codeString = params.get(TechStatEvent.KEY_CODE);
        int code = 0;
        try {
            code = Integer.valueOf(codeString);
        } catch (Throwable err) {

        }
        return code;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getMessage() {
        return params.get(TechStatEvent.KEY_MSG);
    }


    public void putInt(String key, int value) {
        params.put(key, String.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        params.put(key, String.valueOf(value));
    }

    public void putLong(String key, long value) {
        params.put(key, String.valueOf(value));
    }

    public void putString(String key, String value) {
        params.put(key, value);
    }

    public void putObject(String key, Object obj) {
        if (obj != null) {
            params.put(key, String.valueOf(obj));
        }
    }

    public void putCodeAndMessage(int code, String msgFormat, Object... args) {
        params.put(TechStatEvent.KEY_CODE, String.valueOf(code));
        params.put(TechStatEvent.KEY_MSG, String.format(msgFormat, args));
    }

    /**
     * Cost runs from the last mark to now, and then the mark moves to now, so successive calls
     * time consecutive steps; for example, a mark at 500 and a call at 800 record "300".
     */
    public void recordAction(EventType action) {
        params.put(TechStatEvent.KEY_COST_TIME,
                String.valueOf(System.currentTimeMillis() - startTime));
        params.put(TechStatEvent.KEY_ACTION, action.getAction());
        this.startTime = System.currentTimeMillis();//刷新action计算耗时的开始时间
    }

    public void addChild(StatRecord statRecord) {
        if (statRecord != null && this != statRecord) {
            children.add(statRecord);
        }
    }

    /**
     * Works like recordAction, but the cost and action go into a new child record, so each call
     * adds one entry instead of overwriting this record's keys.
     */
    public void appendAction(EventType action) {
        StatRecord<?> record = new StatRecord<>(null);
        record.putString(TechStatEvent.KEY_COST_TIME,
                String.valueOf(System.currentTimeMillis() - startTime));
        record.putString(TechStatEvent.KEY_ACTION, action.getAction());
        children.add(record);
        this.startTime = System.currentTimeMillis();//刷新action计算耗时的开始时间
    }

    /**
     * Newlines become <br>, carriage returns are removed and commas become apostrophes, so the
     * trace fits in one comma-free value.
     */
    public void putException(Throwable err) {
        String content = Log.getStackTraceString(err);
        if (!TextUtils.isEmpty(content)) {
            content = content.replace("\n", "<br>")
                    .replace("\r", "")
                    .replace(",", "'");
        }
        params.put(TechStatEvent.KEY_EXCEPTION, content);
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Walks the children depth-first in pre-order, listing each child's params before those of its
     * descendants. This record's own params are not included.
     */
    public Collection<Map<String, String>> collectParams() {
        Collection<Map<String, String>> statMapList = new ArrayList<>();
        for (StatRecord<?> child : children) {
            statMapList.add(child.getParams());
            statMapList.addAll(child.collectParams());
        }
        return statMapList;
    }

    /**
     * Takes over the other record's children and params; when both have the same key, the other
     * record's value wins. Null or this record itself is ignored.
     */
    public void merge(StatRecord<?> record) {
        if (record != null && this != record) {
            this.children.addAll(record.children);
            this.params.putAll(record.params);
        }
    }
}
