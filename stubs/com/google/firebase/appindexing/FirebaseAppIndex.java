// Stand-in for Firebase App Indexing: the on-device index is kept in memory, by URL.
package com.google.firebase.appindexing;

import android.content.Context;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Indexed items are only kept in the index map.
 */
public class FirebaseAppIndex {
    private static FirebaseAppIndex instance;
    public final Map<String, Indexable> index = new LinkedHashMap<>();

    public static synchronized FirebaseAppIndex getInstance(Context context) {
        if (instance == null) instance = new FirebaseAppIndex();
        return instance;
    }

    public Task<Void> update(Indexable... items) {
        for (Indexable item : items) {
            index.put(item.url, item);
        }
        // This task is already complete, unlike the real update, which finishes later.
        return Tasks.forResult(null);
    }
}
