package ru.belmetro.ctrlmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppTest {

    @Test
    public void phoneStartOpensPhoneTaskList() throws Exception {
        Activity list = startApp();
        assertEquals(TaskListActivityPhone.class, list.getClass());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletStartOpensTabletTaskList() throws Exception {
        Activity list = startApp();
        assertEquals(TaskListActivityTablet.class, list.getClass());
    }
}
