package com.syvonor.PaveTheWay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: Robolectric, as the Android host, launches the game's activity. mvn -B -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        PaveTheWay game = Robolectric.buildActivity(PaveTheWay.class).setup().get();
        System.out.println("Started " + game.getLocalClassName() + ": " + game.getString(R.string.app_name));
    }
}
