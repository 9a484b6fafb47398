/*
 * Shows camera-reset instructions for the model named by the "generation" extra and picks the
 * layout and the formatted action bar title from it. The OK button, the close menu item and the
 * back key all just finish the activity. It also finishes right away when AiCamManager has no
 * account loaded.
 */
package com.teltario.aicam.aicam_android;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.teltario.aicam.R;

public class Wizard_resetcam extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the user passed parameters
        String generation = "";

        Bundle bundle = getIntent().getExtras();

        // A missing extras bundle throws inside the try and leaves generation as an empty string.
        try {
            generation = bundle.getString("generation");
        } catch (Exception e) {
            Log.e("AiCam_Debug", "[" + Wizard_resetcam.class.getSimpleName() + "] " + e.toString());
        }
        String actionbarTitle = "";

        // A missing key returns null, which is reset to "" because a switch on a null String
        // throws NullPointerException.
        if (generation == null)
            generation = "";

        // The first case gets the g1 layout; the second case, an empty value and any unknown value
        // all get the nightview layout and the second model's name.
        switch (generation) {
            case "AiCam":
                setContentView(R.layout.new_wizard_resetcam_g1);
                actionbarTitle = getString(R.string.addcamera_reset_actionbar_title, getString(R.string.addcamera_model_aicam));
                break;

            case "AiCam_2":
                setContentView(R.layout.new_wizard_resetcam_nightview);
                actionbarTitle = getString(R.string.addcamera_reset_actionbar_title, getString(R.string.addcamera_model_aicam2));
                break;

            default:
                setContentView(R.layout.new_wizard_resetcam_nightview);
                actionbarTitle = getString(R.string.addcamera_reset_actionbar_title, getString(R.string.addcamera_model_aicam2));
                break;
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0f);
        }
        setTitle(actionbarTitle);

        // Close this page
        Button btnOK = (Button) findViewById(R.id.btn_ok);
        // The button may be absent from the chosen layout; the page can then still be closed
        // through the menu or the back key.
        if (btnOK != null) {
            btnOK.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     finish();
                 }
            });
        }

        // Leave this page when no account is loaded
        AiCamManager dataEngine = AiCamManager.getInstance();

        // This check runs after the layout is set, so with a null account the screen is built and
        // then finished immediately.
        if (dataEngine.account == null) {
            // Destroy this Activity and return to the previous Activity
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.close_new, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_close:
                finish();   // Close this page

                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);

    }
}
