// Stands in for the Live2D framework: holds the app's registered loader.
package framework;

public class ModelLoaderRegistry {
    private static Live2DCallbacks loader;

    public static void setLoader(Live2DCallbacks callbacks) {
        loader = callbacks;
    }

    public static Live2DCallbacks getLoader() {
        return loader;
    }
}
