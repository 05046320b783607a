/*
 * Shows a draggable button in an overlay window on the activity that fades to half opacity after
 * four idle seconds and snaps to the nearest side edge when released. Touches on the layout go
 * first to a gesture detector. A tap snaps the button, reschedules the fade and runs the click
 * listener, which toggles a side list of buttons and opens the chat screen when a token is stored.
 * Other presses wake the button, drags move the window and releases snap it. The x, y, list flags
 * and window params are shared by these paths, and showOverlayActivity must run first so the
 * params exist.
 */
package tw.talmetro.g18sdk.FloatingViewAPI;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import tw.talmetro.g18sdk.ChatActivity;
import tw.talmetro.g18sdk.G18SDK;
import tw.talmetro.g18sdk.R;
import tw.talmetro.g18sdk.core.ApplicationProvider;
import tw.talmetro.g18sdk.data.Memorizer;

public class FloatingView {
    private final String TAG = "bigTech";
    private WindowManager mWindowManager;

    private final Context mContext;
    private final ImageView mImageView;
    private LinearLayout mFloatLayout;
    private WindowManager.LayoutParams mParamsWindowManager;

    private LinearLayout floatLayoutListLeft;
    private LinearLayout floatLayoutListRight;

    /**
     * True while mFloatLayout is attached to the window manager; it makes repeated show or hide
     * calls return without adding or removing the view twice.
     */
    private boolean isShowing = false;
    private boolean isRight = false;
    /**
     * At most one list flag is true at a time: the click listener sets one only when both are
     * false, and a drag clears both.
     */
    private boolean isShowListLeft = false;
    private boolean isShowListRight = false;

    /**
     * Read once in the constructor from the default display; half of it is the boundary between
     * the left and right sides.
     */
    private int screen_width;
    /**
     * Last window position from a drag, in raw screen pixels; snapToSide replaces x with an edge
     * value.
     */
    private int x;
    private int y;

    /**
     * A Handler built without a looper argument binds to the constructing thread's looper, so the
     * constructor must run on a thread that has one.
     */
    private final Handler task_restore = new Handler();
    private final Runnable clock;
    /**
     * Idle time in milliseconds before clock runs sleep and fades the button.
     */
    private final int delayTime = 4000;

    private final View.OnClickListener onClickListener;

