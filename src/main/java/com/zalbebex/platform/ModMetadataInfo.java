/*
 * Immutable holder for one installed mod's id, display name, version, source path and built-in
 * flag, set once by the constructor and read through getters.
 */
package com.zalbebex.platform;

import java.nio.file.Path;
import java.util.Objects;

public final class ModMetadataInfo {

    private final String modId;
    private final String displayName;
    private final String version;
    private final Path sourcePath;
    private final boolean builtIn;

    public ModMetadataInfo(String modId, String displayName, String version, Path sourcePath, boolean builtIn) {
        this.modId = Objects.requireNonNull(modId, "modId");
        // A null or blank display name falls back to the id, and a null or blank version to
        // "1.0.0"; only the id must be non-null, and sourcePath may stay null.
        this.displayName = (displayName == null || displayName.isBlank()) ? modId : displayName;
        this.version = (version == null || version.isBlank()) ? "1.0.0" : version;
        this.sourcePath = sourcePath;
        this.builtIn = builtIn;
    }

    public String getModId() {
        return modId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVersion() {
        return version;
    }

    public Path getSourcePath() {
        return sourcePath;
    }

    public boolean isBuiltIn() {
        return builtIn;
    }

    @Override
    public String toString() {
        return displayName + " (" + modId + "@" + version + ")";
    }
}
