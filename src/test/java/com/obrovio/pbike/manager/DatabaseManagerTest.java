/*
 * Every test runs in Robolectric's application with DatabaseManager set up in setUp, and reaches
 * the data either through Global.getDatabaseManager or through the BikeManager, UserPBikeManager
 * and PBikeManager singletons. The helpers bike and position build rows that differ only in the
 * fields a test checks. reopenDb initialises the manager again over the same files, so the asserts
 * after it check what a fresh initialisation finds.
 */
package com.obrovio.pbike.manager;

import android.content.Context;
import android.content.ContextWrapper;

import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.model.account.Credentials;
import com.obrovio.pbike.model.activity.PBikeActivity;
import com.obrovio.pbike.model.bike.UserBike;
import com.obrovio.pbike.model.notification.UserNotification;
import com.obrovio.pbike.model.pbike.PBike;
import com.obrovio.pbike.model.pbike.UserPBike;
import com.obrovio.pbike.model.pbike.UserPBikePosition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The local database as the managers use it: what is stored survives a new open helper, rows with
 * the same key are replaced and stored notifications come back in pages.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Runs before every test, because each test reads and writes through the database this
        // initialises.
        DatabaseManager.initDb(mContext);
    }

    /**
     * Opens the same database files through a new open helper, as a new start of the app does.
     */
    private void reopenDb() {
        // The wrapper returns itself from getApplicationContext, so initDb gets a context object
        // other than the application. ContextWrapper still sends file and database lookups to the
        // same base context, and therefore to the same files.
        DatabaseManager.initDb(new ContextWrapper(mContext) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
    }

    /**
     * Model and wheel diameter are fixed. A userPBikeId of -1 marks a bike with no device, and the
     * first test expects -1 back after reopening.
     */
    private static UserBike bike(int id, String name, int userPBikeId) {
        UserBike bike = new UserBike();
        bike.setId(id);
        bike.setName(name);
        bike.setModel("Carretera");
        bike.setWheelDiameter("28");
        bike.setUserPBikeId(userPBikeId);
        return bike;
    }

    /**
     * Longitude is fixed at -3.7, so two positions are told apart by their id and latitude.
     */
    private static UserPBikePosition position(int id, int userPBikeId, double latitude) {
        UserPBikePosition position = new UserPBikePosition();
        position.setId(id);
        position.setUserPBikeId(userPBikeId);
        position.setLatitude(latitude);
        position.setLongitude(-3.7);
        return position;
    }

    @Test
    public void credentialsAndBikesWithDeviceAndLastPositionSurviveANewOpenHelper() {
        DatabaseManager db = Global.getDatabaseManager(mContext);
        // Two logins are stored, and after reopenDb getCredentials must return the second one.
        db.insertCredentials(new Credentials("old@example.com", "x"));
        db.insertCredentials(new Credentials("ana@example.com", "secret"));

        PBike pbike = new PBike();
        pbike.setId("8934");
        pbike.setSwVersion("1.2");
        pbike.setAddress("AA:BB:CC:DD:EE:FF");
        UserPBike userPBike = new UserPBike();
        userPBike.setId(7);
        userPBike.setCcid("8934");
        userPBike.setPbike(pbike);
        userPBike.setPosition(position(100, 7, 40.4));
        UserBike linked = bike(1, "Roja", 7);
        linked.setUserPbike(userPBike);
        // The bike without a device comes from the server with no position or PBike.
        BikeManager.getInstance(mContext).saveBikes(new UserBike[]{linked, bike(2, "Azul", -1)});
        // This later save for device 7 has the lower id 99 and latitude 1.0. The asserts still
        // expect id 100 and latitude 40.4, so it must not displace the stored position.
        UserPBikeManager.getInstance(mContext).savePosition(position(99, 7, 1.0));

        reopenDb();

        Credentials credentials = Global.getDatabaseManager(mContext).getCredentials();
        assertEquals("ana@example.com", credentials.getLogin());
        assertEquals("secret", credentials.getPassword());
        UserBike[] bikes = BikeManager.getInstance(mContext).getBikes();
        assertEquals(2, bikes.length);
        assertEquals("Roja", bikes[0].getName());
        // The linked bike comes back with its UserPBike, its PBike and its position rebuilt from
        // storage.
        assertEquals("8934", bikes[0].getUserPbike().getCcid());
        assertEquals("AA:BB:CC:DD:EE:FF", bikes[0].getUserPbike().getPbike().getAddress());
        assertEquals(100, bikes[0].getUserPbike().getPosition().getId());
        assertEquals(40.4, bikes[0].getUserPbike().getPosition().getLatitude(), 0);
        // The unlinked bike keeps -1 and gets no UserPBike object.
        assertEquals(-1, bikes[1].getUserPBikeId());
        assertNull(bikes[1].getUserPbike());
        // The ccid lookup and the UserPBike id 7 lookup both resolve to bike 1. Bike 2 has no
        // device, so its PBike lookup gives null.
        assertEquals(1, BikeManager.getInstance(mContext).getBikeByPBikeCcid("8934").getId());
        assertEquals(1, BikeManager.getInstance(mContext).getBikeByUserPBikeId(7).getId());
        assertEquals("1.2", PBikeManager.getInstance(mContext).getPBikeByBikeId(1).getSwVersion());
        assertNull(PBikeManager.getInstance(mContext).getPBikeByBikeId(2));
    }

    @Test
    public void insertReplacesTheRowWithTheSameKeyAndActivitiesAreKeyedByBikeAndRoute() {
        DatabaseManager db = Global.getDatabaseManager(mContext);
        db.insertUserBikes(new UserBike[]{bike(1, "Roja", -1)});
        db.insertUserBikes(new UserBike[]{bike(1, "Verde", -1)});
        // Inserting id 1 twice leaves one row, and that row holds the second name.
        assertEquals(1, db.getUserBikes().length);
        assertEquals("Verde", db.getUserBike(1).getName());

        PBikeActivity first = new PBikeActivity();
        first.setId(3);
        first.setBikeId(1);
        first.setActivityId(0);
        first.setFilePath("1_3.gpx");
        PBikeActivity otherBike = new PBikeActivity();
        // This activity shares id 3 with first but has a different bikeId, so both rows must
        // remain. An activity is identified by the pair of bike and id.
        otherBike.setId(3);
        otherBike.setBikeId(2);
        otherBike.setActivityId(0);
        db.insertActivity(first);
        db.insertActivity(otherBike);
        first.setDistance(1500);
        // Inserting the same bike and id again replaces that row, with the new distance of 1500.
        db.insertActivity(first);
        first.setActivityId(555);
        // The update changes activityId from 0 to 555 only for bike 1; bike 2's row still reads 0
        // at the last assert.
        db.updateActivity(first);

        PBikeActivity[] activities = db.getActivitiesByBikeId(1);
        assertEquals(1, activities.length);
        assertEquals(1500, activities[0].getDistance(), 0);
        assertEquals(Integer.valueOf(555), activities[0].getActivityId());
        assertEquals(Integer.valueOf(0), db.getActivitiesByBikeId(2)[0].getActivityId());
    }

    @Test
    public void notificationsComeBackInPagesNewestFirstUnlessAscending() {
        UserNotification[] notifications = new UserNotification[25];
        for (int i = 0; i < notifications.length; i++) {
            notifications[i] = new UserNotification();
            // Because 7 and 25 share no factor, i from 0 to 24 gives each id from 1 to 25 exactly
            // once, but shuffled: i=0 gives 1, i=1 gives 8 and i=4 gives 4. Any ordering therefore
            // has to come from the query.
            notifications[i].setId((i * 7) % 25 + 1);
            notifications[i].setUserPBikeAlarmTypeId("01");
        }
        DatabaseManager db = Global.getDatabaseManager(mContext);
        db.insertUserNotifications(notifications);

        // The arguments are ascending, page index and page size. Page 1 of size 10 skips the first
        // ten rows, so in descending order it starts at 15.
        UserNotification[] newest = db.getUserNotificationsOrderedById(false, 0, 10);
        UserNotification[] second = db.getUserNotificationsOrderedById(false, 1, 10);
        UserNotification[] oldest = db.getUserNotificationsOrderedById(true, 0, 10);

        assertEquals(10, newest.length);
        assertEquals(25, newest[0].getId());
        assertEquals(16, newest[9].getId());
        assertEquals(15, second[0].getId());
        assertEquals(1, oldest[0].getId());
        // Page 2 holds the remaining 25 - 20 = 5 rows.
        assertEquals(5, db.getUserNotificationsOrderedById(false, 2, 10).length);
    }
}
