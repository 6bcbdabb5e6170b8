/*
 * Drives the on-disk swap between plugin versions described by update.ini under rootPath, where
 * "stable" and "updates" are symbolic links to version directories and "patch" names a newly
 * downloaded one. applyPatch decides whether the patch may be installed, and applyUpdate then
 * relinks stable to the current updates version, writes stable's verify file and relinks updates
 * to the patch. Each step of applyUpdate is recorded in stepFlags through recordStep, and a
 * failing step triggers rollback, which uses those bits to restore links. The version getters
 * lazily load the ini into the shared properties field.
 */
package cn.alletia.nga.shell.update;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import cn.alletia.nga.shell.logging.ShellLogger;
import cn.alletia.nga.shell.config.PluginConfig;
import cn.alletia.nga.shell.exception.PluginException;
import cn.alletia.nga.shell.stat.PluginError;
import cn.alletia.nga.shell.stat.PluginStats;
import cn.alletia.nga.shell.verify.VerifyHelper;
import cn.alletia.nga.shell.util.FileUtils;
import cn.alletia.nga.shell.util.IoUtils;
import cn.alletia.nga.shell.util.VersionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

public class UpdateManager {
    private static final String iniFileName = "update.ini";
    private static final String flagFileName = ".flag";

    /**
     * Each step value is a distinct power of two, so recordStep can OR them into stepFlags and
     * normalRollback can find the highest one set.
     */
    private static final int stepParseUpdate   = 1;
    private static final int stepMovePlugins   = 2;
    private static final int stepStableLink    = 4;
    private static final int stepVerifyUpdate  = 8;
    private static final int stepUpdateLink    = 16;

    private Properties properties;


    /**
     * Bits of the steps recorded so far in this instance; zero makes rollback skip straight to
     * forceRollback.
     */
    private int stepFlags = 0;
    private String rootPath = "";
    private String iniFilePath = "";
    private LinkedList<String> copiedFiles = null;

    /**
     * The stable and updates link names are the first two entries of PluginConfig.LINK_NAMES.
     */
    private final String stableDirName = PluginConfig.LINK_NAMES[0];
    private final String updatesDirName = PluginConfig.LINK_NAMES[1];

    public UpdateManager(String rootPath) {
        this.rootPath = rootPath;
        this.iniFilePath = this.rootPath + File.separator + iniFileName;
    }

    public String getIniFilePath() {
        return iniFilePath;
    }

    /**
     * 读取指定文件夹下.flag文件的最后修改时间(即下载时间)
     * @param folderName 文件夹名称
     * @return 若.flag文件存在则返回最后修改时间，格式为yyyy-MM-dd,否则返回空串("")
     */
    public String readFlagDate(String folderName) {
        String flagFilePath = rootPath + File.separator + folderName +
                File.separator + flagFileName;
        String dateStr = "";
        // A last-modified value of zero is treated as "no flag file", so no date is formatted or
        // logged.
        long lastModified = FileUtils.getLastModified(flagFilePath);
        if (lastModified != 0) {
            dateStr = DateFormat.format("yyyy-MM-dd", lastModified).toString();
            ShellLogger.debug("readFlag, .flag文件最后修改时间:" + dateStr
                               + ", folderName:" + folderName);
        }

        return dateStr;

    }

    /**
     * 清空指定文件夹下的.flag文件
     * @param folderName 文件夹名
     * @return true如果文件不存在或删除成功，否则false
     */
    public boolean clearFlag(String folderName) {
        String flagFilePath = rootPath + File.separator + folderName
                        + File.separator + flagFileName;
        File file = new File(flagFilePath);
        if (!file.exists()) {
            ShellLogger.debug("clearFlag, .flag文件不存在" + ", folderName:" + folderName);
            return true;
        }

        boolean succ = file.delete();
        ShellLogger.debug("clearFlag, .flag文件删除" + (succ ? "成功" : "失败")
                                 + ", folderName:" + folderName);
        return succ;
    }

