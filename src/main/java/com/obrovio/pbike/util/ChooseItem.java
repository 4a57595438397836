package com.obrovio.pbike.util;

import android.graphics.drawable.Drawable;

/**
 * One row of a choose dialog: a text and an optional image.
 */
public class ChooseItem {

    private String text;

    private Drawable image;

    public ChooseItem() {
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Drawable getImage() {
        return this.image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }
}
