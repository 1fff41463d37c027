package com.dev.obat24.sqlite;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update check the home screen makes after the start (BaseActivity.doValidateVersion): the
 * newest version that AppUtils.initApp stored against the running one gives 0 (none), 1 (optional)
 * or 2 (forced).
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Test
    public void newerVersionAsksForAnUpdateForcedOnlyWhenCritical() {
        SQLiteDatabaseHelper db = new SQLiteDatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, db.isNeedUpdate("1.9.2"));

        db.setVersion("1.10.0", false);
        assertEquals(1, db.isNeedUpdate("1.9.2"));
        assertEquals(0, db.isNeedUpdate("1.10.0"));

        db.setVersion("1.10.0", true);
        assertEquals(2, db.isNeedUpdate("1.9.2"));
    }
}
