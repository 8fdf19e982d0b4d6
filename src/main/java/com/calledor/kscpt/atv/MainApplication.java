/*
 * Sets up the whole process. On start it clears the app's folder in external storage and
 * configures the Universal Image Loader singleton. It also keeps a static reference to itself and
 * holds app-wide values (main event id, design colours, app title) that other screens set and read
 * through that reference.
 */
package com.calledor.kscpt.atv;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class MainApplication extends Application {

    public static class Config {
        public static final boolean DEVELOPER_MODE = false;
    }

    public static class Extra {
        public static final String IMAGES = "com.calledor.kscpt.IMAGES";
        public static final String IMAGE_POSITION = "com.calledor.kscpt.IMAGE_POSITION";
    }

    /**
     * Assigned in onCreate, before any activity starts, to give static access to the application
     * instance.
     */
    public static MainApplication application;
    private static File cacheDir;

    private int mainEventId;


    /**
     * These are static, so the instance setters below write one shared value; the values last only
     * as long as the process.
     */
    private static String design_maincolor = "";
    private static String design_subcolor = "";
    private static String app_name = "";
    public int contact_module_id = 0;

    @Override
    public void onCreate() {
        application = this;
        super.onCreate();

        // 외부 저장소의 앱 폴더와 그 안의 파일 삭제
        String path = android.os.Environment
                .getExternalStorageDirectory().getAbsolutePath()
                + "/"
                + this.getPackageName()
                + "/";
        File pack = new File(path);
        // Only entries directly inside the folder are deleted. File.delete fails on a non-empty
        // subfolder, and in that case the folder itself stays too.
        if (pack.exists()) {

            String[] tmpList = pack.list();

            if (tmpList != null) {
                for (String fp : tmpList) {
                    File tmp = new File(path + fp);
                    tmp.delete();
                }
            }
            pack.delete();
        }
        Log.i("MainApp application path", path);

        initImageLoader(getApplicationContext());
    }

    public static void initImageLoader(Context context) {
        // The disc cache lives under external storage; UnlimitedDiscCache never evicts files by
        // size.
        cacheDir = new File(Environment.getExternalStorageDirectory(), "UniversalImageLoader/Cache");

        // The priority NORM_PRIORITY - 2 equals 3, below normal threads. LIFO serves the most
        // recently requested images first. The memory cache is capped at 2,000,000 bytes and drops
        // the least frequently used images first. GImageDownloader does the actual fetching.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .denyCacheImageMultipleSizesInMemory()
                .discCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs().memoryCache(
                        new UsingFreqLimitedMemoryCache(2000000))
                .discCache(new UnlimitedDiscCache(cacheDir))
                .imageDownloader(new com.calledor.kscpt.net.http.GImageDownloader(context))
                .build();
        // Must run before any ImageLoader display call elsewhere uses the singleton.
        ImageLoader.getInstance().init(config);

    }


    public int getMainEventId() {
        return mainEventId;
    }

    public void setMainEventId(int mainEventId) {
        this.mainEventId = mainEventId;
    }


    public void setMainColor(String designColor) {
        this.design_maincolor = designColor;
    }

    public void setSubColor(String designColor) {
        this.design_subcolor = designColor;
    }

    public String getMainColor() {
        return design_maincolor;
    }

    public String getSubColor() {
        return design_subcolor;
    }

    public void setAppTitle(String title) {
        this.app_name = title;
    }

    public String getAppTitle() {
        return this.app_name;
    }

}
