/*
 * Shrinks a bitmap to 40% of its width and height, then blurs it with RenderScript's intrinsic
 * blur at radius 8. It returns a new, smaller bitmap and leaves the input untouched.
 */
package air.net.mediayou.AirMusicControlApp;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

class BlurHelper {
    static Bitmap blurBitmap(Context context, Bitmap bitmap) {
        // Scaling uses no filtering (last argument false). Math.round picks each side, so a
        // 999×505 bitmap becomes 400×202.
        Bitmap smallBitmap = Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * 0.4f),
                Math.round(bitmap.getHeight() * 0.4f),
                false);

        Bitmap outputBitmap = Bitmap.createBitmap(smallBitmap);
        RenderScript rs = RenderScript.create(context);
        ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        Allocation allocationIn = Allocation.createFromBitmap(rs, smallBitmap);
        Allocation allocationOut = Allocation.createFromBitmap(rs, outputBitmap);

        intrinsicBlur.setRadius(8.0f);
        intrinsicBlur.setInput(allocationIn);
        intrinsicBlur.forEach(allocationOut);
        // All four RenderScript objects are destroyed only after the result is copied back into
        // outputBitmap, which outlives them.
        allocationOut.copyTo(outputBitmap);
        allocationIn.destroy();
        allocationOut.destroy();
        intrinsicBlur.destroy();
        rs.destroy();

        return outputBitmap;
    }
}
