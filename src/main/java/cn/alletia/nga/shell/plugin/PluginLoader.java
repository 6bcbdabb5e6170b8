/*
 * Loads a plugin APK on a background thread and forwards API calls to the Invoker entry object it
 * exposes. The first invoke2 call starts loading and returns null, and that call is replayed once
 * loading succeeds; calls made while a load is running fail at once with code 101 and are not
 * replayed. Loading sets up native libraries, soft links, cleanup of an unverified directory,
 * patch updates and an assets-versus-installed version check, then picks the loader APK, checks
 * its signing certificate and creates the entry class through a DexClassLoader. Each step is
 * recorded in a StatRecord that is reported through PluginStats.
 */
package cn.alletia.nga.shell.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.alletia.nga.shell.Invoker;
import cn.alletia.nga.shell.callback.Callback;
import cn.alletia.nga.shell.logging.ShellLogger;
import cn.alletia.nga.shell.natives.SoftLinkHelper;
import cn.alletia.nga.shell.stat.EventType;
import cn.alletia.nga.shell.stat.PluginStats;
import cn.alletia.nga.shell.stat.ResultCallback;
import cn.alletia.nga.shell.stat.StatRecord;
import cn.alletia.nga.shell.update.UpdateManager;
import cn.alletia.nga.shell.util.FileUtils;
import cn.alletia.nga.shell.util.VersionUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * @Description: 插件加载器, 负责创建ClassLoader执行插件
 */
public class PluginLoader {
    private static class InstanceHolder {
        private static final PluginLoader INSTANCE = new PluginLoader();
    }

    public static PluginLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * True from the start of a load until its result arrives; volatile because the background
     * thread writes it.
     */
    private volatile boolean loading = false;
    private volatile Invoker invoker;
    private final List<Callback<Invoker>> pendingCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Set by loadFramework before the signature check, so it holds the chosen path even when
     * verification fails.
     */
    private String loaderApkPath;
    private PluginLoader() {
    }

    /**
     * Returns a real result only when the invoker is already loaded; otherwise returns null and
     * drops the result of the replayed call.
     */
    public Object invoke2(final String api, final Context context, final Object... apiArgs) {
        Object result = null;
        if (null == invoker) {
            initFramework(context, new Callback<Invoker>() {
                @Override
                public void onSuccess(final Invoker data) {
                    invokeInternal(api, context, apiArgs);
                }

                @Override
                public void onFailure(int code, String msg) {
                    ShellLogger.error("init framework failure, code:%s, msg:%s", code, msg);
                }
            });
        } else {
            result = invokeInternal(api, context, apiArgs);
        }
        return result;
    }

    private Object invokeInternal(String api, Context context, Object[] apiArgs) {
        Object result = null;
        if (null != invoker) {
            // With null apiArgs, len is 0 and the plugin receives only the context and the APK
            // path.
            int len = apiArgs == null ? 0 : apiArgs.length;
            // 前两个参数固定为context和插件路径
            Object[] args = new Object[len + 2];
            args[0] = context;
            args[1] = loaderApkPath;
            if (null != apiArgs) {
                System.arraycopy(apiArgs, 0, args, 2, len);
            }
            result = invoker.invoke(api, args);
        } else {
            ShellLogger.debug("init ads framework fail, plugin is null");
        }
        return result;
    }

