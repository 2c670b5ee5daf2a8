/*
 * Shows one of four pre-scaled light images, chosen by a 0..1 value, inside a square no larger
 * than the view's smaller side or the natural size, centred in the view. When the bounds change,
 * onLayout recomputes the square and offsets and rescales all the images. setValue stores a new
 * value and asks for a redraw, and onDraw picks the image by threshold and draws it.
 */
package mad.harmless.fun.bulldetectorfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class WarningLightView extends View {

    /**
     * Each of these is a size by size copy built in loadBitmaps, and onDraw draws them without
     * further scaling.
     */
    private Bitmap okBitmap, warningBitmap, dangerBitmap, overloadBitmap;
    private int offsetX, offsetY;
    private final Paint paint = new Paint();
    private float value;
    private int naturalSize;
    private int size;

    public WarningLightView(final Context context) {
        super(context);
        init(context);
    }

    public WarningLightView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WarningLightView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Decodes each drawable and draws it into a new size by size bitmap with a filtering paint, so
     * later drawing needs no scaling. The source rectangle is taken from the first image and used
     * for all four.
     */
    private void loadBitmaps() {

        Bitmap okOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.all_off);
        Rect fromRect = new Rect(0, 0, okOriginal.getWidth(), okOriginal.getHeight());
        Rect toRect = new Rect(0, 0, size, size);
        okBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(okBitmap);
        canvas.drawBitmap(okOriginal, fromRect, toRect, paint);

        Bitmap onOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.warning);
        warningBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(warningBitmap);
        canvas.drawBitmap(onOriginal, fromRect, toRect, paint);

        onOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.danger);
        dangerBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(dangerBitmap);
        canvas.drawBitmap(onOriginal, fromRect, toRect, paint);

        onOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.overload);
        overloadBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(overloadBitmap);
        canvas.drawBitmap(onOriginal, fromRect, toRect, paint);

    }

    private void init(Context context) {
        Resources resources = context.getResources();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Uses the meter's natural size dimension, so both views fit to the same largest square.
        naturalSize = resources.getDimensionPixelSize(R.dimen.meter_natural_size);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The thresholds are exclusive: 0.48 or less shows okBitmap, up to 0.72 shows warning, up
        // to 0.96 shows danger, and anything above 0.96 shows overload. For example, a value of
        // 0.8 shows danger.
        Bitmap bitmap = okBitmap;
        if (value > 0.48f)
        {
        	bitmap = warningBitmap;
        	if (value > 0.72f)
        	{
        		bitmap = dangerBitmap;
        		if (value > 0.96f)
        			bitmap = overloadBitmap;
        	}
        }
        // offsetX and offsetY centre the square image within the view's bounds.
        canvas.drawBitmap(bitmap, offsetX, offsetY, paint);
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            final int width = right - left;
            final int height = bottom - top;
            // Taking the smallest of width, height and natural size keeps the square inside the
            // view. Bounds of 600 by 300 with a natural size of 400 give size 300, offsetX 150 and
            // offsetY 0.
            size = Math.min(Math.min(width, naturalSize), Math.min(height, naturalSize));
            offsetX = (width - size)/2;
            offsetY = (height - size)/2;
            loadBitmaps();
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Width and height follow the same rule as MeterView: an exact size is taken as given,
        // AT_MOST is capped at naturalSize, and UNSPECIFIED uses naturalSize.
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(naturalSize, widthSize);
        } else {
            width = naturalSize;
        }
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int height;
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(naturalSize, heightSize);
        } else {
            height = naturalSize;
        }
        setMeasuredDimension(width, height);
    }

    public void setValue(final float value) {
        this.value = value;
        // postInvalidate queues a redraw on the UI thread, so the new value appears at the next
        // onDraw.
        postInvalidate();
    }

}
