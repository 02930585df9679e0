/*
 * A TextView that always reports itself focused.
 */
package net.elvonex.myojiYayoi;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * フォーカスが無くてもマーキーが流れ続ける TextView
 */
public class TextViewMarquee extends TextView {

	public TextViewMarquee(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean isFocused() {
		// TextView runs a marquee only while it counts as focused or selected, so returning true
		// keeps the text scrolling.
		return true;
	}
}
