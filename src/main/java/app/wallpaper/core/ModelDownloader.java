/*
 * Checks whether a character's model file (.bin3) and texture PNG exist under its own
 * characters/<name> folder. If either is missing, it shows a progress dialog and runs an AsyncTask
 * that fetches each missing file. downloadModel sets the two readiness flags first, and the task's
 * onPreExecute reads them to build its file list. On success both flags are set and the listener
 * is told; on failure a snackbar is shown. The dialog is dismissed in both cases.
 */
package app.wallpaper.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.google.android.material.snackbar.Snackbar;
import com.zenrevel.e1.livelyanimelive2dwallpaper.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import network.FileDownloader;
import wallpaper.settings.WallpaperSettings;

/**
 * Downloads the missing model and texture files of a character.
 */
public class ModelDownloader {
    public interface OnDownloadListener {
        void onComplete(boolean result);
    }

    /**
     * Set by downloadModel from the file checks and read by the task to choose which files to
     * fetch; both become true after a successful download.
     */
    private boolean
            modelReady,
            textureReady;
    private Activity activity;
    private ProgressDialog dialog;

    public ModelDownloader(Activity activity) {
        this.activity = activity;
    }

    /**
     * Truncating decimal conversion used for the dialog's max and progress; for example, 2,500,999
     * bytes gives 2500.
     */
    private static int bytesToKilobytes(long bytes) {
        return (int) (bytes / 1000);
    }

    private static String modelPath(String shortModelName) {
        return "data/data/com.example.wallpaperapp/characters/" + shortModelName + "/" + modelFileName(shortModelName);
    }

    private static String modelFileName(String shortModelName) {
        return shortModelName + ".bin3";
    }

    /**
     * The texture name depends on the stored quality setting, so changing that setting makes
     * textureExists look for a different file and downloadModel fetch it.
     */
    public static String texturePath(String shortModelName, Context context) {
        return "data/data/com.example.wallpaperapp/characters/" + shortModelName + "/" + textureFileName(shortModelName, context);
    }

    private static String textureFileName(String shortModelName, Context context) {

        // model_quality defaults to 1 when unset; WallpaperSettings.resolutionFor turns it into
        // the number embedded in the file name.
        int res = WallpaperSettings.resolutionFor(context
                .getSharedPreferences("com.zenrevel.e1.livelyanimelive2dwallpaper", Context.MODE_PRIVATE)
                .getInt("model_quality", 1));

        return "texture_00." + res + ".png";
    }

    public static boolean isAllowed(int slot) {
        return true;
    }

    public static boolean modelExists(String shortModelName) {
        if(shortModelName == null)
            return false;
        if(shortModelName.equals("miku_chibi")) // use the assets one.
            return true;
        File modelFile = new File(modelPath(shortModelName));
        new StringBuilder().append("Model file exist?: ").append(modelFile.exists());
        return modelFile.exists();
    }

    public static boolean textureExists(String shortModelName, Context context) {
        File textureFile = new File(texturePath(shortModelName, context));
        new StringBuilder().append("Texture file exist?: ").append(textureFile.exists());
        return textureFile.exists();
    }

