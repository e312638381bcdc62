/*
 * Gates the app's start on a set of runtime permissions: on the first resume it goes straight to
 * FormPrincipalActivity below API 23, or otherwise checks the permissions and requests the missing
 * ones with request code 100. onRequestPermissionsResult reads the answer for that code and moves
 * on to the main screen only when every requested permission was granted. If any was denied, it
 * shows a non-cancelable dialog whose button runs the check again. The activity finishes itself
 * whenever it hands off. Two further helpers query PackageManager for granted and for all known
 * permissions.
 */
package co.com.ObdaZo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CheckPermisosActivity extends Activity {
	
	String PACKAGE_NAME = "com.example.app";
	String[] permissions= new String[]{
			Manifest.permission.BLUETOOTH,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.ACCESS_COARSE_LOCATION};
			
	/**
	 * Set false after the first onResume so the check runs once; the permission dialog pauses and
	 * resumes this activity, and without the flag each resume would start another request.
	 */
	boolean primerVez= true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_splash);
	}
	@Override
	protected void onResume() {
		super.onResume();
		if (primerVez){			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //if the user has marshmallow, run the checkPermissions() method
				checkPermissions();
	    	}else{
	    		Intent intent= new Intent(CheckPermisosActivity.this, FormPrincipalActivity.class);
	    		startActivity(intent);
	    		CheckPermisosActivity.this.finish();
	    	}
			primerVez= false;
		}//End primerVez
	}//End onResume
	
	
	/*if ANDROID VERSION >= 6.0(Marshmallow) setup permissions before loading any app components*/
	private boolean checkPermissions() {
	    //All permissions required by the app. Just add entries to this list if you require another permission in the future
	    String[] permissions = new String[]{Manifest.permission.BLUETOOTH,
	        Manifest.permission.WRITE_EXTERNAL_STORAGE,
	        Manifest.permission.ACCESS_COARSE_LOCATION};
	    
	    //Check if all permissions are already granted
	    List<String> permissionsNeeded = new ArrayList<>();
	    // Collects only the permissions not yet granted, so a repeat call after a partial grant
	    // asks just for the rest; e.g. if storage alone is granted, the request carries the other
	    // two.
	    for(String s:permissions){
	        if(ContextCompat.checkSelfPermission(CheckPermisosActivity.this, s)!= PackageManager.PERMISSION_GRANTED){
	            permissionsNeeded.add(s);
	        }
	    }
	    if (!permissionsNeeded.isEmpty()) {
	        // Code 100 is the value onRequestPermissionsResult matches; the answer arrives there
	        // asynchronously, so false here only means the request is pending.
	        ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 100);
	        return false;
	    }else{//All permissions already granted, continue to the main screen
	    	startActivity(new Intent(CheckPermisosActivity.this, FormPrincipalActivity.class));
			CheckPermisosActivity.this.finish();
	    }
	    return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    if(requestCode==100){
	        int perm=0;
	        // An interrupted request returns empty arrays, which count as a denial.
	        boolean denied=grantResults.length==0;
	        for(int i=0;i<permissions.length;i++){ //Check all permission grants, stop at the first denial
	            // perm counts grants seen before any break, so it reaches permissions.length only
	            // when nothing was denied; e.g. three requested with the second denied stops at
	            // index 1 with perm 1.
	            if(grantResults[i] == PackageManager.PERMISSION_DENIED){
	                denied=true;
	                break;
	            }
	            if(grantResults[i] == PackageManager.PERMISSION_GRANTED){ //Permission granted
	                perm++;
	            }
	        }
	        
	        if(denied){
				//You have to establish permissions
				AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Permissions Required")
						.setMessage("Please Establish Permissions to Use the Application")
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									// Re-running the check requests only what is still missing,
									// and a new denial brings this dialog back.
									checkPermissions();
								}else{
									Intent intent= new Intent(CheckPermisosActivity.this, FormPrincipalActivity.class);
									startActivity(intent);
									CheckPermisosActivity.this.finish();
								}
							}
						})
						.show();

			}
	        
	        if(!denied && perm==permissions.length) {
	        	//All permissions granted, continue to the main screen
		    	startActivity(new Intent(CheckPermisosActivity.this, FormPrincipalActivity.class));
				CheckPermisosActivity.this.finish();
	        }
	    }
	}
	
	
	/**
	 * Returns an array as long as the app's requested permissions, holding each name only where
	 * the granted flag is set and null elsewhere; e.g. requested [A, B] with only B granted gives
	 * [null, B]. If the lookup throws, the stack trace is printed and null is returned.
	 */
	protected String[] getPermissionsByPackageName() {
	    String packageName = getApplicationContext().getPackageName();
	    PackageInfo packageInfo;
	    String[] requestedPermissions = null;
	    try {
	        packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
	        requestedPermissions = new String[packageInfo.requestedPermissions.length];
	        for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
	            if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
	                requestedPermissions[i] = packageInfo.requestedPermissions[i];
	            }
	        }
	 
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return requestedPermissions;
	}

	public static List<PermissionInfo> getAllPermissions(final Context context) {
	    final PackageManager packageManager = context.getPackageManager();
	    List<PermissionInfo> permissionInfoList = new ArrayList<>();
	    List<PermissionGroupInfo> permissionGroupInfoList = packageManager.getAllPermissionGroups(0);
	    // The extra null entry makes the loop also query permissions that belong to no group,
	    // because a null group name is passed to queryPermissionsByGroup.
	    permissionGroupInfoList.add(null);
	    for (PermissionGroupInfo permissionGroupInfo : permissionGroupInfoList) {
	        String permissionGroupName = permissionGroupInfo == null ? null : permissionGroupInfo.name;
	        try {
	            // A group that cannot be resolved is skipped, so the result holds the permissions
	            // of each group that could be read.
	            permissionInfoList.addAll(packageManager.queryPermissionsByGroup(permissionGroupName, 0));
	        } catch (PackageManager.NameNotFoundException e) {
	            // ignored
	        }
	    }
	    return permissionInfoList;
	}

}
