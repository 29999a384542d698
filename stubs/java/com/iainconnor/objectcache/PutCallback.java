// Stand-in for Android Object Cache's PutCallback (no registry serves it): result of CacheManager.putAsync,
// delivered on the main thread.
package com.iainconnor.objectcache;

public interface PutCallback {
	void onSuccess();

	void onFailure(Exception e);
}
