// Stands in for the GL device behind GLWallpaperService: a GL10 that draws nothing and records
// every call as {method name, arguments...}; glGenTextures hands out increasing texture names.
package net.rbgrn.android.glwallpaperservice;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class RecordingGL implements InvocationHandler {
    public final List<Object[]> calls = new ArrayList<>();
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, this);
    private int nextTexture = 1;

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "RecordingGL";
        }
        Object[] call = new Object[1 + (args == null ? 0 : args.length)];
        call[0] = name;
        if (args != null) System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        if (name.equals("glGenTextures")) {
            for (int i = 0; i < (Integer) args[0]; i++) ((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
        }
        return method.getReturnType() == int.class ? (Object) 0 : null;
    }

    /** The recorded calls of one method, in order. */
    public List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) if (call[0].equals(name)) found.add(call);
        return found;
    }
}
