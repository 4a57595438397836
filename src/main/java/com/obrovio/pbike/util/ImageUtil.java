package com.obrovio.pbike.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.IOException;

/**
 * Contiene métodos para redimensionar, rotar, etc. imágenes. 
 */
public class ImageUtil {


    /**
     * The radius is half the larger side: a 200x100 bitmap gets 100.
     */
    public static RoundedBitmapDrawable getRoundedBitmapDrawable(Resources res, Bitmap bitmap) {

        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(res, bitmap);
        // Define el radio del círculo que se desea obtener en base al bitmap.
        drawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.0f);

        return drawable;
    }

    /**
     * Largest power of two that keeps both halved dimensions at or above the requested size.
     * Example: 4000x3000 with 1000x750 requested gives halves 2000x1500, and the loop stops at 4,
     * so the bitmap is decoded at 1000x750. Needs outWidth and outHeight already filled, for
     * example by an inJustDecodeBounds pass.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        // El tamaño real (dimensiones) de la imagen.
        final int height = options.outHeight;
        final int width = options.outWidth;

        // Indica el tamaño para los bitmap que son creados. Ej. Si el valor es 4 se crean
        // bitmap de 1/4 y del ancho y del alto.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight &&
                    (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Recorta una imagen de la parte central.
     * @param src
     * @return
     */
    public static Bitmap cropImage(Bitmap src) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();

        int x = 0, y = 0;
        int width = srcWidth, height = srcHeight;
        // Takes a centred square of the shorter side. Example: 400x300 crops from x=50 to a
        // 300x300 square.
        if (srcWidth > srcHeight) {
            x = (srcWidth - srcHeight) / 2;
            y = 0;
            width = srcHeight;
            height = srcHeight;
        }
        else {
            x = 0;
            y = (srcHeight - srcWidth) / 2;
            width = srcWidth;
            height = srcWidth;
        }

        return Bitmap.createBitmap(src, x, y, width, height);
    }

    /**
     * Redimensiona un imagen, de ser más grande de lo permitido. Se tiene como referencia el
     * tamaño máximo al lado más grande.
     * @param src
     * @param size
     * @return
     */
    public static Bitmap resizeImage(Bitmap src, int size) {
        // Returns src unchanged when it is null or already within size on both sides.
        Bitmap dst = src;

        if (src != null) {
            if (src.getWidth() > size || src.getHeight() > size) {
                int srcWidth = src.getWidth();
                int srcHeight = src.getHeight();

                int width = srcWidth, height = srcHeight;
                if (src.getWidth() > src.getHeight()) {
                    // Scales the longer side to size and keeps the ratio: 2000x1000 with size 500
                    // becomes 500x250.
                    float aspectRatio = src.getWidth() / (float) src.getHeight();
                    width = size;
                    height = (int) (width / aspectRatio);
                }
                else if (src.getHeight() > src.getWidth()) {
                    float aspectRatio = src.getHeight() / (float) src.getWidth();
                    height = size;
                    width = (int) (height / aspectRatio);
                }
                else {
                    width = size;
                    height = size;
                }

                // Scales only when both dimensions change.
                if (width != srcWidth && height != srcHeight) {
                    dst = Bitmap.createScaledBitmap(src, width, height, false);
                }
            }
        }

        return dst;
    }

    /**
     * Maps the EXIF orientation to degrees. Flipped and unknown orientations give 0.
     */
    public static int getImageOrientation(String imagePath) throws IOException{
        int rotate = 0;

        ExifInterface exif = new ExifInterface(imagePath);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
            rotate = 0;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            rotate = 90;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            rotate = 180;
        }
        else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            rotate = 270;
        }

        return rotate;
    }

    public static Bitmap rotateImage(int angle, Bitmap src) {
        Bitmap dst = src;

        Matrix mat = new Matrix();

        // 180 rotates about the origin and other angles about the centre; createBitmap moves the
        // result back into place either way.
        if (angle == 180) {
            mat.setRotate(angle);
        }
        else {
            mat.setRotate(angle, src.getWidth() / 2f, src.getHeight() / 2f);
        }

        // When memory runs out the unrotated source is returned.
        try {
            dst = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), mat, true);
        }catch(OutOfMemoryError oum){
            // Sin memoria suficiente se devuelve la imagen original.
        }

        return dst;
    }
}
