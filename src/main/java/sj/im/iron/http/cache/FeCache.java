package sj.im.iron.http.cache;

import java.io.File;

import okhttp3.Cache;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.AppConfig;

public class FeCache extends ICache {

    private FeCache() {

    }


    private static Cache cache;

    /**
     * Every call gets the one Cache over the ironHttpCache directory: two over one directory
     * would both write its journal.
     */
    public static synchronized Cache create() {
        if (cache == null) {
            cache = new FeCache().cache();
        }
        return cache;
    }

    @Override
    protected Cache cache() {
        // The size below is 50 × 1024 × 1024 = 52428800 bytes.
        File f = new File(BaseApplication.getContext().getExternalCacheDir(), "ironHttpCache");
        // 50 MB
        return new Cache(f, AppConfig.HTTP_CACHE_SIZE);
    }


}
