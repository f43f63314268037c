// Stands in for the Live2D framework: a textured rectangle (e.g. the wallpaper background).
package util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GlTexture {
    private final int texture;
    private final float[] vertices = new float[8];
    private final float[] uvs = new float[8];

    public GlTexture(GL10 gl, InputStream in) throws IOException {
        texture = TextureLoader.load(gl, in, false);
    }

    /** Corners in strip order: left-bottom, right-bottom, left-top, right-top. */
    private static void rect(float[] out, float left, float right, float bottom, float top) {
        out[0] = out[4] = left;
        out[2] = out[6] = right;
        out[1] = out[3] = bottom;
        out[5] = out[7] = top;
    }

    public void setVertexRect(float left, float right, float bottom, float top) {
        rect(vertices, left, right, bottom, top);
    }

    public void setUvRect(float left, float right, float bottom, float top) {
        rect(uvs, left, right, bottom, top);
    }

    public void draw(GL10 gl) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, FloatBuffer.wrap(vertices.clone()));
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, FloatBuffer.wrap(uvs.clone()));
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
    }
}
