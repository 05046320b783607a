/*
 * Declares the SDK's public surface: two register overloads, accessors for player and payment
 * features, and numbered progress reporting.
 */
package tw.talmetro.g18sdk;

import android.content.Context;

import tw.talmetro.g18sdk.mode.PayApiMode;
import tw.talmetro.g18sdk.mode.PlayerApiMode;

public interface G18SDKApi {

    public void register(Context context, String channelId, String gameId);

    public void register(Context context, String channelId, String gameId, String language);

    public PlayerApiMode player();

    public PayApiMode payment();


    public void sendReport(int code);


}
