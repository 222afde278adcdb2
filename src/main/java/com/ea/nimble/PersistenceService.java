package com.ea.nimble;

import java.io.File;

public class PersistenceService {
    /**
     * The component's values live in the application's files, one file per component id; null
     * before the start.
     */
    public static Persistence getPersistenceForNimbleComponent(String componentId, Persistence.Storage storage) {
        // Without the application environment there is no files folder, so callers get null and
        // must check before use.
        ApplicationEnvironment environment = ApplicationEnvironment.getComponent();
        if (environment == null) {
            return null;
        }
        // All components share the nimble folder, and the component id alone keeps their files
        // apart.
        File directory = new File(environment.getApplicationContext().getFilesDir(), "nimble");
        directory.mkdirs();
        return new Persistence(new File(directory, componentId + ".dat"));
    }
}
