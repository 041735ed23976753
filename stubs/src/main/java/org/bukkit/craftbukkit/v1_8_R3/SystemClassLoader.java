/* Stand-in (stubs/) launcher part: the system class loader is a URLClassLoader, as on the Java 8 that ran
   Bukkit servers, so that a plug-in can add its libraries to it. Set by -Djava.system.class.loader. */
package org.bukkit.craftbukkit.v1_8_R3;

import java.net.URL;
import java.net.URLClassLoader;

public class SystemClassLoader extends URLClassLoader {
    public SystemClassLoader(ClassLoader parent) {
        super(new URL[0], parent);
    }
}
