/*
 * Records finger strokes. The stroke in progress lives in a Path that onDraw paints over the
 * bitmap; when the finger lifts, the path is drawn into the bitmap and reset. The bitmap and its
 * canvas are created lazily at the view's size when first needed, and they back clearing, PNG
 * export and drawing an image in.
 */
package com.draterio.scanit10.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * A surface the user signs on with a finger. The strokes are kept in a bitmap.
 */
public class SignatureView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private Bitmap bitmap;
    private Canvas canvas;

    public SignatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
    }

    private Canvas canvas() {
        if (bitmap == null) {
            // createBitmap rejects zero sizes, and the view's width and height are 0 before
            // layout.
            bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }
        return canvas;
    }

    @Override
    protected void onDraw(Canvas screen) {
        canvas();
        screen.drawBitmap(bitmap, 0, 0, null);
        screen.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            path.moveTo(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            path.lineTo(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            path.lineTo(event.getX(), event.getY());
            canvas().drawPath(path, paint);
            path.reset();
            break;
        default:
            // Other actions, such as cancel, are not consumed and leave the path as it is.
            return false;
        }
        // Redraws so the growing path shows on each move.
        invalidate();
        return true;
    }

    public void Clear() {
        path.reset();
        // CLEAR mode sets every pixel to transparent instead of painting over it.
        canvas().drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    /**
     * The signature as a PNG image.
     */
    public byte[] getBitmapByteArray() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        canvas();
        // PNG is lossless, so the quality 100 has no effect; undrawn areas stay transparent.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Draws an encoded image over the signature.
     */
    public void drawByteArray(byte[] image) {
        canvas().drawBitmap(BitmapFactory.decodeByteArray(image, 0, image.length), 0, 0, null);
        invalidate();
    }
}
