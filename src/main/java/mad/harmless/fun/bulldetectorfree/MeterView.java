/*
 * Draws a round gauge whose needle swings with a 0..1 value, fitted to a square no larger than the
 * view's smaller side or a natural size read from resources. init reads the colours and
 * dimensions. When the bounds change, onLayout computes the square, the centring offsets and the
 * needle's scaled length and offsets, then rebuilds the scaled bitmaps. onDraw stacks the scale
 * image, a shadow needle, the needle and the face image, and setValue stores a value and asks for
 * a redraw.
 */
package mad.harmless.fun.bulldetectorfree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MeterView extends View {
	private float value;
	private int naturalSize;
	private int size;
	private Bitmap faceBitmap;
	private Bitmap scaleBitmap;
	private int offsetX, offsetY;
	private float needleScale;
	private int needleLength;
	private float needleOffsetY;
	private final Paint paint = new Paint();
	private final Matrix matrix = new Matrix();
	private int needleColor;
	private int needleShadowColor;
	private float needleShadowX;
	private float needleShadowY;

	public MeterView(Context context) {
		super(context);
		init(context);
	}

	public MeterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MeterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Resamples both source images into size by size bitmaps once per layout change, so onDraw
	 * only copies them to the screen without scaling.
	 */
	private void loadBitmaps() {
		Bitmap faceOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.meter_face);
		Rect fromRect = new Rect(0, 0, faceOriginal.getWidth(), faceOriginal.getHeight());
		Rect toRect = new Rect(0, 0, size, size);
		faceBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		scaleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(faceBitmap);
		canvas.drawBitmap(faceOriginal, fromRect, toRect, paint);
		Bitmap scaleOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.meter_scale);
		canvas = new Canvas(scaleBitmap);
		canvas.drawBitmap(scaleOriginal, fromRect, toRect, paint);
	}

	private void init(Context context) {
		Resources resources = context.getResources();
		needleColor = resources.getColor(R.color.needleColor);
		needleShadowColor = resources.getColor(R.color.needleShadow);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		naturalSize = resources.getDimensionPixelSize(R.dimen.meter_natural_size);
		needleLength = resources.getDimensionPixelSize(R.dimen.needle_length);
	}

	/**
	 * The path is a thin spike one unit long, pointing along negative y from a base at the origin.
	 * Scaling by needleScale therefore makes it needleScale pixels long, and rotation turns it
	 * around its base. A new Path is built on each call because transform changes the path in
	 * place.
	 */
	private Path getNeedlePath() {
		Path path = new Path();
		path.moveTo(0, 0);
		path.lineTo(-0.04F, 0);
		path.lineTo(-0.01F, -1);
		path.lineTo(0.00F, -1.01F);
		path.lineTo(0.01F, -1);
		path.lineTo(0.04F, 0);
		path.close();
		return path;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawBitmap(scaleBitmap, offsetX, offsetY, paint);
		Path needleShadow = getNeedlePath();
		paint.setColor(needleShadowColor);
		matrix.reset();
		// A value of 0 gives -57.5 degrees, 0.5 gives 2.5 and 1 gives 62.5. Positive angles turn
		// clockwise on screen, so the needle sweeps 120 degrees from upper left to upper right.
		float angle = -57.5F + 120.0F * value;
		float translateX = canvas.getWidth()/2;
		float translateY = needleOffsetY + offsetY;
		// Because setRotate comes before preScale, points are scaled first and then rotated.
		// postTranslate then moves the base to the horizontal centre at the scaled pivot height,
		// plus the scaled shadow offset.
		matrix.setRotate(angle);
		matrix.preScale(needleScale, needleScale);
		matrix.postTranslate(needleShadowX + translateX, needleShadowY + translateY);
		needleShadow.transform(matrix);
		canvas.drawPath(needleShadow, paint);
		Path needle = getNeedlePath();
		paint.setColor(needleColor);
		matrix.reset();
		matrix.setRotate(angle);
		matrix.preScale(needleScale, needleScale);
		matrix.postTranslate(translateX, translateY);
		needle.transform(matrix);
		canvas.drawPath(needle, paint);
		// The face image is drawn last so it lies over both needles.
		canvas.drawBitmap(faceBitmap, offsetX, offsetY, paint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			Resources resources = getResources();
			int width = right - left;
			int height = bottom - top;
			// With a naturalSize of 400 and bounds of 300 by 500, this gives size 300, scale 0.75,
			// offsetX 0 and offsetY 100, so the square is centred vertically.
			size = Math.min(Math.min(width, naturalSize), Math.min(height, naturalSize));
			float scale = size/(float)naturalSize;
			// needleScale is the needle's length in pixels, since the path is one unit long.
			needleScale = needleLength * scale;
			needleOffsetY = resources.getDimensionPixelOffset(R.dimen.needle_offset_y) * scale;
			needleShadowX = resources.getDimensionPixelOffset(R.dimen.needle_shadow_x) * scale;
			needleShadowY = resources.getDimensionPixelOffset(R.dimen.needle_shadow_y) * scale;
			offsetX = (width - size)/2;
			offsetY = (height - size)/2;
			loadBitmaps();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// EXACTLY takes the offered size, AT_MOST caps it at naturalSize, and UNSPECIFIED uses
		// naturalSize. Each axis is measured on its own, so the view may not be square, and
		// onLayout centres the square inside it.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int width;
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} 
		else if (widthMode == MeasureSpec.AT_MOST) {
			width = Math.min(naturalSize, widthSize);
		} 
		else {
			width = naturalSize;
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int height;
		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} 
		else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(naturalSize, heightSize);
		} 
		else {
			height = naturalSize;
		}
		setMeasuredDimension(width, height);
	}

	public void setValue(float value) {
		this.value = value;
		// postInvalidate may be called off the UI thread, and the redraw then runs later on the UI
		// thread.
		postInvalidate();
	}
}
