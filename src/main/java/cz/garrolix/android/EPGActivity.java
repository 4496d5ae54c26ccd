/*
 * Shows the programme guide in a two-dimensional scroll view. The current time and the TV channel
 * list from Data are passed, together with the two views, to an EPGAdapter, whose instance is not
 * kept by the activity.
 */
package cz.garrolix.android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import cz.garrolix.android.core.Data;
import cz.garrolix.android.ui.twodadapter.EPGAdapter;
import cz.garrolix.android.ui.twodadapter.widget.TwoDScrollView;

public class EPGActivity extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_epg);

        FrameLayout twoDContent = (FrameLayout)findViewById(R.id.twoDContent);
        TwoDScrollView twoDScrollView = (TwoDScrollView)findViewById(R.id.twoDScrollView);

        new EPGAdapter<>(twoDScrollView, twoDContent, this, Data.getInstance().getNow(), Data.getInstance().getTvChannels());
    }


}
