/*
 * Shows a modal dialog with a custom layout that the user cannot dismiss by tapping outside or
 * pressing back. When a login token is stored it adds a change-account button, which clears a flag
 * and opens the account change screen; callers read that flag afterwards through
 * get_is_change_account.
 */
package tw.talmetro.g18sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import tw.talmetro.g18sdk.R;
import tw.talmetro.g18sdk.data.Memorizer;

public class LoadingDialog {
    private AlertDialog alertDialog;
    private final Activity activity;
    private boolean is_change_account;

    public LoadingDialog(Activity myActivity) {
        activity = myActivity;
        // Stays true until the change-account button is pressed, so false means the user chose to
        // switch accounts.
        is_change_account = true;
    }

    public void startLoadingDialog() {

        var builder = new AlertDialog.Builder(
            new ContextThemeWrapper(activity, R.style.AppTheme_ThemeOverlay_AlertDialog)
        );
        var inflater = activity.getLayoutInflater();
        var view = inflater.inflate(R.layout.playground_custom_dialog,null);

        builder.setView(view);
        // The positive button is added only when a token is stored; without one the dialog has no
        // buttons of its own.
        if(Memorizer.getInstance(activity).getToken() != null) {
            builder.setPositiveButton(R.string.changeAccount, (dialog, which) -> {
                is_change_account = false;
                Intent intent = new Intent(activity, AccountChangeActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                activity.startActivity(intent);
            });
        }

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();

        // getButton is called after show because the dialog's buttons exist only once it has been
        // shown.
        Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setTextColor(Color.parseColor("#F84D83"));

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)btn.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER;
        // A large weight with centre gravity stretches the button across the button bar and
        // centres its text.
        layoutParams.weight = 100;
        btn.setLayoutParams(layoutParams);
    }

    /**
     * startLoadingDialog must have run first, since alertDialog is assigned only there.
     */
    public void dismissDialog() {
        alertDialog.dismiss();
    }

    public boolean get_is_change_account() { return is_change_account; }
}
