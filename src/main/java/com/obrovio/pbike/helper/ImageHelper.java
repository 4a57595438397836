package com.obrovio.pbike.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.obrovio.pbike.util.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Helper class to convert images (from uri, resource, etc.) to Drawable.
 */
public class ImageHelper {

    /**
     * Get rounded drawable image by resource.
     *
     * @param context       The context
     * @param imagePath     The image
     * @param reqWidth      The requested width
     * @param reqHeight     The requested height
     * @param placeholder   The placeholder if it could not be found the image
     * @return The drawable (could be the placeholder)
     */
    public static Drawable getRoundedDrawable(Context context, String imagePath, int reqWidth, int reqHeight, int placeholder) {
        // The getDrawable overload that takes a theme exists only from Lollipop; older versions
        // need the one-argument form.
        Drawable drawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getResources().getDrawable(placeholder, null) : context.getResources().getDrawable(placeholder);

        return getRoundedDrawable(context, imagePath, reqWidth, reqHeight, drawable);
    }

    /**
     * Get rounded drawable by image uri.
     *
     * @param context       The context
     * @param uri           The image uri
     * @param placeholder   The placeholder if it could not be found the image
     * @return The drawable (could be the placeholder)
     */
    public static Drawable getRoundedDrawable(Context context, Uri uri, int placeholder) {
        Drawable drawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getResources().getDrawable(placeholder, null) : context.getResources().getDrawable(placeholder);

        return getRoundedDrawable(context, uri, drawable);
    }

    /**
     * Get rounded drawable by resource identifier.
     *
     * @param context       The context
     * @param resId         The resource
     * @param placeholder   The placeholder if it could not be found the image
     * @return The drawable (could be the placeholder)
     */
    public static Drawable getRoundedDrawable(Context context, int resId, int placeholder) {
        Drawable drawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? context.getResources().getDrawable(placeholder, null) : context.getResources().getDrawable(placeholder);

        return getRoundedDrawable(context, resId, drawable);
    }

    /**
     * Get rounded drawable by image.
     *
     * @param context       The context
     * @param imagePath     The image full path
     * @param reqWidth      The requested width
     * @param reqHeight     The requested height
     * @param placeholder   The drawable to return if it could not be found the image
     * @return The drawable (could be the placeholder)
     */
    public static Drawable getRoundedDrawable(Context context, String imagePath, int reqWidth, int reqHeight, Drawable placeholder) {
        //  Check if image is set and it exists
        if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            // Any decode or crop failure falls through to the placeholder, so callers always get a
            // drawable back.
            try {
                //  Set up the image thumbnail (if needed)
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass reads only the image size without allocating pixels, so the
                // sample size can be chosen before the full decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(imagePath, options);

                // Calculate inSampleSize
                options.inSampleSize= ImageUtil.calculateInSampleSize(options, reqWidth, reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                // The full decode uses the sample size, so large photos are loaded already
                // downscaled near reqWidth by reqHeight.
                Bitmap orgImage = BitmapFactory.decodeFile(imagePath, options);

                //  Convert the bitmap to rectangle
                Bitmap bitmap = ImageUtil.cropImage(orgImage);
                //  Convert the bitmap to round
                Drawable roundedDrawable = ImageUtil.getRoundedBitmapDrawable(context.getResources(), bitmap);

                //  Apply the drawable to the image
                return roundedDrawable;
            } catch (Exception e) {
                //  Fall back to the placeholder
            }
        }

        // Returned for an empty path, a missing file or any failure while loading.
        return placeholder;
    }

    /**
     * Get rounded drawable by image uri.
     *
     * @param context       The context
     * @param imageUri      The image uri
     * @param placeholder   The drawable to return if it could not be found the image
     * @return The drawable (could be the placeholder)
     */
    public static Drawable getRoundedDrawable(Context context, Uri imageUri, Drawable placeholder) {
        Drawable drawable = null;

        if (imageUri != null) {
            try {
                // Loads the whole image at full size with no subsampling, unlike the path-based
                // overload.
                Bitmap orgImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), imageUri);
                //  Convert the bitmap to rectangle
                Bitmap bitmap = ImageUtil.cropImage(orgImage);
                //  Convert the bitmap to round
                Drawable roundedDrawable = ImageUtil.getRoundedBitmapDrawable(context.getResources(), bitmap);

                //  Apply the drawable to the image
                drawable = roundedDrawable;
            } catch (Exception e) {
                // Any failure, including a content URI that cannot be read, gives the placeholder.
                drawable = placeholder;
            }
        } else
            drawable = placeholder;

        return drawable;
    }

    /**
     * Get rounded drawable by resource identifier.
     *
     * @param context       The context
     * @param resource      The resource identifier
     * @param placeholder   The drawable to return if it could not be found the image
     * @return The drawable (could be the placeholder)
     */
    public static Drawable getRoundedDrawable(Context context, int resource, Drawable placeholder) {
        Drawable drawable = null;

        try {
            // decodeResource returns null for non-bitmap resources, and the resulting failure in
            // cropImage falls back to the placeholder.
            Bitmap orgImage = BitmapFactory.decodeResource(context.getResources(), resource);
            //  Convert the bitmap to rectangle
            Bitmap bitmap = ImageUtil.cropImage(orgImage);
            //  Convert the bitmap to round
            Drawable roundedDrawable = ImageUtil.getRoundedBitmapDrawable(context.getResources(), bitmap);

            //  Apply the drawable to the image
            drawable = roundedDrawable;
        } catch (Exception e) {
            drawable = placeholder;
        }

        return drawable;
    }

    /**
     * Uses the same two-pass decode as getRoundedDrawable, with a square target of imageSize on
     * each side.
     */
    public static Bitmap getResizedImage(String imagePath, int imageSize) {
        //  Set up the image thumbnail (if needed)
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);

        // Calculate inSampleSize
        options.inSampleSize= ImageUtil.calculateInSampleSize(options, imageSize, imageSize);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;

        Bitmap finalBitmap = BitmapFactory.decodeFile(imagePath, options);
        return ImageUtil.resizeImage(finalBitmap, imageSize);
    }

    public static Bitmap getRotatedImage(String imagePath, int angle) {
        // Decodes at full size before rotating, so large images use their full memory footprint.
        return ImageUtil.rotateImage(angle, BitmapFactory.decodeFile(imagePath));
    }

    public static void saveImage(Bitmap bitmap, File destination) throws IOException {
        FileOutputStream out = new FileOutputStream(destination);
        // Always writes JPEG at quality 100, whatever the extension of destination.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
    }
}
