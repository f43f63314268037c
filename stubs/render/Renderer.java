// Stands in for the Live2D runtime: turns mesh draws into GL10 calls on the GL it is given.
// textures maps a model's texture slot to a GL texture name.
package render;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Renderer {
    private final GL10 gl;
    private final int[] textures;

    public Renderer(GL10 gl, int[] textures) {
        this.gl = gl;
        this.textures = textures;
    }

    public void begin() {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
    }

    /** Points and uvs are x,y pairs; opacity is premultiplied into the colour. */
    public void drawMesh(int textureSlot, float[] points, float[] uvs, short[] indices, float opacity) {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[textureSlot]);
        gl.glColor4f(opacity, opacity, opacity, opacity);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, FloatBuffer.wrap(points.clone()));
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, FloatBuffer.wrap(uvs));
        gl.glDrawElements(GL10.GL_TRIANGLES, indices.length, GL10.GL_UNSIGNED_SHORT, ShortBuffer.wrap(indices));
    }
}
