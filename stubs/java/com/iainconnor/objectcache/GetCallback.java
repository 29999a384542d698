// Stand-in for Android Object Cache's GetCallback (no registry serves it): result of CacheManager.getAsync,
// delivered on the main thread (null object on a miss).
package com.iainconnor.objectcache;

public interface GetCallback<T> {
	void onSuccess(T object);

	void onFailure(Exception e);
}
