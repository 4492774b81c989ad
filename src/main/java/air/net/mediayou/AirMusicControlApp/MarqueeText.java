package air.net.mediayou.AirMusicControlApp;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view that always reports focus so that its marquee keeps scrolling.
 */
public class MarqueeText extends AppCompatTextView {

	public MarqueeText(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	
    /**
     * Reporting focus regardless of real focus lets the marquee keep running in every instance at
     * once.
     */
    @Override
	public boolean isFocused() {
	    return true;
	}
}
