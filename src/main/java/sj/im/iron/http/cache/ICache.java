/*
 * Base for factories that supply the OkHttp Cache to use.
 */
package sj.im.iron.http.cache;

import okhttp3.Cache;

public abstract class ICache {
      protected  abstract Cache cache();
}
