/*
 * An ImageView with no behaviour of its own; the attribute constructor is the one that layout
 * inflation calls.
 */
package com.melmelio.smart.control.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image of a scene, shown as a card.
 */
public class CardImageView extends ImageView {

    public CardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