    // 在后台线程加载插件, 加载过程中的调用直接返回当前状态
    private synchronized void initFramework(final Context context, Callback<Invoker> callback) {
        // Synchronized so only one caller can start a load; a failed load sets loading back to
        // false, so the next call retries from scratch.
        if (!loading) {
            loading = true;
            pendingCallbacks.add(callback);
            // Each load gets its own single-thread executor, shut down right after submitting so
            // its thread ends once the task finishes.
            ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
            singleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    final long loadPluginStartTime = System.currentTimeMillis();
                    PluginStats.reportLoadStart();
                    loadFramework(context, new ResultCallback<StatRecord<Invoker>>() {
                        @Override
                        public void onResult(final StatRecord<Invoker> result) {
                            // Invoker and loading are set before notifying, so a callback that
                            // replays an API call finds the invoker ready.
                            invoker = result.getData();
                            loading = false;
                            if (null != invoker) {
                                PluginStats.reportLoadSuccess(loadPluginStartTime, result.getParams(), result.collectParams());
                                notifySuccess(invoker);
                            } else {
                                int code = result.getCode();
                                String msg = result.getMessage();
                                PluginStats.reportLoadFailure(loadPluginStartTime, result.getParams(), result.collectParams());
                                notifyFailure(code, msg);
                            }
                        }
                    });
                }
            });
            singleThreadExecutor.shutdown();
        } else if (null != callback) {
            if (null == invoker) {
                callback.onFailure(101, "framework can not be initialized!!!");
            } else {
                callback.onSuccess(invoker);
            }
        }
    }


    /**
     * Calls the callback once with the merged record; its data stays null unless the signature
     * check passes and the entry object is created.
     */
    private void loadFramework(Context context, ResultCallback<StatRecord<Invoker>> callback) {
        StatRecord<Invoker> result = new StatRecord<>(null);
        result.setStartTime(System.currentTimeMillis());

        StatRecord<Boolean> loadSoResult = SoftLinkHelper.getInstance().loadSo(context);
        result.merge(loadSoResult);
        // If native setup fails, every later step is skipped and the callback gets the record with
        // null data.
        if (loadSoResult.getData()) {
            StatRecord<Invoker> tempResult = new StatRecord<>(null);
            try {
                PluginDirManager pluginDirHelper = new PluginDirManager(context);
                //创建软链
                pluginDirHelper.ensureSoftLinks();
                result.appendAction(EventType.CREATE_SOFT_LINK_SUCCESS);

                pluginDirHelper.cleanUnverifiedDir();
                result.appendAction(EventType.CLEAN_UNVERIFIED_DIR_SUCCESS);
                // 执行升级流程
                UpdateManager updater = new UpdateManager(pluginDirHelper.getRootPath());
                // The patch version is only resolved and applied when applyPatch reports true.
                if (updater.applyPatch(context)) {
                    result.appendAction(EventType.APPLY_UPDATE_START);
                    String patchVersion = VersionUtils.getPatchVersion(context, pluginDirHelper.getRootPath(), updater.getPatchVersion());
                    updater.applyUpdate(patchVersion);
                }

                // 比较assets中的插件版本与已安装的插件版本
                String assetsVersion = VersionUtils.getAssetVersion(context, pluginDirHelper.getModulesPath());
                // When compareVersions ranks the bundled asset version above the installed one,
                // the installed plugin is reset.
                if (isAssetNewer(pluginDirHelper, assetsVersion)) {
                    result.appendAction(EventType.CHECK_VERSION_FAILURE);
                    // 重置插件
                    pluginDirHelper.resetPlugin();
                    result.appendAction(EventType.RESET_PLUGIN_SUCCESS);
                } else {
                    result.appendAction(EventType.CHECK_VERSION_SUCCESS);
                }

                // 版本检查完毕了，终于可以开始加载插件了。
                String loaderApkPath = pluginDirHelper.selectLoaderApkPath();
                File loaderApk = new File(loaderApkPath);
                result.putLong("file_size", FileUtils.getFileSize(loaderApk));
                // A missing or empty path only records a failure action; loading goes on into the
                // signature check regardless.
                if (!TextUtils.isEmpty(loaderApkPath) && loaderApk.exists()) {
                    result.appendAction(EventType.SELECT_LOADER_APK_PATH_SUCCESS);
                } else {
                    result.appendAction(EventType.SELECT_LOADER_APK_PATH_FAILURE);
                }
                this.loaderApkPath = loaderApkPath;
                if (new SignatureVerifier(loaderApkPath).verify(context)) {
                    tempResult = loadPluginEntry(pluginDirHelper.getRootPath(), loaderApkPath);
                } else {
                    result.putCodeAndMessage(203, "verify plugin signature fail");
                }
            } catch (Throwable e) {
                result.putException(e);
                result.putCodeAndMessage(100, "occur exception when init framework");
            } finally {
                // Runs on both success and exception, so the callback always fires and
                // tempResult's actions and data are merged into the reported record.
                if (null != callback) {
                    result.setData(tempResult.getData());
                    result.merge(tempResult);
                    callback.onResult(result);
                }
            }
        } else {
            if (null != callback) {
                callback.onResult(result);
            }
        }

    }

    /**
     * The installed version comes from the update directory, falling back to the stable directory
     * when the update directory yields none.
     */
    private boolean isAssetNewer(PluginDirManager helper, String assetsPluginVersion) {
        String modulePluginVersion = VersionUtils.getFileVersion(helper.getContext(), helper.getUpdatePath());
        if (TextUtils.isEmpty(modulePluginVersion)) {
            modulePluginVersion = VersionUtils.getFileVersion(helper.getContext(), helper.getStablePath());
        }
        return VersionUtils.compareVersions(assetsPluginVersion, modulePluginVersion) > 0;
    }

    private StatRecord<Invoker> loadPluginEntry(String moduleFullPath, String loaderApkPath) {
        long startTime = System.currentTimeMillis();
        StatRecord<Invoker> result = new StatRecord<>(null);
        result.setStartTime(startTime);
        // Optimized dex output goes in an odex folder under the module root; failing to create it
        // is only recorded, not fatal.
        String oDexPath = moduleFullPath + File.separator + "odex";
        File oDexPathFile = new File(oDexPath);
        if (!oDexPathFile.exists()) {
            // 创建目录
            if (!oDexPathFile.mkdirs()) {
                result.appendAction(EventType.CREATE_O_DEX_FOLDER_FAILURE);
            }
        }

        // The parent is this class's own loader, so plugin classes resolve shared types such as
        // Invoker through it and the cast below can succeed.
        final DexClassLoader loader = new DexClassLoader(loaderApkPath, oDexPath + File.separator, null, getClass().getClassLoader());
        try {
            result.appendAction(EventType.CREATE_CLASSLOADER_SUCCESS);
            // The entry class name and its method name are kept Base64-encoded and decoded here;
            // the static no-argument method is called with a null receiver and its result is cast
            // to Invoker.
            Class<?> enter = loader.loadClass(new String(Base64.decode("Y24uc2lyaXVzLmFkcHNkay5sb2FkZXIudjIuUGx1Z2luRW50cnk="
                    .getBytes(), Base64.DEFAULT)));
            Method getInstance = enter.getMethod(new String(Base64.decode("Z2V0SW5zdGFuY2U=".getBytes(),
                    Base64.DEFAULT)));
            Invoker pluginEntry = (Invoker) getInstance.invoke(null);
            result.setData(pluginEntry);
            result.appendAction(EventType.CREATE_PLUGIN_ENTRY_SUCCESS);
        } catch (Throwable t) {
            // On failure the record is replaced, dropping earlier success actions, and an
            // InvocationTargetException is unwrapped so the exception thrown inside the entry
            // method is what gets recorded.
            result = new StatRecord<>(null);
            result.setStartTime(startTime);
            result.appendAction(EventType.CREATE_PLUGIN_ENTRY_FAILURE);
            result.putCodeAndMessage(202, "instantiate plugin entry fail");
            if (t instanceof InvocationTargetException && null != t.getCause()) {
                result.putException(t.getCause());
            } else {
                result.putException(t);
            }
        }
        return result;
    }

    /**
     * Clearing afterwards means each waiting callback is told once and the list is empty for the
     * next load.
     */
    private void notifySuccess(Invoker plugin) {
        for (Callback<Invoker> observer : pendingCallbacks) {
            if (observer != null) {
                observer.onSuccess(plugin);
            }
        }
        pendingCallbacks.clear();
    }

    private void notifyFailure(int code, String msg) {
        // CopyOnWriteArrayList iterates over a snapshot, so removing entries inside the loop does
        // not disturb it.
        for (Callback<Invoker> observer : pendingCallbacks) {
            if (observer != null) {
                observer.onFailure(code, msg);
                pendingCallbacks.remove(observer);
            }
        }
        pendingCallbacks.clear();
    }

}
