/*
 * Base for dialog fragments with no title bar: each subclass names its layout, which is inflated
 * before initView and then initData run, and gets helpers for sizing, placing and dimming the
 * dialog window. In onCreate it registers an application-wide activity lifecycle callback that
 * dismisses the dialog, allowing state loss, when an activity is destroyed, and onDestroy
 * unregisters it. The showDialog overloads remove a visible fragment under the same tag,
 * optionally attach arguments, and then show this instance.
 */
package tw.talmetro.g18sdk.core.base;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import tw.talmetro.g18sdk.R;
import tw.talmetro.g18sdk.core.callback.ActivityLifecycleCallback;
import tw.talmetro.g18sdk.core.util.LogUtil;

public abstract class BaseDialogFragment extends DialogFragment {
    private ActivityLifecycleCallback activityDestroyedCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, dialogStyle());
        // Registered on the Application, so it fires when any activity is destroyed, not only the
        // host; dismissAllowingStateLoss lets the dismissal go through even after the host's state
        // was saved.
        activityDestroyedCallback = new ActivityLifecycleCallback() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                try {
                    // Dismiss without state loss errors when an activity goes away
                    if (getActivity() == null) {
                        return;
                    }

                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    if (fragmentManager == null ||
                            fragmentManager.beginTransaction() == null) {
                        return;
                    }

                    BaseDialogFragment.this.dismissAllowingStateLoss();
                } catch (Exception e) {
                    LogUtil.e(getClass().getSimpleName() + ":" + e.getMessage());
                }
            }
        };
        // Needs a host activity at this point, and must stay paired with the unregister call in
        // onDestroy.
        getActivity().getApplication().registerActivityLifecycleCallbacks(activityDestroyedCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The callback serves only this fragment, so it goes with it.
        getActivity().getApplication().unregisterActivityLifecycleCallbacks(activityDestroyedCallback);
    }

    /**
     * Subclasses override this to pick another theme; it is the theme passed to setStyle in
     * onCreate.
     */
    protected int dialogStyle() {
        return R.style.AppTheme_ThemeOverlay_AlertDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after inflation, so the view already holds the subclass layout; initView always
        // runs before initData.
        initView(view);
        initData();
    }

    protected abstract int getLayoutResId();

    protected void initView(View view) {

    }

    protected void initData() {

    }

    protected void setDialogWidth(int width) {
        setDialogWidthAndHeight(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    protected void setDialogHeight(int height) {
        setDialogWidthAndHeight(ViewGroup.LayoutParams.WRAP_CONTENT, height);
    }

    /**
     * Call only once getDialog() returns the dialog.
     */
    protected void setDialogWidthAndHeight(int width, int height) {
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow == null) {
            return;
        }

        dialogWindow.setLayout(width, height);
    }

    protected void setGravity(int gravity) {
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow == null) {
            return;
        }

        dialogWindow.setGravity(gravity);
    }

    protected void setDimAmount(float dimAmount) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setDimAmount(dimAmount);
        }
    }

    /**
     * The default tag is the runtime class's simple name, so every instance of one subclass shares
     * a tag.
     */
    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager fragmentManager) {
        return showDialog(
                fragmentManager,
                getClass().getSimpleName(),
                null);
    }

    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager fragmentManager, String tag) {
        return showDialog(
                fragmentManager,
                tag,
                null);
    }

    /**
     * With tag "X" and a visible fragment already under "X", that fragment is removed first and
     * this one is then shown under "X". Returns this instance cast to the caller's type, or null
     * if any step throws.
     */
    public <Dialog extends BaseDialogFragment> Dialog showDialog(FragmentManager fragmentManager, String tag, Bundle params) {
        try {
            Fragment prev = fragmentManager.findFragmentByTag(tag);
            if (prev != null && prev.isVisible()) {
                fragmentManager.beginTransaction().remove(prev).commitAllowingStateLoss();
            }

            if (params != null) {
                setArguments(params);
            }

            super.show(fragmentManager, tag);
            return (Dialog) this;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}
