/*
 * Keeps the SDK's settings as strings in one SharedPreferences file private to the app; each
 * write, removal or clear is committed synchronously, so the change is on disk once the call
 * returns.
 */
package io.selvedex.sdk.localstore;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A {@link LocalStore} in the app's private SharedPreferences. Every change is committed
 * synchronously.
 */
public class AndroidLocalStore implements LocalStore {

    private final SharedPreferences sharedPreferences;

    public AndroidLocalStore(Context context) {
        this.sharedPreferences = context.getSharedPreferences("io.selvedex.sdk.preferences", Context.MODE_PRIVATE);
    }

    @Override
    public String read(String key) {
        // An absent key gives null, which DataRegistry skips when it loads its cache.
        return sharedPreferences.getString(key, null);
    }

    @Override
    public void write(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }

    @Override
    public void remove(String key) {
        sharedPreferences.edit().remove(key).commit();
    }

    @Override
    public void clear() {
        sharedPreferences.edit().clear().commit();
    }
}