    /**
     * 补丁安装之前，检查补丁的安装条件(1.校验补丁文件, 2.高版本才安装)
     * @param context 用于获取插件版本
     * @return true即可安装, false则恢复补丁安装之前的现场。
     */
    public boolean applyPatch(Context context) {
        File iniFile = new File(iniFilePath);
        if (iniFile.exists()) {
            // When update.ini exists but cannot be parsed, it is deleted so it is not retried.
            if (ensureLoaded()) {
                String patchPathStr = rootPath + File.separator + getPatchVersion();
                VerifyHelper helper = new VerifyHelper(patchPathStr);
                // The patch directory must pass its verify-file and signature check and also be
                // newer; either failure deletes the patch directory and the ini.
                if (!helper.checkVerifyFile(context) || !isPatchNewer(context)) {
                    FileUtils.deletePath(patchPathStr);
                    FileUtils.deletePath(iniFile.getPath());
                    return false;
                } else {
                    return true;
                }
            } else {
                FileUtils.deletePath(iniFile.getPath());
            }
        }
        return false;
    }

    private boolean isPatchNewer(Context context) {
        String patchFilePath = rootPath + File.separator + getPatchVersion();
        // Without a valid version in the patch directory, no comparison is attempted.
        if (!VersionUtils.hasValidVersion(context, patchFilePath)) {
            // 补丁包中没有有效版本号时，返回false。
            return false;
        }

        String assetsVersion = VersionUtils.getAssetVersion(context, PluginConfig.MODULES_PATH);
        String patchVersion = VersionUtils.getPatchVersion(context, rootPath, getPatchVersion());
        boolean valid = false;
        // The patch must first be strictly newer than the version bundled under
        // PluginConfig.MODULES_PATH.
        if (VersionUtils.compareVersions(assetsVersion, patchVersion) < 0) {
            valid = true;
        }
        String stableVersion = VersionUtils.getFileVersion(context, rootPath + File.separator +
                                       stableDirName);
        String updateVersion = VersionUtils.getFileVersion(context, rootPath + File.separator +
                                        updatesDirName);
        // When an updates version exists it is the one the patch must beat; the stable version is
        // consulted only when the updates version is empty.
        if (valid && !TextUtils.isEmpty(updateVersion)) {
            valid = VersionUtils.compareVersions(updateVersion, patchVersion) < 0;
        } else if (valid && !TextUtils.isEmpty(stableVersion)) {
            valid = VersionUtils.compareVersions(stableVersion, patchVersion) < 0;
        }

        return valid;
    }

    /**
     * Sets the step bit even when the step failed, so rollback restores everything up to and
     * including the failed step; the result is passed through unchanged for the caller's break.
     */
    private boolean recordStep(int flag, boolean ret) {
        stepFlags |= flag;
        if (!ret) {
            // The code starts at 302 and becomes 301 only when rollback returns true; it is only
            // logged, and a thrown PluginException leaves it at 302.
            int code = 302;
            try {
                if (rollback()) {
                    code = 301;
                }
            } catch (PluginException e) {
                ShellLogger.error("checkStep,回滚失败", e);
            }

            ShellLogger.debug("checkStep code=" + code);
        }

        return ret;
    }

    /**
     * 尝试回滚 stable/updates 链接
     * @return 是否成功恢复
     * @throws PluginException 强制回滚失败
     */
    public boolean rollback() throws PluginException{
        if (stepFlags == 0) {
            return forceRollback();
        }

        // If the step-based rollback reports failure, the forced one is tried; forceRollback
        // either returns true or throws.
        return normalRollback() || forceRollback();
    }

