/*
 * Main screen with a toggle that turns the battery monitor service on and off, plus buttons for
 * settings, info, rating and exit. On creation the toggle is set to whether the service is already
 * running. A single listener saves the chosen state and starts or stops the service, so every
 * toggle change, whether from the user or from code, goes through that path. Permission requests
 * run once the screen is set up.
 */
package prinebex.software.co.batterystatusspeaker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

public class MainActivity extends AppCompatActivity {

    ToggleButton tb_status;
    IntentFilter ifilter;
    private static Intent serviceIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        tb_status = findViewById(R.id.tb_status);
        tb_status.setOnCheckedChangeListener(mCheckedChangeListener);

        // setChecked calls the listener only when the state changes. If the service is running and
        // the toggle was off, the listener saves true and starts the service again, which runs
        // onStartCommand once more.
        tb_status.setChecked(CommonMethodsUtil.isMyServiceRunning(this));

        checkPermissions();
    }

    public void onSettingsClick(View v) {
        Intent intent = new Intent(this, CommonPreferences.class);
        this.startActivityForResult(intent, 0);
    }

    AdapterView.OnItemSelectedListener mItemSelectedListener =
            new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // reload service to effect the changes
                    if (tb_status.isChecked()) {
                        tb_status.setChecked(false);
                        tb_status.setChecked(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    public void onInfoClick(final View v) {
        new AboutCustomDialog(this).show();
    }

    public void onRatingClick(final View v) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Leave a feedback!");
        builder.setIcon(R.drawable.rating);
        builder.setMessage("Please feel free to rate the application and leave your feedbacks. That will be a great help for the future enhancements of the software.\n"+
                "Do you want to continue?");

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(MainActivity.this, "Thank You!", Toast.LENGTH_LONG).show();
                // Opens the store's details page for this package through the market URI scheme.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName())));
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNeutralButton("Email Us!", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final Intent emailIntent = new Intent(Intent.ACTION_SENDTO
                        , Uri.fromParts("mailto", MainActivity.this.getText(R.string.company_email).toString(), null));
                try {
                    // The subject includes the app's version name; if the package lookup fails,
                    // the subject without a version is used instead.
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "Battery Status Speaker " +
                                    getPackageManager().getPackageInfo(MainActivity.this.getPackageName(),
                                            0).versionName);
                } catch (PackageManager.NameNotFoundException e) {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            "Battery Status Speaker");
                }
                startActivity(emailIntent);
            }
        });
        builder.show();
    }

    public void onExitClick(final View v) {

        finish();
    }

    CompoundButton.OnCheckedChangeListener mCheckedChangeListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                    // The state is saved before starting or stopping, so the saved preference
                    // follows the toggle even if starting the service fails.
                    CommonMethodsUtil.saveServiceState(MainActivity.this, isChecked);
                    if (isChecked) {

                        CommonMethodsUtil.startService(MainActivity.this);

                    } else {
                        CommonMethodsUtil.stopService(MainActivity.this);
                    }

                }
            };

    private void checkPermissions() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) //Android 6.0 and above permission checking
        {
            // On Android 6.0 and later both permissions are requested together, with request code
            // 200, whenever either one is not granted.
            if ( !(( checkSelfPermission( Manifest.permission.RECEIVE_BOOT_COMPLETED ) == PackageManager.PERMISSION_GRANTED )
                    && (checkSelfPermission( Manifest.permission.FOREGROUND_SERVICE )
                    == PackageManager.PERMISSION_GRANTED) ) ){

                ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                                Manifest.permission.FOREGROUND_SERVICE },
                        200);
            }

        }

    }

}
