/*
 * Wraps one modal spinner dialog bound to an activity, with show and hide that do nothing when the
 * dialog is already in that state. The constructor registers application-wide lifecycle callbacks:
 * a pause of any activity hides the spinner. The callbacks unregister themselves when the activity
 * that owns the dialog is destroyed.
 */
package tw.talmetro.g18sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.ProgressBar;

import java.util.concurrent.atomic.AtomicReference;

import tw.talmetro.g18sdk.R;

public class LoadingSpinnerDialog {

    /**
     * Set once in the constructor and never replaced, so show and hide always act on the same
     * dialog.
     */
    private final AtomicReference<LoadingDialog> loadingDialog = new AtomicReference<>();

    public LoadingSpinnerDialog(Activity activity) {
        loadingDialog.set(new LoadingDialog(activity));
        activity.getApplication().registerActivityLifecycleCallbacks(
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Fires for every activity in the app, not only the owning one, so any pause
                    // hides the spinner.
                    LoadingSpinnerDialog.this.hide();
                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                }

                @Override
                public void onActivityDestroyed(Activity destroyed) {
                    // The dialog belongs to the activity it was made for, so the callback goes with it.
                    if (destroyed == activity) {
                        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    }
                }
            }
        );
    }

    public void show() {
        if(loadingDialog.get() != null && !loadingDialog.get().isShowing()) {
            loadingDialog.get().show();
        }
    }

    public void hide() {
        if(loadingDialog.get() != null && loadingDialog.get().isShowing()) {
            // cancel closes the window but keeps the dialog object, which the next show reuses.
            loadingDialog.get().cancel();
        }
    }

    /**
     * The spinner window: the alert dialog theme overlay with the loading layout.
     */
    private static class LoadingDialog extends Dialog {
        protected LoadingDialog(Context context) {
            super(context, R.style.AppTheme_ThemeOverlay_AlertDialog);
            setContentView(R.layout.dialog_loading);

            ProgressBar loading = findViewById(R.id.loading);
            // The tint list setter exists from API 21; older devices keep the theme's default
            // spinner colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                loading.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#F84D83")));
            }
        }
    }
}