    /**
     * 强制恢复 updates 和 stable 链接
     */
    private boolean forceRollback() throws PluginException {
        boolean relinkSucc = true;
        // The && short-circuits, so the stable link is not touched when relinking updates fails.
        relinkSucc &= relinkDirectory(getUpdatesVersion(), updatesDirName) &&
                        relinkDirectory(getStableVersion(), stableDirName);

        if (relinkSucc) {
            File updatesFile = new File(rootPath + File.separator + updatesDirName);
            String updatesList[] = updatesFile.list();
            // A non-empty updates directory is emptied; an empty one instead causes the stable
            // link to be deleted.
            if (updatesList != null && updatesList.length > 0)  // updates 非空
                relinkSucc &= FileUtils.cleanDirectory(updatesFile);
            else                               // updates 为空
                relinkSucc &= FileUtils.deletePath(rootPath + File.separator + stableDirName);
        }

        // Any failed relink or cleanup ends in an exception rather than a false return.
        if (!relinkSucc) {
            throw new PluginException("强制回滚失败,客户端严重异常!");
        }

        return relinkSucc;
    }

    /**
     * 根据已执行的最高步骤恢复链接
     */
    private boolean normalRollback() {
        int startIndex = stepParseUpdate;
        boolean relinkSucc = true;
        // 拿到最高个标记
        while (stepFlags >= startIndex) startIndex = startIndex << 1;
        switch (startIndex >> 1) {
            // The missing breaks are deliberate: the updates case falls through to also restore
            // stable, while a highest bit of 1 matches no case and returns true without relinking.
            case stepUpdateLink:
                // 恢复 updates 链接
                ShellLogger.debug("normalRollback, recover updates link");
                relinkSucc = relinkDirectory(getUpdatesVersion(), updatesDirName);
            case stepStableLink:
            case stepVerifyUpdate:
                ShellLogger.debug("normalRollback,recover stable link");
                //恢复 stable 链接
                relinkSucc &= relinkDirectory(getStableVersion(), stableDirName);
        }

        return relinkSucc;
    }
    /**
     * 应用 update.ini 中描述的更新
     * @param patchVersion 插件版本
     * @return 失败时返回错误，成功返回null
     */
    public PluginError applyUpdate(String patchVersion) {
        PluginStats.reportApplyUpdateStart();
        long applyStartTime = System.currentTimeMillis();
        String flagDate = readFlagDate(getPatchVersion());
        boolean stepSucc;
        PluginError error = null;
        HashMap<String, String> values = new HashMap<>(4);
        values.put("pluginVer", patchVersion);
        values.put("downloadTime", flagDate);

        // The do-while(false) lets each failing step break out to the shared cleanup and reporting
        // below.
        do {
            // while 最多只执行一次

            // 1. 解析update.ini
            stepSucc = ensureLoaded();
            if (!recordStep(stepParseUpdate, stepSucc)) {
                error = PluginError.PARSE_UPDATE_FAIL;
                break;
            }

            // 2. 将 stable 链接到 updates 版本
            stepSucc = relinkDirectory(getUpdatesVersion(), stableDirName);
            if (!recordStep(stepStableLink, stepSucc)) {
                error = PluginError.CH_ST_LINK_FAIL;
                break;
            }
            // 3. 新建stable版本校验文件
            VerifyHelper helper = new VerifyHelper(rootPath + File.separator + stableDirName);
            // The verify code is computed inside stable after it has been relinked, so it
            // describes the former updates content.
            long apkCode = helper.getApkCode();
            stepSucc = helper.writeVerifyFile(apkCode);
            if (!recordStep(stepVerifyUpdate, stepSucc)) {
                error = PluginError.UP_VERIFY_FAIL;
                break;
            }

            // 4. 将 updates 链接到更新的补丁
            stepSucc = relinkDirectory(getPatchVersion(), updatesDirName);
            if (!recordStep(stepUpdateLink, stepSucc)) {
                error = PluginError.CH_UP_LINK_FAIL;
                break;
            }
            // Stable now points at the former updates version, so the directory of the old stable
            // version is removed.
            FileUtils.deletePath(rootPath + File.separator + getStableVersion());

        } while (false);

        // The ini is deleted on success and failure alike, so the same update is not reapplied.
        FileUtils.deletePath(iniFilePath);
        if (error == null) {
            ShellLogger.debug("ONLINE_UPDATE_SUCC");
            PluginStats.reportApplyUpdateSuccess(applyStartTime, values);
        } else {
            values.put("code", error.getCodeString());
            values.put("msg", error.getMessage());
            ShellLogger.debug("ONLINE_UPDATE_FAIL:" + values.toString());
            PluginStats.reportApplyUpdateFailure(applyStartTime, values);
        }

        return error;
    }

