package com.jalnerel.mobilecare.framework.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.account.AccountConfig;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdHelperTest {

    @Test
    public void theDeviceIdIsMadeOnceAndKeptInTheAccountSettings() {
        String id = DeviceIdHelper.getDeviceId();
        assertFalse(id.isEmpty());
        assertEquals(id, AccountConfig.getInstance().getDeviceUdid());
        assertEquals(id, DeviceIdHelper.getDeviceId());
    }
}
