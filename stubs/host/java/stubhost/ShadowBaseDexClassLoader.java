// Stand-in for the host's dex class loading, which the Robolectric host lacks: a shadow of
// dalvik.system.BaseDexClassLoader that reads each apk of the dex path as a jar of JVM classes and
// defines the class found there in the loader itself (the app's ExtensionClassLoader), so that
// the loader, and not this file, owns it. The rest of the loader stays the framework's own.
// Registered for the start and the tests alike in src/test/resources/robolectric.properties.
package stubhost;

import dalvik.system.BaseDexClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.lang.reflect.Method;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    @RealObject
    private BaseDexClassLoader realLoader;

    private String dexPath;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        this.dexPath = dexPath;
        Shadow.invokeConstructor(BaseDexClassLoader.class, realLoader, ClassParameter.from(String.class, dexPath),
                ClassParameter.from(File.class, optimizedDirectory), ClassParameter.from(String.class, librarySearchPath),
                ClassParameter.from(ClassLoader.class, parent));
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // The dex path lists the apks with ':' between them; a loader made otherwise finds nothing here.
        for (String apk : dexPath == null ? new String[0] : dexPath.split(":")) {
            try (JarFile jar = new JarFile(apk)) {
                JarEntry entry = jar.getJarEntry(name.replace('.', '/') + ".class");
                if (entry == null) continue;
                byte[] code = jar.getInputStream(entry).readAllBytes();
                Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
                define.setAccessible(true);
                return (Class<?>) define.invoke(realLoader, name, code, 0, code.length);
            } catch (Exception e) {
                throw new ClassNotFoundException(name + " in " + apk, e);
            }
        }
        throw new ClassNotFoundException(name + " in " + dexPath);
    }
}
