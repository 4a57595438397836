/*
 * One page of the home pager: the photo and name of a bike, the battery level of its PBike and the
 * state of its fall and theft alarms. The page item comes under the "item" argument and only
 * carries the bike id and the alarms; the bike itself is read from the database each time the page
 * is shown or its item changes, so the page shows what was last stored.
 */
package com.obrovio.pbike.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrovio.pbike.R;
import com.obrovio.pbike.helper.ImageHelper;
import com.obrovio.pbike.manager.BikeManager;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.ui.item.DeviceLocationItem;

public class DeviceItemFragment extends Fragment {

    public static String EXTRA_ITEM = "item";

    DeviceLocationItem mItem;
    View.OnClickListener mOnClickListener;

    View mViewRoot;
    ImageView mImagePhoto;
    TextView mTextName;
    TextView mTextBattery;
    TextView mTextFallAlarm;
    TextView mTextTheftAlarm;

    public DeviceItemFragment() {
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // The pager adapter sets new arguments each time it hands out the page, so the item is
        // read here rather than once in onCreate.
        mItem = args.getParcelable(EXTRA_ITEM);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mViewRoot = inflater.inflate(R.layout.fragment_device_item, container, false);

        mImagePhoto = (ImageView) mViewRoot.findViewById(R.id.image_photo);
        mTextName = (TextView) mViewRoot.findViewById(R.id.text_name);
        mTextBattery = (TextView) mViewRoot.findViewById(R.id.text_battery);
        mTextFallAlarm = (TextView) mViewRoot.findViewById(R.id.text_fall_alarm);
        mTextTheftAlarm = (TextView) mViewRoot.findViewById(R.id.text_theft_alarm);

        mViewRoot.setOnClickListener(mOnClickListener);

        showItem();

        return mViewRoot;
    }

    /**
     * The listener may come before or after the view is built; it is kept and set on the page's
     * root view.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        if (mViewRoot != null) {
            mViewRoot.setOnClickListener(listener);
        }
    }

    /**
     * Shows a new item for the same page, for example after the bike was edited or its battery
     * level changed. Before the view exists the item is only kept.
     */
    public void changeItem(DeviceLocationItem item) {
        mItem = item;
        if (mViewRoot != null) {
            showItem();
        }
    }

    private void showItem() {
        if (mItem == null) {
            return;
        }

        UserBike bike = BikeManager.getInstance(getContext()).getFullBike(mItem.getBikeId());
        if (bike != null) {
            mTextName.setText(bike.getName());
            loadImage(bike.getPhotoPath());

            // The battery is shown only for a bike with a linked PBike.
            PBike pbike = (bike.getUserPbike() != null) ? bike.getUserPbike().getPbike() : null;
            if (pbike != null) {
                mTextBattery.setText(getString(R.string.home_battery, pbike.getBatteryLevel()));
                mTextBattery.setVisibility(View.VISIBLE);
            } else {
                mTextBattery.setVisibility(View.GONE);
            }
        }

        mTextFallAlarm.setText(getAlarmText(R.string.keyalarm_fall, mItem.getFallAlarm()));
        mTextTheftAlarm.setText(getAlarmText(R.string.keyalarm_theft, mItem.getTheftAlarm()));
    }

    /**
     * A bike with no alarm of that type counts as having it off.
     */
    private String getAlarmText(int alarmNameResourceId, UserPBikeAlarm alarm) {
        int stateResourceId = (alarm != null && alarm.getActive() == 1) ? R.string.home_alarm_on : R.string.home_alarm_off;
        return getString(R.string.home_alarm_state, getString(alarmNameResourceId), getString(stateResourceId));
    }

    private void loadImage(String photoPath) {
        int imageSize = getResources().getDimensionPixelSize(R.dimen.home_map_item_image);
        Drawable drawable = ImageHelper.getRoundedDrawable(getContext(), photoPath, imageSize, imageSize, R.drawable.ic_circle_bike);
        mImagePhoto.setImageDrawable(drawable);
    }
}
