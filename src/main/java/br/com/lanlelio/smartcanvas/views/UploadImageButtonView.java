package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * One of the add, retry, crop and remove image buttons of the card creation screen. The layout
 * gives each its word.
 */
public class UploadImageButtonView extends AppCompatButton {

    public UploadImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