    public FloatingView(Context context) {
        mContext = context;
        // A press while a list is open only closes it; otherwise the side is chosen from x. After
        // visibility is updated, the chat screen opens, but only when a token is stored.
        onClickListener = view -> {
            if (isShowListLeft) {
                isShowListLeft = false;
            } else if (isShowListRight) {
                isShowListRight = false;
            } else if (x < (screen_width / 2)) {
                mParamsWindowManager.x = x + mFloatLayout.getWidth();
                isShowListLeft = true;
            } else {
                // On the right the window x moves left by three layout widths; with x = 960 and a
                // width of 120 it becomes 600.
                mParamsWindowManager.x = x - mFloatLayout.getWidth() * 3;
                isShowListRight = true;
            }
            showList();


            if(Memorizer.getInstance(mContext).getToken() == null) {
                Toast.makeText(mContext, ApplicationProvider.getResources().getString(R.string.notlogin), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(mContext, ChatActivity.class);
            intent.setAction(Intent.ACTION_VIEW);
            mContext.startActivity(intent);
            G18SDK.getInstance().sendReport(1001);
        };
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        screen_width = mWindowManager.getDefaultDisplay().getWidth();

        var inflater = LayoutInflater.from(context);
        mFloatLayout = (LinearLayout) inflater.inflate(R.layout.playground_floating_view, null);
        mFloatLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // Floating Button
        mImageView = mFloatLayout.findViewById(R.id.float_image);
        floatLayoutListLeft = mFloatLayout.findViewById(R.id.float_list_left);
        floatLayoutListRight = mFloatLayout.findViewById(R.id.float_list_right);
        // The cast requires an Activity context. The returned object is not kept; it stays
        // reachable through the click listeners it sets on the list items.
        new FloatingViewBtn(this, floatLayoutListLeft, floatLayoutListRight, (Activity) context);

        clock = this::sleep;
        // The first fade is scheduled at construction, before the view is shown.
        task_restore.postDelayed(clock, delayTime);
    }

    public void hideList() {
        // Left is checked first; since at most one flag is set, this clears whichever list is
        // open.
        if (isShowListLeft) {
            isShowListLeft = false;
        } else if (isShowListRight) {
            isShowListRight = false;
        }
        showList();
    }

    private void showList() {
        floatLayoutListLeft.setVisibility(isShowListLeft ? View.VISIBLE : View.GONE);
        floatLayoutListRight.setVisibility(isShowListRight ? View.VISIBLE : View.GONE);
    }

    public void setIsRight(boolean isRight) {
        this.isRight = isRight;
    }

    /**
     * Called on ACTION_DOWN, so removing the pending clock keeps the button opaque while it is
     * held.
     */
    public void awake() {
        mFloatLayout.setAlpha(1);
        mImageView.setAlpha(1f);
        task_restore.removeCallbacks(clock);
    }

    /**
     * Fading also closes any open list.
     */
    public void sleep() {
        mFloatLayout.setAlpha(0.5f);
        mImageView.setAlpha(0.5f);
        hideList();
    }

    public void showOverlayActivity() {
        if (isShowing) {
            return;
        }

        // The order matters: params must exist before the position is set and before addView uses
        // them.
        initParams();
        initPosition();
        initWindowView();
        isShowing = true;
        mWindowManager.addView(mFloatLayout, mParamsWindowManager);
    }

    public void hide() {
        if (!isShowing) return;
        mWindowManager.removeView(mFloatLayout);
        isShowing = false;
    }

    private void initParams() {
        // Params are created once and reused for every later show; FLAG_NOT_FOCUSABLE keeps key
        // input going to the window behind.
        if (mParamsWindowManager == null) {
            mParamsWindowManager = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            );

            // Top-left gravity makes params x and y offsets from the screen's top-left corner.
            mParamsWindowManager.gravity = Gravity.LEFT | Gravity.TOP;
        }
    }

    private void initPosition() {
        // Every show starts the button in the top-left corner, whatever position it had before
        // hide.
        mParamsWindowManager.x = 0;
        mParamsWindowManager.y = 0;
    }

    private void initWindowView() {
        GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // onClickListener is final and assigned in the constructor, so this check always
                // passes.
                if (onClickListener != null) {
                    snapToSide();
                    task_restore.postDelayed(clock, delayTime);
                    onClickListener.onClick(mFloatLayout);
                }
                return true;
            }
        });

        mFloatLayout.setOnTouchListener(new View.OnTouchListener() {
            // Holds the touch point inside the view at ACTION_DOWN so drags keep that offset.
            final float[] temp = new float[]{0f, 0f};

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A tap is consumed here, so the ACTION_UP branch below runs only for releases
                // that the detector does not report as taps.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        awake();
                        temp[0] = event.getX();
                        temp[1] = event.getY();
                        break;
                    }

                    case MotionEvent.ACTION_UP: {
                        task_restore.postDelayed(clock, delayTime);
                        snapToSide();
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:

                        if (isShowListLeft) {
                            isShowListLeft = false;
                        }

                        if (isShowListRight) {
                            isShowListRight = false;
                        }
                        showList();

                        // Subtracting the grab offset keeps the touched point under the finger; a
                        // raw x of 400 with an offset of 30 gives x = 370.
                        x = (int) (event.getRawX() - temp[0]);
                        y = (int) (event.getRawY() - temp[1]);
                        moveWindow(x, y);
                        break;
                }

                return true;
            }
        });
    }

    private void snapToSide() {
        // isRight is only ever cleared here; nothing in this class reads it.
        if (isRight) {
            setIsRight(false);
        }

        // With screen_width 1080 and a layout width of 120, x = 700 snaps to 960 and x = 300 snaps
        // to 0.
        if (x < (screen_width / 2)) {
            x = 0;
        }
        else {
            x = screen_width - mFloatLayout.getWidth();
        }

        moveWindow(x, y);
    }

    private void moveWindow(int tempX, int tempY) {
        Rect r = new Rect();
        // The top of the visible display frame is taken as the status bar height; a y of 500 with
        // a top of 60 gives a window y of 440.
        mFloatLayout.getWindowVisibleDisplayFrame(r);
        int statusBarHeight = r.top;

        mParamsWindowManager.x = tempX;
        mParamsWindowManager.y = tempY - statusBarHeight;
        updateWindowSize();
    }

    private void updateWindowSize() {
        mWindowManager.updateViewLayout(mFloatLayout, mParamsWindowManager);
    }
}
