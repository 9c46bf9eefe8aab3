// Stand-in for the round letter icon library that the contacts list calls under its shipped,
// shrunk names. a() gives a builder: c() ... d() bracket the style settings (a(Typeface) the
// font, a() bold text, b() upper-case text) and a(text, color) builds a round icon.
package com.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A circle filled with one colour, with a short text centred on it in black or white, whichever
 * reads better on that colour.
 */
public class a_2 extends Drawable {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;

    private a_2(Builder builder, String text, int color) {
        this.text = builder.upperCase ? text.toUpperCase() : text;
        circlePaint.setColor(color);
        textPaint.setColor(isLight(color) ? Color.BLACK : Color.WHITE);
        textPaint.setTypeface(Typeface.create(builder.typeface, builder.bold ? Typeface.BOLD : Typeface.NORMAL));
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder a() {
        return new Builder();
    }

    private static boolean isLight(int color) {
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, circlePaint);
        textPaint.setTextSize(radius);
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        circlePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        circlePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    public static class Builder {
        private Typeface typeface = Typeface.DEFAULT;
        private boolean bold;
        private boolean upperCase;

        /** Begins the style settings. */
        public Builder c() {
            return this;
        }

        /** The text's font. */
        public Builder a(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        /** Bold text. */
        public Builder a() {
            bold = true;
            return this;
        }

        /** Upper-case text. */
        public Builder b() {
            upperCase = true;
            return this;
        }

        /** Ends the style settings. */
        public Builder d() {
            return this;
        }

        /** A round icon showing text on color. */
        public a_2 a(String text, int color) {
            return new a_2(this, text, color);
        }
    }
}
