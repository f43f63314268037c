// Stands in for the Live2D framework: what the app supplies to load models, textures and bytes.
package framework;

import javax.microedition.khronos.opengles.GL10;

import jp.telvifen.ALive2DModel;

public interface Live2DCallbacks {
    ALive2DModel loadModel(byte[] data);

    void loadTexture(ALive2DModel model, int slot, String path);

    byte[] loadBytes(String path);

    void log(String message);

    /** The GL that loadTexture uploads to. */
    void setGl(GL10 gl);
}
