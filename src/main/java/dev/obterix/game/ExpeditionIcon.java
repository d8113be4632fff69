/*
 * Draws one of eight small stroked line icons in a single color, chosen by an integer kind. The
 * constructor fixes a round-capped stroke, and draw maps a 24-unit grid onto the bounds and then
 * draws the shapes for that kind. Alpha and color-filter changes go to the same paint and request
 * a redraw.
 */
package dev.obterix.game;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class ExpeditionIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Values 0 through 6 pick a specific shape; any other value draws the default stacked
     * rectangles.
     */
    private final int kind;

    ExpeditionIcon(int kind, int color) {
        this.kind = kind;
        paint.setColor(color);
        // The width is in grid units, so the scale in draw widens the stroke along with the
        // shapes.
        paint.setStrokeWidth(1.8f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    // Icons are drawn on a 24x24 grid scaled to the bounds.
    @Override public void draw(Canvas canvas) {
        // The translate and scale are undone by restore at the end, leaving the caller's canvas
        // state as it was.
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // For bounds of 48x48 the scale is 2, so grid point (12, 12) lands 24 pixels right and
        // down from the top-left corner; non-square bounds stretch the icon.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        Path path = new Path();
        switch (kind) {
            case 0:
                canvas.drawCircle(12, 12, 9, paint);
                path.moveTo(16, 8); path.lineTo(14, 14); path.lineTo(8, 16); path.lineTo(10, 10); path.close();
                canvas.drawPath(path, paint);
                break;
            case 1:
                canvas.drawRoundRect(3, 4, 21, 20, 2, 2, paint);
                path.moveTo(4, 17); path.lineTo(9, 12); path.lineTo(13, 15); path.lineTo(17, 10); path.lineTo(21, 15);
                canvas.drawPath(path, paint);
                break;
            case 2:
                // Three horizontal rules at y 6, 12 and 18, each with a small circle alternating
                // between x 9 and x 16.
                for (int i = 0; i < 3; i++) {
                    float y = 6 + i * 6;
                    canvas.drawLine(3, y, 21, y, paint);
                    canvas.drawCircle(i % 2 == 0 ? 9 : 16, y, 2, paint);
                }
                break;
            case 3:
                canvas.drawCircle(12, 12, 9, paint);
                canvas.drawLine(12, 11, 12, 17, paint);
                // With the round cap set, a point is drawn as a dot one stroke wide.
                canvas.drawPoint(12, 7, paint);
                break;
            case 4:
                path.moveTo(3, 7); path.lineTo(3, 20); path.lineTo(21, 20); path.lineTo(21, 7);
                path.lineTo(12, 7); path.lineTo(10, 4); path.lineTo(3, 4); path.close();
                canvas.drawPath(path, paint);
                break;
            case 5:
                canvas.drawRoundRect(2, 6, 22, 19, 4, 4, paint);
                canvas.drawLine(6, 10, 6, 15, paint); canvas.drawLine(3.5f, 12.5f, 8.5f, 12.5f, paint);
                canvas.drawCircle(16, 11, 1, paint); canvas.drawCircle(19, 14, 1, paint);
                break;
            case 6:
                path.moveTo(8, 4); path.lineTo(20, 12); path.lineTo(8, 20); path.close();
                canvas.drawPath(path, paint);
                break;
            default:
                // Each rounded rectangle is shifted 2 right and 3 down from the last, from
                // (4,4)-(18,10) to (8,10)-(22,16).
                for (int i = 0; i < 3; i++) canvas.drawRoundRect(4 + i * 2, 4 + i * 3, 18 + i * 2, 10 + i * 3, 1, 1, paint);
                break;
        }
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter colorFilter) { paint.setColorFilter(colorFilter); invalidateSelf(); }
    /**
     * Reported as translucent because the strokes leave most of the bounds uncovered.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
