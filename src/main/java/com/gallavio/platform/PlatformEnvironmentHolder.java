package com.gallavio.platform;

/**
 * Lazily created, process-wide environment, loaded by reflection so the implementation class is
 * found at runtime.
 */
public class PlatformEnvironmentHolder {

    private static PlatformEnvironment instance;

    private static PlatformEnvironment createEnvironment() {
        String className = "com.gallavio.platform.PlatformEnvironmentImpl";

        // Instantiate the new object
        try {
            // Needs a public no-arg constructor. Any failure becomes IllegalStateException and the
            // cause is dropped.
            return (PlatformEnvironment) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Can't find " + className + " class");
        }
    }

    /**
     * Returns the FileProvider authority
     * @return the FileProvider authority
     */
    public static String getFileProviderAuthority() {
        return getEnvironment().getFileProviderAuthority();
    }

    /**
     * Creation is not synchronized, so concurrent first calls can create more than one instance.
     */
    public static PlatformEnvironment getEnvironment() {
        if (instance == null) {
            instance = createEnvironment();
        }
        return instance;
    }

    /**
     * Getter for the device manufacturer.
     */
    public static String getManufacturer() {
        return getEnvironment().getManufacturer();
    }

    /**
     * Returns the cache directory path
     * @return the cache directory path
     */
    public static String getCacheDirPath() {
        return getEnvironment().getCacheDirPath();
    }

}
