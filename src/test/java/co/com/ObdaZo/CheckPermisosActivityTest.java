/*
 * Drives CheckPermisosActivity, the launcher gate, through Robolectric. It must ask for the three
 * permissions in PERMISSIONS order, then start FormPrincipalActivity and finish once all are
 * granted. It must skip the request when they are already granted. On a denial or an interrupted
 * request it must stay open with a "Permissions Required" dialog whose OK asks again. Every test
 * starts through launch(), so a change of launcher in the manifest fails them all first.
 */
package co.com.ObdaZo;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CheckPermisosActivityTest {
	/**
	 * Order matters here, because assertArrayEquals compares the requested array element by
	 * element.
	 */
	private static final String[] PERMISSIONS = {BLUETOOTH, WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION};

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent resolves to, as Android does. */
	private static CheckPermisosActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Resolved from the package's launch intent rather than named directly, so this also
		// checks which activity the manifest starts.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(CheckPermisosActivity.class.getName(), intent.getComponent().getClassName());
		// setup() runs create, start and resume, so the gate's first permission request has
		// already been made when this returns.
		return Robolectric.buildActivity(CheckPermisosActivity.class, intent).setup().get();
	}

	/** The app's start (see README): prints each screen as it comes. */
	@Test
	public void launcherAsksForThePermissionsThenOpensTheMainScreen() {
		CheckPermisosActivity gate = launch();
		PermissionsRequest request = shadowOf(gate).getLastRequestedPermission();
		// Output only, for reading the flow; nothing printed here is asserted.
		System.out.println("== " + gate.getTitle() + ": asks for " + Arrays.toString(request.requestedPermissions));
		assertArrayEquals(PERMISSIONS, request.requestedPermissions);

		// Passes back the request's own code with all three permissions granted.
		gate.onRequestPermissionsResult(request.requestCode, PERMISSIONS,
				new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED, PERMISSION_GRANTED});
		Intent next = shadowOf(gate).getNextStartedActivity();
		assertEquals(FormPrincipalActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(gate.isFinishing());
		// Robolectric records the next activity but does not start it, so the main screen is built
		// here from the recorded intent.
		Activity main = Robolectric.buildActivity(FormPrincipalActivity.class, next).setup().get();
		System.out.println("== " + main.getTitle() + " (" + main.getLocalClassName() + ")");
		print(main.getWindow().getDecorView());
	}

	/**
	 * Prints the text of every TextView under view, depth first. An AdapterView's rows are built
	 * through its adapter with no recycled row, so each row prints whether or not the list has
	 * laid it out.
	 */
	private static void print(View view) {
		if (view instanceof AdapterView) {
			Adapter rows = ((AdapterView<?>) view).getAdapter();
			// The label assumes that the only list on screen is the printer list.
			System.out.println("list of " + rows.getCount() + " paired devices");
			for (int i = 0; i < rows.getCount(); i++) {
				print(rows.getView(i, null, (ViewGroup) view));
			}
		} else if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void permissionsAlreadyGrantedOpenTheMainScreenWithoutAsking() {
		// Granted before launch, so the gate's first check already sees them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		CheckPermisosActivity gate = launch();
		assertNull(shadowOf(gate).getLastRequestedPermission());
		assertEquals(FormPrincipalActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void oneDeniedShowsTheDialogWhoseOkAsksAgain() {
		CheckPermisosActivity gate = launch();
		// The shadow grants only BLUETOOTH, although the results below report location as granted
		// too. The re-request expected at the end lists both other permissions, so the gate asks
		// again from the current grants, not from this array.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BLUETOOTH);
		gate.onRequestPermissionsResult(100, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED, PERMISSION_GRANTED});
		assertFalse(gate.isFinishing());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Permissions Required", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that the click posts to the main thread before the new request is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, ACCESS_COARSE_LOCATION},
				shadowOf(gate).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void anInterruptedRequestOpensNothingAndShowsTheDialog() {
		CheckPermisosActivity gate = launch();
		// Empty arrays are what Android delivers for a cancelled request, and the gate must not
		// read them as all granted.
		gate.onRequestPermissionsResult(100, new String[0], new int[0]);
		assertFalse(gate.isFinishing());
		assertEquals("Permissions Required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
