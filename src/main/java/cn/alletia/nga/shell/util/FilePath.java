/*
 * Builds a path string from an optional scheme root plus separator-joined segments. The first
 * append splits off everything up to and including the first "://" as the root. That append and
 * every later one is normalized and split, and each segment is added to the builder with a leading
 * separator, so the builder begins with a separator once anything is added. rootLength tracks
 * where the last segment starts in toString(), which getParent and getName cut at, and copies and
 * parents are rebuilt by re-parsing toString().
 */
package cn.alletia.nga.shell.util;

import android.text.TextUtils;

import java.io.File;
import java.util.Iterator;

/**
 * 可带 scheme 前缀的路径拼接工具
 */
public class FilePath implements Iterable<String>{

    private static final int extraCapacity = 16;
    private static final String schemeSeparator = "://";

    private char separator = File.separatorChar;
    private StringBuilder builder;
    /**
     * Null until the first append; later appends keep the root found then and never look for a
     * scheme again.
     */
    private String root = null;
    /**
     * Index in toString() just after the last separator added; it stays 0 before any segment, so
     * getName then returns the whole string and getParent an empty path.
     */
    private int rootLength = 0;


    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    public FilePath() {
        builder = new StringBuilder();
    }

    /**
     * @param path
     */
    public FilePath(String path) {
        this();
        if (!TextUtils.isEmpty(path)) {
            builder.ensureCapacity(path.length() + extraCapacity);
            this.append(path);
        }
    }

    public FilePath getParent() {
        return new FilePath(toString().substring(0, rootLength));
    }

    public String getName() {
        return toString().substring(rootLength, length());
    }

    private int length() {
        return toString().length();
    }

    /**
     * 追加路径，首次调用时解析出 scheme 前缀
     *
     * @param path
     * @return this
     */
    public FilePath append(String path) {
        if (root == null) {
            root = parseRoot(path);
            // Drops the root from the text to append; with no scheme the root is empty and the
            // whole path remains.
            path = path.substring(root.length(), path.length());
        }

        if (path == null || path.length() <= 0) {
            return this;
        }

        final String separatorString = String.valueOf(separator);
        // A path made only of separators and spaces normalizes to "", and splitting that yields
        // one empty segment, so a lone separator is still appended.
        String normalizedPath = normalize(path);
        String[] segments = normalizedPath.split(separatorString);
        for (String segment : segments) {
            appendSegment(segment);
        }

        return this;
    }

    public FilePath copy() {
        return new FilePath(toString());
    }

    private void appendSegment(String str) {
        appendSeparator();
        builder.append(str);
    }

    /**
     * 去掉首尾的分隔符和空格，并合并连续的分隔符
     *
     * @param path
     * @return
     */
    private String normalize(String path) {
        final int length = path.length();

        int start = 0;
        int end = length - 1;

        if (end < 0) {
            return "";
        }

        // Trims separators and spaces from both ends; interior spaces are kept.
        while (start <= end) {
            char ch = path.charAt(start);

            if (ch != separator && ch != ' ') {
                break;
            }

            start++;
        }

        while (end >= start) {
            char ch = path.charAt(end);

            if (ch != separator && ch != ' ') {
                break;
            }

            end--;
        }

        StringBuilder sb = new StringBuilder(end - start + 1);
        int index = start;

        // index marks the position after the last kept character, so a gap means separators were
        // skipped and exactly one is written: "/a//b/ " becomes "a/b".
        while (start <= end) {
            char ch = path.charAt(start);

            if (ch == separator) {
                ++start;
                continue;
            }

            if (index != start) {
                sb.append(separator);
            }

            sb.append(ch);
            ++start;
            index = start;
        }

        return sb.toString();
    }

    private void appendSeparator() {
        builder.append(separator);
        // Recomputed on each segment so it points just past the separator of the most recent one.
        rootLength = root.length() + builder.length();
    }

    @Override
    public String toString() {
        return (root == null ? "" : root) + builder.toString();
    }

    public String getRelativePath() {
        return builder.toString();
    }

    /**
     * @param path
     * @return scheme 加 "://"，没有时返回空字符串
     */
    private String parseRoot(String path) {

        String result = "";

        if (TextUtils.isEmpty(path)) {
            return result;
        }

        int index = indexOfScheme(path);
        if (index >= 0) {
            result = path.substring(0, index) + schemeSeparator;
        }

        return result;
    }

    /**
     * @param path
     * @return "://" 的位置，没有时返回 -1
     */
    private int indexOfScheme(String path) {
        for (int index = 0; index < path.length(); index++) {

            char ch = path.charAt(index);

            if (ch >= 'a' && ch <= 'z') {
                continue;
            }

            if (ch >= 'A' && ch <= 'Z') {
                continue;
            }

            if (regionMatches(path, index, schemeSeparator)) {
                return index;
            }
        }

        return -1;
    }

    public String getRoot() {
        return root;
    }

    public Iterator<String> iterator() {
        return new SegmentIterator(this);
    }

    /**
     * @param src
     * @param start
     * @param dst
     * @return src 从 start 开始是否为 dst
     */
    private boolean regionMatches(String src, int start, String dst) {

        if (TextUtils.isEmpty(src) || TextUtils.isEmpty(dst)) {
            return false;
        }

        int srcIndex = start;
        int dstIndex = 0;
        int end = start + dst.length();
        int srcTotalLength = src.length();

        // Fails when the compared region would run past the end of src.
        if (srcTotalLength < start || srcTotalLength < end) {
            return false;
        }

        char[] dstChars = dst.toCharArray();

        while (srcIndex < end) {
            if (src.charAt(srcIndex) != dstChars[dstIndex]) {
                break;
            }

            srcIndex++;
            dstIndex++;
        }

        if (srcIndex == end) {
            return true;
        }

        return false;
    }

    /**
     * 按分隔符逐段遍历路径
     */
    private class SegmentIterator implements Iterator {

        private String[] segments = new String[0];
        /**
         * Starts at 1 because the builder begins with a separator, so the first split element is
         * empty: "/a/b" splits to "", "a", "b" and yields a then b. An empty builder splits to one
         * empty element and yields nothing.
         */
        private int index = 1;

        /**
         * @param path
         */
        SegmentIterator(FilePath path) {
            if (path != null) {
                segments = path.builder.toString().split(String.valueOf(separator));
            }
        }

        @Override
        public boolean hasNext() {
            return index < segments.length;
        }

        public String nextSegment() {
            return segments[index++];
        }

        @Override
        public Object next() {
            return nextSegment();
        }

        @Override
        public void remove() {
        }
    }
}