    public void release() {
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    public void dismissDialog() {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public void downloadModel(String shortModelName, OnDownloadListener callback) {
        // These checks must run before the task starts, because onPreExecute reads both flags to
        // build its list.
        modelReady = modelExists(shortModelName);
        textureReady = textureExists(shortModelName, activity.getApplicationContext());

        // When both files exist, no dialog is shown and the listener is not called.
        if (modelReady && textureReady) {
            return;
        }

        dialog = new ProgressDialog(activity);
        dialog.setIndeterminate(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The user cannot dismiss the dialog; it stays until the task finishes or dismissDialog is
        // called.
        dialog.setCancelable(false);
        dialog.setProgressNumberFormat("%1d/%2d");
        dialog.setMessage("Downloading...");
        dialog.show();
        // Mode 1 is the only mode the task acts on.
        new DownloadTask(this, shortModelName, 1, dialog, callback).execute();
    }

    private static class DownloadTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Filled in onPreExecute on the main thread before doInBackground reads it; downloadIndex
         * counts the files started, so the dialog message is 1-based.
         */
        List<String> pendingFiles = new ArrayList<>();
        int downloadIndex = 0;
        String modelName;
        int mode;
        ModelDownloader.OnDownloadListener callback;
        /**
         * The task holds these weakly, and each step returns early when its referent has been
         * collected.
         */
        private final WeakReference<ModelDownloader> ownerRef;
        private final WeakReference<ProgressDialog> dialogRef;

        public DownloadTask(ModelDownloader owner, String modelName, int mode, ProgressDialog dialog, ModelDownloader.OnDownloadListener callback) {
            this.ownerRef = new WeakReference<>(owner);
            this.modelName = modelName;
            this.mode = mode;
            this.callback = callback;
            this.dialogRef = new WeakReference<>(dialog);
        }

        protected Boolean downloadFiles(Void... voids) {
            ModelDownloader owner = ownerRef.get();
            if (owner == null) return false;
            ProgressDialog visibleDialog = dialogRef.get();
            if (visibleDialog == null) return false;

            try {
                if (mode == 1) {
                    // Files are fetched in list order, model before texture, and the loop stops at
                    // the first failed download.
                    for (String filename : pendingFiles) {
                        // Reset progress
                        publishProgress(0);
                        ++downloadIndex;

                        StringBuilder sb = new StringBuilder();
                        sb.append(SlotStore.decryptSecret());
                        sb.append("/characters/").append(modelName).append("/").append(filename);
                        File downloadFileOutput = new File("data/data/com.example.wallpaperapp/characters/" + modelName + "/" + filename);
                        // Makes the directory up until the folder we want to download.
                        File dirs = new File("data/data/com.example.wallpaperapp/characters/" + modelName + "/");
                        dirs.mkdirs();

                        new StringBuilder().append("Download Url ").append(downloadIndex).append(": ").append(sb.toString());

                        boolean successful = FileDownloader.download(
                                new URL(sb.toString()),
                                downloadFileOutput,
                                (current, total) -> {
                                    // Max and progress are both in kilobytes, so they share one
                                    // scale on the bar.
                                    visibleDialog.setMax(bytesToKilobytes(total));
                                    publishProgress(bytesToKilobytes(current));
                                });
                        if (!successful) return false;
                    }
                }
            } catch (IOException ex) {
                // This also catches a malformed URL from new URL; the task then ends with false
                // and the snackbar.
                ex.printStackTrace();
                return false;
            }
            return true;
        }

        protected void onDownloadFinished(Boolean result) {
            new StringBuilder().append("Download Result...").append(result);
            ModelDownloader owner = ownerRef.get();
            if (owner == null) return;
            if (result) {
                // The listener is called only on success; a failure shows only the snackbar.
                if (mode == 1) {
                    owner.modelReady = true;
                    owner.textureReady = true;
                    callback.onComplete(true);
                }
            } else {
                Snackbar.make(owner.activity.findViewById(android.R.id.content), owner.activity.getString(R.string.file_download_failed), Snackbar.LENGTH_LONG)
                        .show();
            }
            ProgressDialog visibleDialog = dialogRef.get();
            if (visibleDialog == null) return;
            if (visibleDialog.isShowing()) {
                visibleDialog.dismiss();
            }

        }

        protected void onProgress(Integer... progress) {
            ProgressDialog visibleDialog = dialogRef.get();
            if (visibleDialog == null) return;

            visibleDialog.setMessage("Downloading " + (downloadIndex) + "/" + pendingFiles.size());
            // The first progress update switches the bar from indeterminate to determinate.
            visibleDialog.setIndeterminate(false);
            visibleDialog.setProgress(progress[0]);
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onProgress(values);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return downloadFiles(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadFinished(result);
        }

        @Override
        protected void onPreExecute() {
            ModelDownloader owner = ownerRef.get();
            if (owner == null) {
                onDownloadFinished(false); // Cancel.
                return;
            }
            if (mode == 1) {
                // Only missing files are queued, so a present model with a missing texture
                // downloads one file and the message reads 1/1.
                if (!owner.modelReady) {
                    pendingFiles.add(modelFileName(modelName));
                }
                if (!owner.textureReady) {
                    pendingFiles.add(textureFileName(modelName, owner.activity));
                }
            }
        }
    }
}