    /**
     * 确保已加载解析了 update.ini 文件!
     */
    private boolean ensureLoaded() {
        boolean succ = true;
        // An empty properties object is reloaded too, which covers an earlier failed load.
        if (this.properties == null || this.properties.isEmpty())
            succ = loadIniFile();

        return succ;
    }

    public boolean loadIniFile() {
        InputStream input = null;

        // A fresh Properties replaces the old one before loading, so a failed load leaves it empty
        // and ensureLoaded will try again.
        this.properties = new Properties();
        boolean result = false;
        try {
            input = new FileInputStream(new File(iniFilePath));
            properties.load(input);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(input);
        }

        return result;
    }

    /**
     * 获取稳定版本
     * @return  稳定版本，以字符串表示
     */
    public String getStableVersion() {
        ensureLoaded();

        // Properties.getProperty returns null when the key is absent or the ini could not be
        // loaded.
        return properties.getProperty("stable");
    }

    /**
     * 获取最新一次更新的版本
     */
    public String getUpdatesVersion() {
        ensureLoaded();

        return properties.getProperty("updates");
    }

    /**
     * 获取最新一次打补丁的版本
     */
    public String getPatchVersion() {
        ensureLoaded();

        return properties.getProperty("patch");
    }



    /**
     * 将src目录中的插件复制到dst目录
     * @param src 源目录名
     * @param dst 目标目录名
     */
    private boolean movePlugins(String src, String dst) {
        src = rootPath + File.separator + src;
        dst = rootPath + File.separator + dst;
        File srcFile = new File(src);

        int ret = 0;
        if (srcFile.exists() && srcFile.isDirectory()) {
            File dirFile = new File(dst);
            if (dirFile.exists()) {
                File[] files = srcFile.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.getName().endsWith(".apk")) continue;
                        String dstFile = dst + File.separator + file.getName();
                        ret = FileUtils.copyFile(file.getAbsolutePath(), dstFile, false);
                        if (ret < 1) {
                            ShellLogger.error("movePlugins" +
                                    String.format("copy %s failed", file.getAbsolutePath()));
                            break;
                        } else if (ret < 2){
                            if (copiedFiles == null) {
                                copiedFiles = new LinkedList<>();
                            }

                            copiedFiles.addLast(dstFile);
                        }
                    }
                }
            }
        }
        return ret > 0;
    }

    /**
     * 使dst成为src 的软连接 !
     * @param src 源目录名
     * @param dst 目标链接名
     * @return true表示成功
     */
    private boolean relinkDirectory(String src, String dst) {
        // Both names are resolved relative to rootPath before comparing real paths.
        src = rootPath + File.separator + src;
        dst = rootPath + File.separator + dst;

        String realSrcPath = FileUtils.getRealPath(src);
        File linkFile = new File(dst);
        String oldSrcPath = FileUtils.getRealPath(dst);
        // When dst already resolves to the same real path as src, nothing is changed and the
        // result is true.
        if (!realSrcPath.equals(oldSrcPath)) {
            if (linkFile.exists()) {
                // The old link is removed first; the result of this delete is not checked, only
                // that of the symlink creation.
                linkFile.delete();
            }

            File realSrc = new File(realSrcPath);
            String srcPath = realSrc.getAbsolutePath();
            return FileUtils.createSymlink(srcPath, dst);
        }

        return true;
    }
}
