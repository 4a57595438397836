/*
 * Shows one stored photo on its own screen. onCreate looks up the image view, reads the file path
 * from the imagePath extra and decodes the file at a reduced sample size matched to the view's
 * measured size. Large photos are therefore never loaded at full resolution.
 */
package com.obrovio.pbike.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;

import com.obrovio.pbike.R;
import com.obrovio.pbike.helper.UIHelper;
import com.obrovio.pbike.util.ImageUtil;

import java.io.File;

public class ImageActivity extends AppCompatActivity {

    /**
     * Key under which callers pass the photo's file path.
     */
    public static final String EXTRA_IMAGE_PATH = "imagePath";
    ImageView mImage;
    String mImagePath;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image);
        UIHelper.setActionBar(this, R.string.image_title);
        initScreen();
        loadIntentData();
        loadPhoto(mImagePath);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Unlike the firmware screen, other items fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void initScreen() {
        mImage = (ImageView) findViewById(R.id.image_photo);
    }

    private void loadIntentData() {
        mImagePath = getIntent().getExtras().getString(EXTRA_IMAGE_PATH);
    }

    private void loadPhoto(final String imagePath) {
        // An empty path or a missing file leaves the view blank.
        if (TextUtils.isEmpty(imagePath) || !new File(imagePath).exists()) {
            return;
        }

        // Posted so the view is measured before computing the sample size
        mImage.post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    // The first pass only fills in the width and height in options; no bitmap is
                    // allocated.
                    BitmapFactory.decodeFile(imagePath, options);
                    // ImageUtil works out the sample size from the image bounds and the view size.
                    // BitmapFactory shrinks each side by that factor, so 4 turns 4000x3000 into
                    // about 1000x750.
                    int sampleSize = ImageUtil.calculateInSampleSize(options,
                            mImage.getWidth(), mImage.getHeight());
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = sampleSize;
                    bitmap = BitmapFactory.decodeFile(imagePath, options);
                    mImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    // Decode failures are only printed, and the view stays empty.
                    e.printStackTrace();
                }
            }
        });
    }
}
