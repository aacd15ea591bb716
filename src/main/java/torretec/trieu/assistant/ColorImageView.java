/*
 * Image view that clips its drawing to a rounded rectangle whose corner radius is half its height,
 * which gives it pill-shaped ends.
 */
package torretec.trieu.assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class ColorImageView extends AppCompatImageView {
    public float radius;

    public ColorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Integer division happens before the value is assigned to the float: a height of 25 gives
        // a radius of 12, not 12.5.
        radius = getHeight()/2;

        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        canvas.clipPath(path);

        super.onDraw(canvas);
    }
}
