// Stand-in for the Blurry image blur library (its support-library era release is not served by
// Maven Central): with(context).capture(view).into(imageView) draws the view into a bitmap, blurs
// it with a small box blur and shows it in the ImageView. Called members only.
package jp.wasabeef.blurry;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;

public class Blurry {

    private static final int RADIUS = 4;

    public static Composer with(Context context) {
        return new Composer(context);
    }

    public static class Composer {
        private final Context context;

        Composer(Context context) {
            this.context = context;
        }

        public ImageComposer capture(View view) {
            return new ImageComposer(context, view);
        }
    }

    public static class ImageComposer {
        private final Context context;
        private final View capture;

        ImageComposer(Context context, View capture) {
            this.context = context;
            this.capture = capture;
        }

        public void into(ImageView target) {
            int width = capture.getWidth();
            int height = capture.getHeight();
            if (width <= 0 || height <= 0) return;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            capture.draw(new Canvas(bitmap));
            target.setImageBitmap(blur(bitmap));
        }
    }

    // Box blur, one horizontal and one vertical pass over the ARGB pixels.
    private static Bitmap blur(Bitmap source) {
        int w = source.getWidth();
        int h = source.getHeight();
        int[] pixels = new int[w * h];
        source.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        pass(pixels, tmp, w, h, 1, w);
        pass(tmp, pixels, h, w, w, 1);
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    // Averages each pixel with its RADIUS neighbours on both sides along one direction: len pixels
    // per line, step between neighbours, lineStep between lines.
    private static void pass(int[] in, int[] out, int len, int lines, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < len; i++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int k = Math.max(0, i - RADIUS); k <= Math.min(len - 1, i + RADIUS); k++) {
                    int c = in[base + k * step];
                    a += (c >>> 24) & 0xff;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                out[base + i * step] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
    }
}
