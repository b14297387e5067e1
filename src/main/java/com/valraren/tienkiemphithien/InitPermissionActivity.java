/*
 * Runs before MainActivity at launch. On a first run it extracts the main OBB expansion archive
 * into the app's external files directory, and on API 23 or higher it first makes sure
 * external-storage write permission is granted. onCreate decides whether extraction is needed: the
 * OBB must exist and the marker file must be absent. It then goes straight to MainActivity or
 * calls initPermission. Permission results and returns from the settings screen both lead back to
 * initPermission. Extraction runs in an AsyncTask: unzip writes the marker file and sets the
 * static unzipFinish, which GamePlatformSdk reads, and onPostExecute starts MainActivity and
 * finishes this activity.
 */
package com.valraren.tienkiemphithien;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telvotec.x3dgame.lib.CommonDialog;
import com.telvotec.x3dgame.lib.LogHelper;
import com.telvotec.x3dgame.lib.PlatformHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InitPermissionActivity extends Activity {

	private Context mContext;
	/**
	 * It holds a single entry, and onRequestPermissionsResult relies on this when it checks the
	 * rationale for permissions[0] only.
	 */
	private final String[] permissions={
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	private final int permissionsRequestCode = 100;// require code
	private final List<String> mPermissionList = new ArrayList<>();
	public static int sdkVersion;
	/**
	 * Set to 1 only in initPermission when a request is made and never reset, so it stays 1 for
	 * the rest of this activity.
	 */
	private int noPermission = 0;
	private static final String PACKAGE_URL_SCHEME = "package:";
	/**
	 * Decided once in onCreate; it is true only when the OBB file exists and the marker file does
	 * not.
	 */
	private boolean needUnObbFlag = false;
	/**
	 * Static and set in both onCreate and unZipObb; unzip builds the marker path from it, so it
	 * must be set before unzip runs.
	 */
	public static String outPath = null;
	/**
	 * Never reset, so once one extraction completes it stays true for the rest of the process.
	 */
	public static Boolean unzipFinish = false;

	private AsyncTask unZipAsyncTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(getResources().getIdentifier("permission", "layout", getPackageName()));
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		// This uses the same formula as unZipObb, so both point at the directory where the marker
		// file lives.
		outPath = sdcardPath + "/Android/data/" + getPackageName() + "/files/";
		Log.e("obbtest", outPath);

		String excludeFilePath = outPath + "needUnObbFlag.txt";
		File obbfile = new File(getObbFilePath(this));
		Log.e("obbtest", getObbFilePath(this));

		// The marker exists only after a finished extraction, so a completed earlier run or a
		// missing OBB both skip extraction.
		if (!(new File(excludeFilePath)).exists()) {
			if (obbfile.exists()) {
				needUnObbFlag = true;
			}
		}

		sdkVersion = getApplicationInfo().targetSdkVersion;
		Log.i("InitPermissionActivity","InitPermissionActivity");
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || sdkVersion < Build.VERSION_CODES.M){// SDK API level less than 23 && target_sdk_version less than 23 is no need to apply permission
			if (needUnObbFlag) {
				// hasRequestPermission is false here, so MainActivity gets no permission extra on
				// this path.
				unZipAsyncTask(false);
			} else {
				Intent actionActivity =new Intent();
				actionActivity.setClass(this,MainActivity.class);
				startActivity(actionActivity);
				finish();
			}
		} else {
			initPermission();
		}

	}

	public void unZipAsyncTask(final boolean hasRequestPermission) {
		// doInBackground runs the extraction off the main thread; onPostExecute then runs on the
		// main thread, where starting an activity is allowed.
		unZipAsyncTask = new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... params) {
				Log.e("obb", "unzip start.");
				unZipObb(mContext);
				// onPostExecute does not read this result.
				return "";
			}

			@Override
			protected void onPostExecute(String result) {
				Log.e("obb", "unzip end.");
				Intent actionActivity = new Intent();
				// The extra is added only on the paths that went through a permission check.
				if (hasRequestPermission) {
					// noPermission is 1 if initPermission found a missing permission, otherwise 0.
					actionActivity.putExtra("has_request_premission", noPermission);
				}
				actionActivity.setClass(InitPermissionActivity.this, MainActivity.class);
				startActivity(actionActivity);
				// MainActivity starts even if extraction failed, because unZipObb catches
				// IOException and still returns normally.
				InitPermissionActivity.this.finish();
			}
		};
		unZipAsyncTask.execute(new String[0]);
	}

	// if path is not exists or it's not directory， create new one.
	public static String createDirectoryIfNeeded(String dir){
		// The same dir string is returned whatever mkdirs reports.
		File destFile = new File(dir);
		boolean isDirectory = destFile.isDirectory();
		if (!destFile.exists() || !isDirectory) {
			destFile.mkdirs();
		}
		return dir;
	}


	@RequiresApi(api = Build.VERSION_CODES.M)
	private void initPermission(){

		// The list is cleared so that a later call from onActivityResult does not keep entries
		// from an earlier check.
		mPermissionList.clear();//clear none_grand permission in the list

		// judge permission is granted or not.
		for(int i = 0; i < permissions.length; i++){
			if(ContextCompat.checkSelfPermission(this,permissions[i])!= PackageManager.PERMISSION_GRANTED){
				mPermissionList.add(permissions[i]);
			}
		}
		// The request names the whole permissions array, not only the missing ones, and the answer
		// arrives in onRequestPermissionsResult.
		if (!mPermissionList.isEmpty()){
			noPermission = 1;
			Log.i("InitPermissionActivity","mPermissionList.size() > 0");
			// request permission
			ActivityCompat.requestPermissions(this, permissions, permissionsRequestCode);
		} else {
			if (needUnObbFlag) {
				unZipAsyncTask(true);
			} else {
				// gran all permissions, will jump into main Activity immediately
				Intent actionActivity =new Intent();
				actionActivity.setClass(this,MainActivity.class);
				startActivity(actionActivity);
				finish();
			}

		}
	}

	/**
	 * On confirm, type 1 opens the app settings screen and any other type asks for the permission
	 * again. The callers here pass MOUNT_UNMOUNT_FILESYSTEMS, so declining finishes the activity.
	 */
	public void showNeedPermissionDialog(String needPermission, final int type){
		// Mustard as permission is not approved.And guide user to the setting interface.
		CommonDialog dialog = new CommonDialog(this, getResources().getIdentifier("dialog", "style", getPackageName()), new CommonDialog.OnCloseListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(Dialog dialog, boolean confirm){
				if(confirm){
					dialog.dismiss();
					if(type == 1){
						startAppSettings(needPermission);
					} else {
						ActivityCompat.requestPermissions(InitPermissionActivity.this, permissions, permissionsRequestCode);
					}
				}else{
					dialog.dismiss();
					if("android.permission.WRITE_SETTINGS" != needPermission){
						InitPermissionActivity.this.finish();
					}
				}
			}
		});
		// The message comes from the string resource named "reason." followed by the permission
		// name, and the title comes from app_name.
		dialog.setMessage(getString(getResources().getIdentifier("reason."+needPermission, "string", getPackageName())))
				.setTitle(getString(getResources().getIdentifier("app_name", "string", getPackageName())))
				.setPositiveButton("Đồng ý").setNegativeButton("Không").show();
	}
	/**
	 * start to setting interface of current application.
	 * */
	private void startAppSettings(String needPermission){
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.parse(PACKAGE_URL_SCHEME + getPackageName()));
		// It is started with the same request code, so onActivityResult runs initPermission again
		// when the user comes back from settings.
		startActivityForResult(intent, permissionsRequestCode);
	}

	/**
	 * request permission back .
	 * */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.e("InitPermissionActivity","onRequestPermissionsResult:"+requestCode);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		boolean hasPermissionDismiss = false; //has permission's been dismissed stamp.
		if(requestCode == permissionsRequestCode) {
			for(int i=0;i<grantResults.length;++i){
				// Any single denial counts.
				if(grantResults[i] == PackageManager.PERMISSION_DENIED){
					hasPermissionDismiss = true;
				}
			}
			if(hasPermissionDismiss){//if is dismissed， will be guided to setting interface.

				//this permissions[0]only is write_external_storage permission。
				if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])){
					showNeedPermissionDialog(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,1);
				} else{
					showNeedPermissionDialog(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS,0);
				}
			}else{
				// allowed all requested permissions.jump into main Activity.
				if (needUnObbFlag) {
					unZipAsyncTask(true);
				} else {
					Intent actionActivity = new Intent();
					// noPermission is 1 here, because this callback follows a request made in
					// initPermission or the dialog.
					actionActivity.putExtra("has_request_premission", noPermission);
					actionActivity.setClass(this, MainActivity.class);
					startActivity(actionActivity);
					finish();
				}
			}

		}
	}

	/**
	 * Schedules a one-shot RTC alarm that relaunches this activity 100 ms later, then ends the
	 * process.
	 */
	public void restartApp()
	{
		LogHelper.i("restartApp","restartApp");
		Intent intent = new Intent(InitPermissionActivity.this,getClass());
		PendingIntent restartIntent = PendingIntent.getActivity(this, 123456, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis()+100, restartIntent); // relaunch shortly after exiting
		System.exit(0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is forwarded to PlatformHelper before this activity checks its own request
		// code.
		PlatformHelper.onActivityResult(requestCode,resultCode,data);
		Log.e("onActivityResult","onActivityResult==>"+"resultCode=="+requestCode);

		// permission setting interface back .
		if(requestCode == permissionsRequestCode){
			initPermission();//check permission again.
		}
	}

	/**
	 * Returns null if the package info lookup fails, so callers must check for null, as unZipObb
	 * does.
	 */
	public static String getObbFilePath(Context context) {
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		int versionCode = 1;
		String obbDir = sdcardPath + "/Android/obb/" + context.getPackageName() + File.separator;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		// For example, versionCode 55 and package com.example.game give
		// "<sdcard>/Android/obb/com.example.game/main.55.com.example.game.obb".
		return obbDir + "main." + versionCode + "." + context.getPackageName() + ".obb";
	}

	/**
	 * Does nothing if the path is null or the file is missing. It sets outPath itself, so it works
	 * even when onCreate has not run in this process.
	 */
	public static void unZipObb(Context context) {
		String obbFileName = getObbFilePath(context);
		if (obbFileName == null) {
			return;
		}
		File inFile = new File(obbFileName);
		if (inFile.exists()) {
			String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
			outPath = sdcardPath + "/Android/data/" + context.getPackageName() + "/files/";
			Log.e("obb", outPath);

			// Extraction runs whether or not the directory already exists: the caller starts it
			// only while the marker file is absent.
			File outDirFile = new File(outPath);
			if (!outDirFile.exists()){
				outDirFile.mkdirs();
				try {
					unzip(inFile, outDirFile.getAbsolutePath());
				} catch (IOException e) {
					// extraction failures are ignored
				}
			} else {
				try {
					unzip(inFile, outDirFile.getAbsolutePath());
				} catch (IOException e) {
					// extraction failures are ignored
				}
			}
		}
	}

	public static void unzip(File zipFile, String descDir) throws IOException {
		// The trailing separator makes the prefix check exact. With dir /x/files the prefix is
		// "/x/files/", so an entry "../files2/a", which resolves to "/x/files2/a", is rejected
		// rather than matched as a sibling.
		String canonicalDir = new File(descDir).getCanonicalPath() + File.separator;
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		ZipEntry entry;
		while ((entry = in.getNextEntry()) != null) {
			String zipEntryName = entry.getName();
			if (entry.isDirectory()) {
				// Zip directory entries end in "/", and this drops that last character.
				String name = zipEntryName.substring(0, zipEntryName.length() - 1);
				File folder = new File(descDir + File.separator + name);
				// skip entries that would land outside the target directory
				if (!folder.getCanonicalPath().startsWith(canonicalDir)) {
					continue;
				}
				folder.mkdirs();
				continue;
			}
			File desFile = new File(descDir + File.separator + zipEntryName);
			// skip entries that would land outside the target directory
			if (!desFile.getCanonicalPath().startsWith(canonicalDir)) {
				continue;
			}
			// createNewFile throws if the parent directory does not exist yet, and an archive
			// need not list a file's directory before the file.
			desFile.getParentFile().mkdirs();
			// If the file already exists, createNewFile returns false and the FileOutputStream
			// truncates it, so re-extraction overwrites old contents.
			desFile.createNewFile();
			try (FileOutputStream out = new FileOutputStream(desFile)) {
				byte buffer[] = new byte[1024];
				int realLen;
				// read returns -1 at the end of the current entry, not the end of the archive, so
				// each file gets exactly its own entry's bytes.
				while ((realLen = in.read(buffer)) != -1) {
					out.write(buffer, 0, realLen);
					out.flush();
				}
			}
		}
		in.close();
		// An IOException part-way through skips both this flag and the marker, so the next launch
		// retries the extraction.
		unzipFinish = true;
		// The marker path is built from the static outPath, not from descDir.
		File needUnObbFlagFile = new File(outPath + "needUnObbFlag.txt");
		try {
			needUnObbFlagFile.createNewFile();
			Log.e("obb", "createNewFile");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
