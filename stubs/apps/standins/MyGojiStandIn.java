// Stand-in for the MyGoji app, which holds the signed-in user (another app, not rebuilt here). It
// answers the SDK's state request, sends its state again when a user signs in or out, and has its
// overlay activity registered so that the overlay intent resolves; the overlay is not drawn.
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dralato.sdk.internal.GojiButtonHelpers;
import com.dralato.sdk.internal.GojiClient;
import com.dralato.sdk.internal.util.JS;
import com.dralato.sdk.json.JSONObject;

public class MyGojiStandIn
{
	public static final String PACKAGE = "com.dralato.mygoji";
	public static final ComponentName OVERLAY = new ComponentName(PACKAGE, PACKAGE + ".OverlayActivity");

	private Context context;
	/** The signed-in user as an untrusted client sees it (user_id and username), or null. */
	private JSONObject userInfo = null;

	public MyGojiStandIn install(Application application)
	{
		context = application;
		IntentFilter overlay = new IntentFilter(GojiButtonHelpers.ACTION_OVERLAY);
		overlay.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(OVERLAY);
		shadowOf(application.getPackageManager()).addIntentFilterForActivity(OVERLAY, overlay);
		application.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				sendState();
			}
		}, new IntentFilter(GojiClient.ACTION_REQUEST_STATE), Context.RECEIVER_EXPORTED);
		return this;
	}

	public void signIn(String userId, String username)
	{
		userInfo = JS.obj("user_id", userId, "username", username);
		sendState();
	}

	public void signOut()
	{
		userInfo = null;
		sendState();
	}

	private void sendState()
	{
		JSONObject state = JS.obj("userInfo", userInfo == null ? JSONObject.NULL : userInfo);
		context.sendBroadcast(new Intent(GojiClient.ACTION_STATE).putExtra(GojiClient.EXTRA_STATE, state.toString()));
	}
}
