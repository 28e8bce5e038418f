/*
 * Checks UserInfoDB end to end for the signed-in driver. A UserInfo is built from JSON with Gson,
 * stored, read back through its own getters and the database's shortcut getters, partly updated,
 * and then cleared. UserInfoDB.getInstance is called once and that one instance serves every step.
 */
package com.mivitra.taxidriver.client.core.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.mivitra.taxidriver.client.core.model.user.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoDBTest {

    @Test
    public void signedInDriverIsStoredReadBackAndCleared() {
        UserInfoDB db = UserInfoDB.getInstance(RuntimeEnvironment.getApplication());
        // Clearing first makes the empty checks independent of any record an earlier test left in
        // the same process.
        db.clear();
        assertNull(db.getUserInfo());
        assertFalse(db.isHaveUserData());

        UserInfo info = new Gson().fromJson("{userId:'u1', fleetId:'f1', firstName:'Ann', isForceMeter:true,"
                + " phoneFormat:{country:'US', number:'4155550100', full:'+1 415-555-0100'},"
                + " driverInfo:{driverLicenseNumber:'D-9', company:{name:'Blue Cabs'}}}", UserInfo.class);
        // Password and device token are set after parsing rather than in the JSON, so the test
        // covers the setters as well as Gson.
        info.setPassword("secret");
        info.setDeviceToken("t1");
        db.addDriverInfo(info);

        UserInfo stored = db.getUserInfo();
        assertEquals("Ann", stored.getFirstName());
        assertEquals("secret", stored.getPassword());
        assertEquals("US", stored.getPhoneFormat().getCountry());
        assertEquals("u1", db.getUserId());
        assertEquals("f1", db.getUserIdAndFleetId().get("fleetId"));
        assertEquals("+1 415-555-0100", db.getFullPhone());
        assertEquals("Blue Cabs", db.getDriverInfo().getCompany().getName());
        assertTrue(db.isForceMeter());

        // Updating the token and avatar must rewrite only those fields. The first-name check below
        // shows the rest of the stored record survives.
        db.updateToken("t2");
        db.updateAvatar("/avatar/u1.png");
        assertEquals("t2", db.getDeviceToken());
        assertEquals("/avatar/u1.png", db.getUserInfo().getAvatar());
        assertEquals("Ann", db.getUserInfo().getFirstName());

        db.clear();
        assertFalse(db.isHaveUserData());
        // After clear, getUserIdAndFleetId still returns a map, but it holds no user id, and
        // isForceMeter falls back to false.
        assertNull(db.getUserIdAndFleetId().get("userId"));
        assertFalse(db.isForceMeter());
    }
}
