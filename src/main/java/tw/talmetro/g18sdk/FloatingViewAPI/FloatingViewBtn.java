/*
 * Wires the three buttons in each of the floating view's left and right lists to shared actions,
 * so the matching positions on both sides behave the same. Each listener first asks the floating
 * view to close its open list and then starts an activity: the portal page in a browser, the
 * account change screen, or the chat screen when a login token is stored.
 */
package tw.talmetro.g18sdk.FloatingViewAPI;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import tw.talmetro.g18sdk.AccountChangeActivity;
import tw.talmetro.g18sdk.ChatActivity;
import tw.talmetro.g18sdk.G18SDK;
import tw.talmetro.g18sdk.R;
import tw.talmetro.g18sdk.ServerRoute;
import tw.talmetro.g18sdk.core.ApplicationProvider;
import tw.talmetro.g18sdk.data.Memorizer;

public class FloatingViewBtn {
    private final String TAG = "bigTech";

    private final Activity activity;
    private final FloatingView floatingView;

    private final LinearLayout mFloatLayoutLeft;
    private final LinearLayout mFloatLayoutRight;

    private final ImageView imageViewLeft1;
    private final ImageView imageViewLeft2;
    private final ImageView imageViewLeft3;
    private final ImageView imageViewRight1;
    private final ImageView imageViewRight2;
    private final ImageView imageViewRight3;

    private final View.OnClickListener openPortal;
    private final View.OnClickListener changeAccount;
    private final View.OnClickListener openChat;


    /**
     * The activity starts every intent and serves as the context for the token lookup and the
     * toast.
     */
    public FloatingViewBtn(FloatingView floatingView_, LinearLayout mFloatLayoutLeft_, LinearLayout mFloatLayoutRight_, Activity act) {
        activity = act;
        floatingView = floatingView_;
        mFloatLayoutLeft = mFloatLayoutLeft_;
        mFloatLayoutRight = mFloatLayoutRight_;

        // The portal address is read from ServerRoute at click time, so a base URL fetched later
        // is reflected here.
        openPortal = view -> {
            Log.d(TAG, "開啟瀏覽器");
            hidelist();
            //啟動網頁
            Intent it = new Intent();
            it.setAction(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(ServerRoute.page_index);
            it.setData(uri);
            activity.startActivity(it);
            G18SDK.getInstance().sendReport(1002);
        };

        changeAccount = view -> {
            Log.d(TAG, "切換帳號");
            hidelist();
            Intent accountChangeIntent = new Intent(activity, AccountChangeActivity.class);
            accountChangeIntent.setAction(Intent.ACTION_VIEW);
            activity.startActivity(accountChangeIntent);
        };

        openChat = view -> {
            Log.d(TAG, "在線客服");
            hidelist();

            // Without a stored token only a toast is shown, and no report is sent.
            if(Memorizer.getInstance(activity).getToken() == null) {
                Toast.makeText(activity, ApplicationProvider.getResources().getString(R.string.notlogin), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent chatIntent = new Intent(activity, ChatActivity.class);
            chatIntent.setAction(Intent.ACTION_VIEW);
            activity.startActivity(chatIntent);
            G18SDK.getInstance().sendReport(1001);
        };

        // Each list layout must contain its three item ids; findViewById searches only within that
        // layout.
        imageViewLeft1 = mFloatLayoutLeft.findViewById(R.id.listview_left_list1);
        imageViewLeft2 = mFloatLayoutLeft.findViewById(R.id.listview_left_list2);
        imageViewLeft3 = mFloatLayoutLeft.findViewById(R.id.listview_left_list3);
        imageViewRight1 = mFloatLayoutRight.findViewById(R.id.listview_right_list1);
        imageViewRight2 = mFloatLayoutRight.findViewById(R.id.listview_right_list2);
        imageViewRight3 = mFloatLayoutRight.findViewById(R.id.listview_right_list3);

        // Items one, two and three on each side map to the portal, account change and chat
        // actions.
        imageViewLeft1.setOnClickListener(openPortal);
        imageViewRight1.setOnClickListener(openPortal);

        imageViewLeft2.setOnClickListener(changeAccount);
        imageViewRight2.setOnClickListener(changeAccount);

        imageViewLeft3.setOnClickListener(openChat);
        imageViewRight3.setOnClickListener(openChat);
    }

    /**
     * Delegates to FloatingView.hideList, which clears whichever list flag is set and updates
     * visibility.
     */
    private void hidelist() {
        floatingView.hideList();
    }
}
