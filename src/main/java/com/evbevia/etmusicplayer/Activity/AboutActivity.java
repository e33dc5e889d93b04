/*
 * Shows the about layout with a back icon; tapping the icon finishes the activity and swaps in the
 * slide_stay_x and slide_down animations for the exit, the same pair the album detail screen uses
 * when it closes.
 */
package com.evbevia.etmusicplayer.Activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.evbevia.etmusicplayer.R;

import net.steamcrafted.materialiconlib.MaterialIconView;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        MaterialIconView btnGoBack = (MaterialIconView) findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.this.finish();
                AboutActivity.this.overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
            }
        });
    }
}
