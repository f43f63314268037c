// Stands in for the Live2D framework: a .mtn motion. Text lines: "# comment", "$fps=30" and
// "PARAM_ID=v0,v1,..." with one value per frame; numbers are parsed by app.deform.ByteParser.
package animation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.deform.ByteParser;

public class Animation {
    float fps = 30;
    int frames;
    final ArrayList<String> ids = new ArrayList<>();
    final ArrayList<float[]> tracks = new ArrayList<>();

    public static Animation load(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        byte[] d = out.toByteArray();
        int n = d.length;
        int[] end = new int[1];
        Animation a = new Animation();
        for (int i = 0; i < n; i++) {
            int eol = i;
            while (eol < n && d[eol] != '\n') eol++;
            int eq = i;
            while (eq < eol && d[eq] != '=') eq++;
            // Only $fps is read. Other $ lines, such as $fadein, are skipped, whereas the Live2D
            // loader reads fade times.
            if (ByteParser.matchesAt(d, i, "$fps=")) {
                a.fps = (float) ByteParser.parseDouble(d, eol, i + 5, end);
            } else if (eq < eol && d[i] != '#' && d[i] != '$') {
                ArrayList<Float> values = new ArrayList<>();
                for (int p = eq + 1; p < eol; p = Math.max(p + 1, end[0])) {
                    if (d[p] == '-' || d[p] == '.' || (d[p] >= '0' && d[p] <= '9')) {
                        values.add((float) ByteParser.parseDouble(d, eol, p, end));
                    }
                }
                float[] track = new float[values.size()];
                for (int k = 0; k < track.length; k++) track[k] = values.get(k);
                a.ids.add(new String(d, i, eq - i, "US-ASCII").trim());
                a.tracks.add(track);
                a.frames = Math.max(a.frames, track.length);
            }
            i = eol;
        }
        return a;
    }
}
