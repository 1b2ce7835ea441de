package sj.im.iron.http.cache;

import java.io.File;

import okhttp3.Cache;

import sj.im.iron.base.BaseApplication;

public class FeCache extends ICache {

    private FeCache() {

    }


    /**
     * Each call builds a new Cache over the same ironHttpCache directory.
     */
    public static Cache create() {

        return new FeCache().cache();
    }

    @Override
    protected Cache cache() {
        // The size below is 50 × 1024 × 1024 = 52428800 bytes.
        File f = new File(BaseApplication.getContext().getExternalCacheDir(), "ironHttpCache");
        // 50 MB
        Cache c = new Cache(f, 52428800L);
        return c;
    }


}
