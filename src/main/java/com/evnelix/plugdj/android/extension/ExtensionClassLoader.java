/*
 * Loads extension classes from a dex path, refusing every name that starts with com.evnelix., and
 * shares classes through ExtensionManager so one registered there is reused rather than defined
 * again. findClass checks this loader's own map, then the manager's registry, then the dex files,
 * and records what it finds in both.
 */
package com.evnelix.plugdj.android.extension;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ExtensionClassLoader extends BaseDexClassLoader {

    private final ExtensionManager provider;
    private final Map<String, Class<?>> loadedClasses = new HashMap<>();

    public ExtensionClassLoader(ExtensionManager provider, File optimizedDirectory, String dexPath, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
        this.provider = provider;
    }

    @Override
    protected Class<?> findClass(String classname) throws ClassNotFoundException {
        // Block access to core api classes
        if (classname.startsWith("com.evnelix.")) {
            throw new ClassNotFoundException(classname);
        }

        Class<?> c = loadedClasses.get(classname);
        if (c == null) {
            c = provider.getRegisteredClass(classname);
            if (c == null) {
                // When the class is not in the dex path, this throws ClassNotFoundException, so
                // the error reaches the caller and nothing is cached.
                c = super.findClass(classname);
                if (c != null) {
                    provider.registerClass(classname, c);
                }
            }
            if (c != null) {
                loadedClasses.put(classname, c);
            }
        }
        return c;
    }

    @Override
    public String findLibrary(String name) {
        String path = super.findLibrary(name);
        return path;
    }

    /**
     * Returns the map's live key set, not a copy, naming every class this loader has resolved.
     */
    public Set<String> getLoadedClassNames() {
        return loadedClasses.keySet();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
}
