// Stand-in for jp.sharakova UrlImageView (not in any registry): a plain ImageView; the app fills it
// with Picasso.
package jp.sharakova.android.urlimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class UrlImageView extends ImageView {

    public UrlImageView(Context context) {
        super(context);
    }

    public UrlImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
