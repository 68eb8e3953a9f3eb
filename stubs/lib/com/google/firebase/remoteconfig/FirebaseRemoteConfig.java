/*
 * Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase:firebase-config),
 * which is not available here. The console's parameters are the classpath resource
 * /remote_config.properties (the app ships one in src/main/resources; a test may put its own
 * first on the class path). fetch loads them in a real gms Task, run on the main thread like the
 * Task's listeners; activate makes the fetched values current; getString reads the current
 * values ("" for an unknown key, as the library does). Current values are kept in memory only.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.Callable;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private Properties fetched;
    private Properties activated = new Properties();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> fetch() {
        return Tasks.call(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                InputStream in = FirebaseRemoteConfig.class.getResourceAsStream("/remote_config.properties");
                if (in == null) {
                    // The library fetches from the Remote Config backend and fails with its own
                    // exception type; here only a missing resource fails.
                    throw new IOException("remote_config.properties not found");
                }
                Properties properties = new Properties();
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
                fetched = properties;
                return null;
            }
        });
    }

    /**
     * True when fetched values became current, false when there were none since the last call.
     */
    public Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        activated = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    public String getString(String key) {
        // In-app defaults are never consulted here, unlike the library, which falls back to them
        // before returning "".
        return activated.getProperty(key, "");
    }
}
