/*
 * Replacement for the TextDrawable library, which no registry here serves, with just the calls
 * that CardActivity and CardViewHolder make: a circle filled in the given colour, with a darker
 * border, and the text centred on it in the text colour. It has no size of its own (-1), so an
 * ImageView stretches it over its bounds.
 */
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class TextDrawable extends ShapeDrawable {

  private final String text;
  private final int borderThickness;
  private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private TextDrawable(Builder builder, String text, int color) {
    super(new OvalShape());
    setIntrinsicWidth(-1);
    setIntrinsicHeight(-1);
    this.text = text;
    this.borderThickness = builder.borderThickness;
    getPaint().setColor(color);
    textPaint.setColor(builder.textColor);
    textPaint.setTextAlign(Paint.Align.CENTER);
    borderPaint.setStyle(Paint.Style.STROKE);
    borderPaint.setStrokeWidth(borderThickness);
    borderPaint.setColor(Color.rgb(
        Color.red(color) * 9 / 10, Color.green(color) * 9 / 10, Color.blue(color) * 9 / 10));
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);
    RectF bounds = new RectF(getBounds());
    if (borderThickness > 0) {
      bounds.inset(borderThickness / 2f, borderThickness / 2f);
      canvas.drawOval(bounds, borderPaint);
    }
    textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2);
    float baseline = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
    canvas.drawText(text, bounds.centerX(), baseline, textPaint);
  }

  public static class Builder {

    private int borderThickness;
    private int textColor = Color.WHITE;

    public Builder beginConfig() {
      return this;
    }

    public Builder withBorder(int thickness) {
      borderThickness = thickness;
      return this;
    }

    public Builder textColor(int color) {
      textColor = color;
      return this;
    }

    public Builder endConfig() {
      return this;
    }

    public TextDrawable buildRound(String text, int color) {
      return new TextDrawable(this, text, color);
    }
  }
}
