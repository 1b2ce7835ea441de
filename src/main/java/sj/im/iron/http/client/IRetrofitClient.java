/*
 * Contract for turning a Retrofit service interface into a callable implementation.
 */
package sj.im.iron.http.client;

public interface IRetrofitClient {
      <T> T create(Class<T> service);
}
