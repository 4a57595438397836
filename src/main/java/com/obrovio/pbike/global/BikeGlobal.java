package com.obrovio.pbike.global;

import com.obrovio.pbike.model.bike.UserBike;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper used to manage the global properties for the bikes.
 */
public class BikeGlobal {

    /**
     * Broadcast action names. Senders and receivers must use the same strings, and the extras
     * below carry the affected ids.
     */
    public static String ACTION_NEW_BIKE = "com.obrovio.planetus.pbike.action.new_bike";
    public static String ACTION_DELETE_BIKE = "com.obrovio.planetus.pbike.action.delete_bike";
    public static String ACTION_UPDATE_BIKE = "com.obrovio.planetus.pbike.action.update_bike";
    public static String ACTION_UPDATE_ALARM = "com.obrovio.planetus.pbike.action.update_alarm";
    public static String EXTRA_BIKE_ID = "bikeId";
    public static String EXTRA_USERPBIKE_ID = "userPbikeId";

    /**
     * Sort the array of bikes by the id.
     *
     * @param userBikes     The array of bikes to sort
     */
    private static void sortBikesByUserPBikeId(UserBike[] userBikes) {
        if (userBikes != null && userBikes.length > 0) {
            // Arrays.asList is backed by userBikes, so the sort reorders the caller's array
            // itself.
            List<UserBike> list = Arrays.asList(userBikes);

            //  Sort bikes by UserPBikeId (order by decreasing)
            Collections.sort(list, new Comparator<UserBike>() {
                @Override
                public int compare(UserBike userBike1, UserBike userBike2) {
                    // Puts higher UserPBikeId values first; ids 3, 7 and 5 come out as 7, 5, 3.
                    return userBike1.getUserPBikeId() < userBike2.getUserPBikeId() ? 1 : -1;
                }
            });

            userBikes = list.toArray(new UserBike[list.size()]);
        }
    }
}
