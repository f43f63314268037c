/*
 * Implements the Live2D framework's loading callbacks. Moc bytes become a ModelImpl, and asset
 * files are read whole into byte arrays. Textures are uploaded through the GL10 handle stored by
 * setGl and bound to a model slot, and log messages go to the Android log. setGl must run before
 * loadTexture, because the upload uses that handle.
 */
package com.zenrevel.e1.livelyanimelive2dwallpaper.LiveWallpaper;

import android.util.Log;

import framework.Live2DCallbacks;

import util.AssetLoader;
import util.TextureLoader;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

import jp.telvifen.ALive2DModel;

import model.ModelImpl;

public class ModelLoader implements Live2DCallbacks
{
    private GL10 gl;

    @Override
    public ALive2DModel loadModel(byte[] moc) {
        return ModelImpl.create(moc);
    }

    @Override
    public void loadTexture(ALive2DModel model, int slot, String assetPath) {
        try (InputStream stream = AssetLoader.open(assetPath)) {
            int textureId = TextureLoader.load(this.gl, stream, true);
            ((ModelImpl)model).bindTexture(slot, textureId);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    public byte[] loadBytes(String assetPath) {
        // If opening or reading throws, this stays null and null is returned.
        byte[] bytes = null;

        try {
            InputStream stream = AssetLoader.open(assetPath);
            int size = stream.available();
            bytes = new byte[size];
            stream.read(bytes, 0, size);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    @Override
    public void log(String message) {
        Log.i("Live2D App", message);
    }

    public void setGl(GL10 gl) {
        this.gl = gl;
    }
}
