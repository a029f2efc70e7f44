/*
 * Builds the dialog in its constructor from the about_dialog layout, so it is complete before
 * show() is called. Code sets only the version text, and the OK button's listener dismisses the
 * dialog.
 */
package prinebex.software.co.batterystatusspeaker;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the app's name, its version name and the company email, with an OK button that closes it.
 */
public class AboutCustomDialog extends Dialog {

    public AboutCustomDialog(Context context) {
        super(context);
        setContentView(R.layout.about_dialog);
        // If the package lookup fails, txt_version keeps whatever text the layout gives it.
        try {
            ((TextView) findViewById(R.id.txt_version)).setText(context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
