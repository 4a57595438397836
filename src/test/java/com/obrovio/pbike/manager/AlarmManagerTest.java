package com.obrovio.pbike.manager;

import android.content.Context;

import com.obrovio.pbike.AppFixture;
import com.obrovio.pbike.R;
import com.obrovio.pbike.global.AlarmGlobal;
import com.obrovio.pbike.global.Global;
import com.obrovio.pbike.model.alarm.UserPBikeAlarm;
import com.obrovio.pbike.model.alarm.UserPBikeAlarmContact;
import com.obrovio.pbike.model.bike.UserBike;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A bike's alarm settings kept in step with the backend stand-in, and the text and icon of each
 * alarm type.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmManagerTest {

    @Test
    public void alarmsAreDownloadedStoredAndUpdatedWithTheirContacts() throws Exception {
        // The two users that are only signed up serve as the alarm's contacts; the third, logged
        // in, owns the bike.
        String first = AppFixture.newUser();
        String second = AppFixture.newUser();
        AppFixture.loginNewUser();
        Context context = RuntimeEnvironment.getApplication();
        UserBike bike = Global.getServiceManager().createUserBike("Roja", null, null, "26", "Mountain", 1, "8934071100000000001", "C0:FF:EE:00:00:01");
        try {
            int userPBikeId = bike.getUserPBikeId();
            AlarmManager manager = AlarmManager.getInstance(context);
            // After the type come sensitivity 3, warning time 2, active and the contact logins, as
            // the later update to 5, 4 and false shows in the stored fields.
            UserPBikeAlarm fall = manager.createAlarm(userPBikeId, AlarmManager.ALARM_FALL_ID, 3, 2, true, new String[]{first});

            assertEquals(1, manager.downloadAndStoreAlarms(userPBikeId).length);
            assertEquals(2, manager.getAlarm(userPBikeId, AlarmManager.ALARM_FALL_ID).getWarningTime());
            assertEquals(first, manager.getContacts(fall.getId())[0].getUserId());

            manager.updateAlarm(userPBikeId, fall.getId(), 5, 4, false);
            // The contact list is replaced, not extended: after the download only the second user
            // remains.
            UserPBikeAlarmContact[] contacts = manager.updateAlarmContacts(fall.getId(), new String[]{second});
            assertEquals(second, contacts[0].getUserId());
            manager.downloadAndStoreAlarms(userPBikeId);

            UserPBikeAlarm stored = manager.getAlarm(userPBikeId, AlarmManager.ALARM_FALL_ID);
            assertEquals(5, stored.getSensitivity());
            assertEquals(4, stored.getWarningTime());
            // The false passed to updateAlarm is kept as 0.
            assertEquals(0, stored.getActive());
            assertEquals(1, manager.getContacts(fall.getId()).length);
            assertEquals(second, manager.getContacts(fall.getId())[0].getUserId());

            // The screens read them per bike from AlarmGlobal.
            AlarmGlobal.init(context);
            AlarmGlobal.loadAlarms();
            assertEquals(4, AlarmGlobal.getAlarm(userPBikeId, AlarmManager.ALARM_FALL_ID).getWarningTime());
            // No theft alarm was created for this bike, so AlarmGlobal gives null.
            assertNull(AlarmGlobal.getAlarm(userPBikeId, AlarmManager.ALARM_THEFT_ID));
        } finally {
            AppFixture.deleteBikes();
        }
    }

    @Test
    public void alarmTypeGivesItsTextAndIcon() {
        Context context = RuntimeEnvironment.getApplication();
        String[] types = {"01", "02", "06", "04", "05", "09"};
        // Codes 04 and 05 are the battery warnings; 09 has no text of its own and comes back as
        // its code, with the ic_alert icon that every type but fall and theft gets.
        String[] texts = {"Alarma de caída", "Alarma de pánico", "Alarma de robo", "Batería baja", "Batería crítica", "09"};
        int[] icons = {R.drawable.ic_fall_white, R.drawable.ic_alert, R.drawable.ic_theft_white, R.drawable.ic_alert, R.drawable.ic_alert, R.drawable.ic_alert};

        for (int i = 0; i < types.length; i++) {
            assertEquals(texts[i], AlarmManager.getAlarmDescriptionText(context, types[i]));
            // The type code is the failure message, so a wrong icon names its type.
            assertEquals(types[i], icons[i], AlarmManager.getAlarmIconResourceId(context, types[i]));
        }
    }
}
