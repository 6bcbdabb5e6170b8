/*
 * Manages the on-disk plugin layout under the app data directory: three version folders, plus two
 * symbolic links, stable and updates, that point into them. ensureSoftLinks builds the folders and
 * repairs missing links. cleanUnverifiedDir wipes folders whose verify check fails and refills
 * stable from the bundled assets. resetPlugin wipes all version folders and refills stable.
 * selectLoaderApkPath picks the loader APK, preferring updates over stable. Assets are copied
 * through AssetCopier, and verification state is kept by VerifyHelper.
 */
package cn.alletia.nga.shell.plugin;

import android.content.Context;
import android.text.TextUtils;

import cn.alletia.nga.shell.logging.ShellLogger;
import cn.alletia.nga.shell.natives.SoftLinkHelper;
import cn.alletia.nga.shell.config.PluginConfig;
import cn.alletia.nga.shell.verify.VerifyHelper;
import cn.alletia.nga.shell.util.FileUtils;
import cn.alletia.nga.shell.util.FilePath;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PluginDirManager {

    private Context context;
    /**
     * Relative asset folder, also used as the source when stable is refilled from the APK assets.
     */
    private String modulesPath;
    private String rootPath;   //"/data/data/packagename/"+"adpsdk/modules"
    private String stablePath; //"/data/data/packagename/"+"adpsdk/modules/stable"
    private String updatePath; //"/data/data/packagename/"+"adpsdk/modules/updates"
    private static final String UPDATE_INI_NAME = "update.ini";
    private static final String FLAG_SUFFIX = ".flag";
    /**
     * update.ini sits beside the links in the modules root, not inside a version folder, so it is
     * removed explicitly whenever the updates contents are cleared.
     */
    private final String updateIniPath;

    public PluginDirManager(Context context) {
        this.context = context.getApplicationContext();
        this.modulesPath = PluginConfig.MODULES_PATH;
        this.rootPath = new FilePath(this.context.getFilesDir().getParent())
                .append(PluginConfig.MODULES_PATH).toString();
        this.stablePath = rootPath + File.separator + PluginConfig.LINK_NAMES[0];
        this.updatePath = rootPath + File.separator + PluginConfig.LINK_NAMES[1];
        updateIniPath = rootPath + File.separator + UPDATE_INI_NAME;
    }

    public final void ensureSoftLinks() {
        //create version folders
        for (String folderName : PluginConfig.UPDATE_FOLDER_NAMES) {
            String folderAbsPath = rootPath + File.separator + folderName;
            FileUtils.createDir(folderAbsPath);
        }
        //create soft links stable and updates
        List<String> updatesFolders = new ArrayList<>(
                Arrays.asList(PluginConfig.UPDATE_FOLDER_NAMES));
        int length = PluginConfig.LINK_NAMES.length;
        for (int i = 0; i < length; i++) {
            String softLinkPath = rootPath + File.separator
                    + PluginConfig.LINK_NAMES[i]; //adpsdk/modules/stable 或者 adpsdk/modules/updates
            File softLinksFolder = new File(softLinkPath);
            // File.exists follows the link, so a link whose target is gone counts as missing and
            // is recreated.
            if (!softLinksFolder.exists()) {
                if (i == 0) {//stable不存在，指向第一个版本目录
                    FileUtils.deleteLink(softLinksFolder.getAbsolutePath());
                    FileUtils.createSymlink(rootPath + File.separator + updatesFolders.get(0), softLinkPath);
                    String updateSoftLinkPath = rootPath + File.separator
                            + PluginConfig.LINK_NAMES[1]; //adpsdk/modules/updates
                    File updateSoftLinksFolder = new File(updateSoftLinkPath);
                    // The updates link is deleted so the next iteration finds it missing and
                    // derives it again from the new stable target. Stable is handled first because
                    // its index is 0.
                    FileUtils.deleteLink(updateSoftLinksFolder.getAbsolutePath());
                } else {//更新目录&更改软符号
                    // Example: stable pointing to update-3 gives index 2, so updates points to
                    // update-1, since (2+1)%3=0. A freshly made stable on update-1 gives updates
                    // on update-2.
                    int stableIndex =
                            findStableIndex(updatesFolders); // 目前版本目录在updatesFolders中的索引
                    // 获取下一个软符号链接对应的文件夹名称
                    int updatesIndex = (stableIndex + 1) % updatesFolders.size();
                    FileUtils.deleteLink(softLinksFolder.getAbsolutePath());
                    FileUtils.createSymlink(rootPath + File.separator + updatesFolders.get(updatesIndex),
                            softLinkPath);
                }
            }
        }
    }

    /**
     * Returns the index of the stable link's target name in the list. It returns 0 when the link
     * cannot be read, and -1 when the target is missing or is not one of the version folders; the
     * caller's modulo turns -1 into index 0.
     */
    private int findStableIndex(List<String> updatesFolders) {
        int stableIndex = 0;
        String stableLinkPath =
                rootPath + File.separator + PluginConfig.LINK_NAMES[0];
        File stableSoftLinksFolder = new File(stableLinkPath);
        String stableRealPath = SoftLinkHelper.getInstance()
                .readLink(stableSoftLinksFolder.getAbsolutePath());
        if (!TextUtils.isEmpty(stableRealPath)) {
            File stableFile = new File(stableRealPath);
            String stableName = "";
            if (stableFile.exists()) {
                stableName = stableFile.getName(); // stable指向的文件夹名称,update-1,或 update-2或update-3
            }
            stableIndex = updatesFolders.indexOf(stableName);
        }
        return stableIndex;
    }

    /**
     * Verifies stable first. If that fails, update.ini is deleted, both folders are cleared and
     * stable is refilled from the assets, and a new verify file is written only when the copy
     * succeeds. If stable passes, only updates is checked, and on failure it is cleared together
     * with update.ini.
     */
    public final void cleanUnverifiedDir() {
        VerifyHelper stableVerifyHelper = new VerifyHelper(stablePath);
        if (!stableVerifyHelper.checkVerifyFile(context)) {//stable目录校验失败
            FileUtils.deletePath(updateIniPath);
            FileUtils.cleanDirectory(updatePath);//清除update目录
            FileUtils.cleanDirectory(stablePath);//清除stable目录
            boolean ok = AssetCopier.copyFiles(context, new FilePath(PluginConfig.MODULES_PATH),
                    new FilePath(stablePath));
            if (ok) {
                ShellLogger.debug("cleanUnverifiedDir release OK");
                long cur = stableVerifyHelper.getApkCode();
                stableVerifyHelper.writeVerifyFile(cur);
            }
        } else {
            ShellLogger.debug("cleanUnverifiedDir verify OK");

            VerifyHelper updateSoftLinkVerifyHelper = new VerifyHelper(updatePath);
            if (!updateSoftLinkVerifyHelper.checkVerifyFile(context)) {
                FileUtils.deletePath(updateIniPath);
                FileUtils.cleanDirectory(updatePath);//清除update目录
            }
        }
    }

    /**
     * Looks for cn.alletia.adpsdk.loader.apk in updates, then in stable. If neither exists, it
     * logs an error and returns an empty string.
     */
    public final String selectLoaderApkPath() {
        String absolutePath = "";
        // 优先使用updates目录中的loader，其次使用stable目录中的
        String loaderApkName = PluginConfig.LOADER_PACKAGE + PluginConfig.APK_SUFFIX;
        String updatePathHolder =
                updatePath + File.separator + loaderApkName;
        File update = new File(updatePathHolder);
        if (update.exists()) {
            absolutePath = updatePathHolder;
        } else {
            String stablePathHolder = stablePath + File.separator + loaderApkName;
            File stable = new File(stablePathHolder);
            if (stable.exists()) {
                absolutePath = stablePathHolder;
            } else {
                ShellLogger.error(
                        "selectLoader,can not find loader plugin: " + loaderApkName);
            }
        }
        return absolutePath;
    }

    /**
     * Cleans every version folder, which empties what both links point to. It then copies the
     * bundled assets into stable and records the APK code in its verify file when the copy
     * succeeds.
     */
    public final void resetPlugin() {
        for (String folderName : PluginConfig.UPDATE_FOLDER_NAMES) {
            String rootFolderAbsPath =
                    rootPath + File.separator + folderName;
            FileUtils.cleanDirectory(rootFolderAbsPath);
        }
        VerifyHelper stableVerifyHelper = new VerifyHelper(stablePath);
        boolean ok = AssetCopier.copyFiles(context, new FilePath(modulesPath),
                new FilePath(stablePath));
        if (ok) {
            ShellLogger.debug("reset,release OK");
            long cur = stableVerifyHelper.getApkCode();
            stableVerifyHelper.writeVerifyFile(cur);
        }
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getModulesPath() {
        return modulesPath;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    public String getStablePath() {
        return stablePath;
    }

    public Context getContext() {
        return context;
    }
}
