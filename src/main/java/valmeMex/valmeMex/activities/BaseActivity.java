/*
 * Base for the app's activities: it sets a black status bar on creation, builds themed alert
 * dialogs, and routes permission results and activity results to callbacks registered by request
 * code. explicitlyRequestPermission registers a callback and asks the system only for permissions
 * not yet granted. onRequestPermissionsResult then folds the per-permission results into one
 * Status and fires that callback. Subclasses register result handlers in
 * initializeActivityResultHandlers, which the constructor calls, and onActivityResult dispatches
 * to them.
 */
package valmeMex.valmeMex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import valmeMex.valmeMex.generic.ActivityResultHandler;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.PermissionResultCallbackContainer;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.MixPanel;
import valmeMex.valmeMex.util.Util;

public class BaseActivity extends Activity {
	
	/**
	 * Callbacks waiting for permission results, keyed by request code.
	 */
	private PermissionResultCallbackContainer permissionCallbacks;
	/**
	 * Holds at most one handler per request code; addOnActivityResultHandler enforces this.
	 */
	private HashMap<Integer, ActivityResultHandler> resultHandlers;
	
	public BaseActivity() {
		permissionCallbacks = new PermissionResultCallbackContainer();
		resultHandlers = new HashMap<>();
		// Runs inside this constructor, so an override executes before the subclass's own field
		// initializers and constructor body.
		initializeActivityResultHandlers();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStatusBarColor(Color.BLACK);
	}
	
	public final void displayErrorDialog(String title, String message, String buttonMessage){
		// Dismiss-only variant: the listener does nothing, so the button just closes the dialog.
		displayErrorDialog(title, message, buttonMessage, new DialogInterface.OnClickListener() {             
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
	}
	
	public final void displayErrorDialog(String title, String message, String buttonMessage, DialogInterface.OnClickListener okLisenter){
		AlertDialog.Builder dialog = getAlertDialogBuilder(this);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setPositiveButton(buttonMessage, okLisenter);
		dialog.show();
	}

	public static final AlertDialog.Builder getAlertDialogBuilder(Context context) {
		// API 21 (Lollipop) and later get the Material alert theme; older versions use the default
		// builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return  new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
		}
		return new AlertDialog.Builder(context);
	}
	
	/**
	 * Requests the given permissions.
	 * @param permissions
	 * 		The permissions to request.
	 * @param requestCode
	 * 		The request code to associate with this request.
	 * @param resultCallback
	 * 		The callback that will be called when the system registers the permission result.
	 */
	protected final void explicitlyRequestPermission(Collection<String> permissions, int requestCode, PermissionResultCallback resultCallback) {
		List<String> permissionsToRequest = new ArrayList<>();
		for (String permission : permissions) {
			int permissionResult = ContextCompat.checkSelfPermission(this, permission);

			// first check if the permission is granted, if it is use it
			// if not than we must ask for it
			if (permissionResult != PackageManager.PERMISSION_GRANTED) {
				Logger.logDebug("permission " + permission + " was not already granted, adding it to list");
				permissionsToRequest.add(permission);
			}
		}

		// this means all the permissions are already granted, call success callback
		// and return
		if (permissionsToRequest.size() == 0) {
			// Also reached when the collection is empty. The callback runs at once with an empty
			// results array and Success, is never registered, and no system prompt appears.
			resultCallback.onPermissionResult(new int[0], Status.Success);
			return;
		}

		String[] permissionsArray = new String[permissionsToRequest.size()];
		permissionsToRequest.toArray(permissionsArray);
		
		// Registered before the request is made, so the callback is in place when the result
		// arrives.
		permissionCallbacks.registerCallback(requestCode, resultCallback);

		ActivityCompat.requestPermissions(this, permissionsArray, requestCode);
	}
	
	protected final void addOnActivityResultHandler(int requestCode, ActivityResultHandler handler) {
		// A second handler for the same code throws rather than silently replacing the first.
		if (resultHandlers.containsKey(requestCode)) {
			throw new IllegalStateException("already have a result handler for request code: " + requestCode);
		}
		
		resultHandlers.put(requestCode, handler);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// automatically dispatch any events to the registered callbacks
		if (resultHandlers.containsKey(requestCode)) {
			resultHandlers.get(requestCode).onActivityResult(resultCode, data);
		}
	}
	
	/**
	 * Empty by default; subclasses override it to call addOnActivityResultHandler.
	 */
	protected void initializeActivityResultHandlers(){
		
	}
	
	protected final void setStatusBarColor(int androidColor) {
		// The status bar colour needs API 21; on older versions this method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
    
			// clear FLAG_TRANSLUCENT_STATUS flag:
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// finally change the color
			window.setStatusBarColor(androidColor);
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// Reports the concrete subclass name, e.g. "PdfViewerActivity", not BaseActivity.
		MixPanel.getInstance().trackLowMemory(getClass().getSimpleName());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		Logger.logDebug("recieved permission result with requestCode: " + requestCode + "for permissions: " + Util.arrayToString(permissions) + " results: " + Arrays.toString(results));
		// An empty results array counts as not granted. For results {GRANTED, DENIED} the loop
		// sets false at the second entry and stops.
		boolean permissionsGranted = results.length != 0;
		for (int permissionResult : results){
			if (permissionResult!= PackageManager.PERMISSION_GRANTED){
				permissionsGranted = false;
				break;
			}
		}
		// The combined outcome goes to the callback registered under this request code.
		permissionCallbacks.executeCallback(requestCode, results, Status.fromBoolean(permissionsGranted));
	}
}
