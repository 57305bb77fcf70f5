package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/**
 * One of the add, retry, crop and remove image buttons of the card creation screen. The layout
 * gives each its icon.
 */
public class UploadImageButtonView extends AppCompatImageButton {

    public UploadImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
