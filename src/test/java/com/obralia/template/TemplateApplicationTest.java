package com.obralia.template;

import static org.junit.Assert.assertEquals;

import com.obralia.template.common.Config;
import com.obralia.template.common.Connector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateApplicationTest {
    @Test
    public void startLoadsConfigThenConnector() {
        assertEquals(5, Config.getInstance().getCurrentProfile().main_ui.size());
        assertEquals("member", Config.getInstance().getCurrentProfile().main_ui.get(2).className);
        assertEquals("http://127.0.0.1:8000/", Connector.API_END_POINT);
        assertEquals(36, Connector.getInstance().getUUID().length());
    }
}
