/*
 * Shows a home list with one row per screen and opens the screen whose row is tapped. Each row
 * takes its text from TITLES and carries its activity class in its tag, and onClick starts the
 * activity in that tag.
 */
package com.mivorio.dev183678.app175554;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen (activity 000): lists the screens by title and opens the one tapped.
 */
public class Activity000 extends Activity implements View.OnClickListener {
    /**
     * Paired with TITLES by index, so both arrays must stay the same length and in the same order.
     * The loop runs over SCREENS.length, so a shorter TITLES would throw.
     */
    static final Class<?>[] SCREENS = {
            Radio254200.class, Radio254201.class, Twitter20861.class, Facebook67626.class,
            Website697526.class, Website697527.class, Website697528.class, Website697529.class};
    static final int[] TITLES = {
            R.string.Radio254200_activity_title, R.string.Radio254201_activity_title,
            R.string.Twitter20861_activity_title, R.string.Facebook67626_activity_title,
            R.string.Website697526_activity_title, R.string.Website697527_activity_title,
            R.string.Website697528_activity_title, R.string.Website697529_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        ViewGroup list = (ViewGroup) findViewById(R.id.list);
        for (int i = 0; i < SCREENS.length; i++) {
            // attachToRoot is false, so the row is added to the list only once, by the addView
            // call below.
            TextView row = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, list, false);
            row.setText(TITLES[i]);
            row.setTag(SCREENS[i]);
            row.setOnClickListener(this);
            list.addView(row);
        }
    }

    @Override
    public void onClick(View row) {
        // The tag set in onCreate holds the activity class, so the cast is sound for every row
        // built there.
        startActivity(new Intent(this, (Class<?>) row.getTag()));
    }
}
