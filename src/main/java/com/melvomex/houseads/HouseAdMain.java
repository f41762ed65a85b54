/*
 * An Activity that shows full-screen cross-promotion images, plus static helpers for an exit
 * dialog, analytics hits, key-value storage, reading a prefs file, toasts and app invites. All
 * state is static and shared, so calls must follow an order. initializeCrossPromo records the
 * orientation, the package list and the `context` activity, then loads images in the background;
 * showCrossPromotion opens this screen only after that load ends. Several helpers need their own
 * setup call first: save/get need initSharedPreferences, showExitDialog needs
 * initializeExitDialog, and tracker hits need initializeGoogleAnalytics. A screen logged before
 * analytics setup is held and sent once setup runs.
 */
package com.melvomex.houseads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.google.android.gms.appinvite.AppInviteInvitation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class HouseAdMain extends Activity {

	/**
	 * Maps a package name to its decoded promo image. initializeCrossPromo replaces it with an
	 * empty map, and the background loader fills it.
	 */
	static HashMap<String, Bitmap> bitmapHashMap;
	/**
	 * A value of 1 selects the landscape layout and the landscape image folder; any other value
	 * selects portrait.
	 */
	public static int Current_ScreenOrientation;
	/**
	 * Package names to promote, in the order parsed. initializeCrossPromo removes installed apps
	 * that match getInstalledPackages.
	 */
	public static ArrayList<String> AdPackages = new ArrayList<String>();

	ImageView bgImage;
	ImageView adCloseButton;
	/**
	 * Packages whose image actually loaded, in load order. HashMapIteratorInt indexes this list,
	 * and onCreate wraps the index back to 0 once it passes the end, so ads rotate.
	 */
	static ArrayList<String> HashmapIteratorArray;
	static int HashMapIteratorInt =0;
	/**
	 * The activity from the latest initializeCrossPromo or initializeGoogleAnalytics call.
	 * Resource lookups, launches and the package scan all use it, so one of those calls must run
	 * first.
	 */
	static Activity context;


	/**
	 * False from initializeCrossPromo until the loader's onPostExecute runs.
	 */
	public  static  boolean canShowAds = false;
	/**
	 * Base URL plus the orientation folder; each image URL is this value + package name + ".png".
	 */
	static String imagesLink;
	static SharedPreferences sharedpreferences;
	static SharedPreferences.Editor SharedPrefseditor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);



		// orientation value 1 selects the landscape layout
		if(Current_ScreenOrientation == 1){
			// Layouts, views and animations are resolved by name through getIdentifier against the
			// context's package, so they come from the host app's resources rather than compiled R
			// ids.
			setContentView( context .getResources(). getIdentifier("houseadxml_land","layout", context .getPackageName()));
		}else{
			setContentView( context .getResources(). getIdentifier("houseadxml_pot","layout", context .getPackageName()));
		}

		bgImage = this.findViewById( context .getResources(). getIdentifier("bgimageview","id", context .getPackageName()));

		// Wraps the rotation index; e.g. with 3 images, the index reaches 3 after three closes and
		// resets to 0.
		if(HashMapIteratorInt > HashmapIteratorArray.size()-1)
			HashMapIteratorInt = 0;
		
		bgImage.setImageBitmap(bitmapHashMap.get(HashmapIteratorArray.get(HashMapIteratorInt)));

				adCloseButton = this.findViewById( context .getResources(). getIdentifier("houseadclosebutton","id", context .getPackageName()));

				adCloseButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Advancing the index here makes the next opening show the next image.
						HashMapIteratorInt++;
						finish();
						overridePendingTransition( context .getResources(). getIdentifier("slide_in_left","anim", context .getPackageName()), context .getResources(). getIdentifier("slide_out_left","anim", context .getPackageName()));
					}
				});

				bgImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Fallback link used when no packages are configured; otherwise it is
						// replaced by the product page of the shown image.
						Uri uri = Uri.parse("market://search?q=pub:Sample+Publisher");

						if(AdPackages != null && AdPackages.size() > 0 && AdPackages.get(0) != null){
							// Reads the rotation list rather than AdPackages, so the link matches
							// the displayed image, then advances to the next one.
							uri = Uri.parse("market://details?id="+HashmapIteratorArray.get(HashMapIteratorInt));
							HashMapIteratorInt++;
						}

						context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
						finish();
						overridePendingTransition( context .getResources(). getIdentifier("slide_in_left","anim", context .getPackageName()), context .getResources(). getIdentifier("slide_out_left","anim", context .getPackageName()));
					}
				});

				// The dialog is cancelled 1000 ms later by a Handler created on the main thread.
				final ProgressDialog progress = new ProgressDialog(this);


				progress.show();
				Runnable progressRunnable = new Runnable() {
					@Override
					public void run() {
						progress.cancel();
					}
				};

				Handler pdCanceller = new Handler();
				pdCanceller.postDelayed(progressRunnable, 1000);


			}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same slide animation as the close button; false is
		// returned in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition( context .getResources(). getIdentifier("slide_in_left","anim", context .getPackageName()), context .getResources(). getIdentifier("slide_out_left","anim", context .getPackageName()));
		}
		return false;
	}


	//AsyncTask Loading Images on Background

	static class ImageLoading extends AsyncTask<String, Void, HashMap<String, Bitmap>> {

		/**
		 * Runs off the UI thread. For each package without an image, it fetches and decodes the
		 * PNG, stores it in the map and appends the package to the rotation list. A failed fetch
		 * is logged and that package is skipped, so the rotation list holds only packages whose
		 * fetch succeeded.
		 */
		@Override
		  protected HashMap<String, Bitmap> doInBackground(String... urls) {
			
			log("AsyncTask Call Started..");
			
			for(int i = 0; i < AdPackages.size(); i++){

				if(!bitmapHashMap.containsKey(AdPackages.get(i))){

					try (InputStream in = new URL(imagesLink+AdPackages.get(i)+".png").openStream())
					{

						Bitmap bitmap = BitmapFactory.decodeStream(in);
						bitmapHashMap.put(AdPackages.get(i), bitmap);
						HashmapIteratorArray.add(AdPackages.get(i));

						log("Image Loaded");
					}
					catch (Exception e)
					{
						log("Error While Fetching Data::"+e.getMessage());
						e.printStackTrace();
					}

				}
			}

			return bitmapHashMap;
		}



		/**
		 * Runs on the UI thread and enables ads even if no image loaded; showCrossPromotion still
		 * checks the map size.
		 */
		@Override
		protected void onPostExecute(HashMap<String, Bitmap> imagesMap) {

			log("onPoseExecute with images  Loaded. " + imagesMap.size());
			
			canShowAds = true;
		}
	}


	
	
	/**
	 * packagesList is split on '*'. StringTokenizer skips empty tokens, and packages already
	 * listed are skipped, so "a*b**a" adds only a and b. AdPackages is never cleared, so repeated
	 * calls add to it. The image map and rotation list start empty again on each call, and no ad
	 * shows until their background load ends.
	 */
	public static void initializeCrossPromo(Activity act,int currentScreen_Orientation,String packagesList,String downloadLink){


		imagesLink = downloadLink;

		Current_ScreenOrientation = currentScreen_Orientation;
		// E.g. downloadLink "base/" with orientation 1 gives "base/Landscape/", and any other
		// value gives "base/Portrait/".
		if(Current_ScreenOrientation == 1){
			imagesLink += "Landscape/";
		}else{
			imagesLink += "Portrait/";
		}

		if(packagesList != null){

			//Adding Packages to ArrayList:

			StringTokenizer st = new StringTokenizer(packagesList,"*");

			while(st.hasMoreElements()){

				String s = st.nextElement().toString();
				if(!AdPackages.contains(s))
					AdPackages.add(s);
			}
		}
		
		// Reset before the new load, so showCrossPromotion refuses to open while this load is
		// running.
		canShowAds = false;
		bitmapHashMap =  new HashMap<String, Bitmap>();
		
		// Must be set before getInstalledPackages, which uses this context's PackageManager.
		context = act;
		getInstalledPackages();
		
		
		// Drops promoted apps that are already installed, so only missing apps are shown.
		for(int i = 0; i < ArrInstalledHomeApps.size(); i++)
			AdPackages.remove(ArrInstalledHomeApps.get(i));
		
		    HashmapIteratorArray = new ArrayList<String>();

			// Each call starts a new loader task.
			ImageLoading imgLoading = new ImageLoading();
			imgLoading.execute("");

	}
	

	/**
	 * Builds the dialog on the UI thread and keeps the builder in bld. "Yes" finishes the given
	 * activity, and "Play On" only dismisses the dialog. This must be called before
	 * showExitDialog.
	 */
	public static void initializeExitDialog(final Activity act){


		act.runOnUiThread(new Runnable() {

			public void run() {

				bld = null;
				bld = new AlertDialog.Builder(act);

				bld.setMessage("Are you sure you want to exit the game ?");
				bld.setNeutralButton("Yes", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						act.finish();
					}
				});

				bld.setNegativeButton("Play On", null);
			}
		});
	}

	/**
	 * Shows a new dialog from the stored builder on each call, so one builder can be shown many
	 * times.
	 */
	public static void showExitDialog(final Activity act){


		act.runOnUiThread(new Runnable() {

			public void run() {

				bld.show();
			}
		});
	}

	static AlertDialog.Builder bld;


	/**
	 * Set when logScreen runs before a tracker exists. Only the latest screen name is kept, and
	 * initializeGoogleAnalytics sends it once.
	 */
	private static boolean logScreenDuetoNullAnalyticsObj = false;
	private static String nullScreenNameforLogging;

	private static Tracker mainGoogleTracker;

	/**
	 * Caches trackers by name; only APP_TRACKER is requested here. Each initializeGoogleAnalytics
	 * call replaces the cache with an empty one.
	 */
	private static HashMap<TrackerName, Tracker> mTrackers;

	private enum TrackerName {

		APP_TRACKER,

		GLOBAL_TRACKER,

		ECOMMERCE_TRACKER
	}


	/**
	 * Creates the app tracker, then applies the demographics and remarketing switches and replays
	 * any deferred screen. Any exception is logged and not rethrown.
	 */
	public static void initializeGoogleAnalytics(Activity act, String GoogleAnalyticsID,boolean enableDemographics, boolean enableRemarketing,String AdWordBuID){
		try{
			context = act;

			mTrackers = new HashMap<TrackerName, Tracker>();

			mainGoogleTracker = getTracker(TrackerName.APP_TRACKER,GoogleAnalyticsID);


			if(enableDemographics){
				mainGoogleTracker.enableAdvertisingIdCollection(true);
				log("The feature is Enabled..");
			}
			else
				log("The feature is disabled..");

			// Remarketing is enabled only when the ID is longer than three characters.
			if(enableRemarketing && AdWordBuID.length() > 3){

				AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(context, AdWordBuID);
				log("Google Tag is Enabled.");
			}
			else
				log("Google Tag is Disabled.");



			if(logScreenDuetoNullAnalyticsObj){
				logScreenDuetoNullAnalyticsObj = false;
				logScreen(nullScreenNameforLogging);
			}

			log("Tracker Successfully Created.");
		}catch(Exception e){
			log("Tracker Creation Failed with Error::"+e.toString());
		}

	}

	/**
	 * Synchronized, and creates a tracker once per name through the application context. Later
	 * calls return the cached tracker even if a different property ID is passed.
	 */
	static synchronized Tracker getTracker(TrackerName trackerId,String PROPERTY_ID) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(context.getApplicationContext());
			Tracker t = analytics.newTracker(PROPERTY_ID);
			t.enableExceptionReporting(true);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}
	
	static ArrayList<String>ArrInstalledHomeApps = new ArrayList<String>();
	
	/**
	 * Rebuilds the list of installed package names that contain any of the four substrings;
	 * contains matches anywhere in the name, not only at the start.
	 */
	public static void getInstalledPackages(){
		
		ArrInstalledHomeApps.clear();
		
		List<ApplicationInfo> packages;
		
		PackageManager pm;
		pm = context.getPackageManager();
		
		packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		
		for (ApplicationInfo packageInfo : packages) {
			
			if(packageInfo.packageName.contains("com.ten") || packageInfo.packageName.contains("com.tl") || packageInfo.packageName.contains("com.melvomex") || packageInfo.packageName.contains("com.tgp"))
			{
				ArrInstalledHomeApps.add(packageInfo.packageName);
			}
		}
	}

	/**
	 * Must run before any save or get helper. One editor is kept and reused by all save calls.
	 */
	public static void initSharedPreferences(Activity act){
		sharedpreferences = act.getSharedPreferences("gssSharedPrefs",
				Context.MODE_PRIVATE);
		SharedPrefseditor = sharedpreferences.edit();
		log("Calling initSharedPreferences");
	}

	public static void saveString(String key, String value){

		// commit writes synchronously; its success result is not checked.
		SharedPrefseditor.putString(key, value).commit();
		log("Calling saveString");
	}

	public static void saveInt(String key, int value){

		SharedPrefseditor.putInt(key, value).commit();
		log("Calling saveInt");
	}

	public static void saveFloat(String key, float value){

		SharedPrefseditor.putFloat(key, value).commit();
		log("Calling saveFloat");
	}

	public static void saveBoolean(String key, boolean value){

		SharedPrefseditor.putBoolean(key, value).commit();
		log("Calling saveBoolean");
	}

	/**
	 * Each getter returns a string, and missing keys give "", "0", "0.0" or "false". E.g. a stored
	 * int 5 is returned as "5".
	 */
	public static String getString(String key){
		String x = sharedpreferences.getString(key, "");
		log("Calling getString "+x);
		return x;
	}

	public static String getInt(String key){
		String x = ""+sharedpreferences.getInt(key,0);
		log("Calling getInt "+x);
		return x;
	}

	public static String getFloat(String key){
		String x = ""+sharedpreferences.getFloat(key, 0.0f);
		log("Calling getFloat "+x);
		return x;
	}

	public static String getBoolean(String key){
		String x = Boolean.toString(sharedpreferences.getBoolean(key,false));
		log("Calling getBoolean "+x);
		return x;
	}

	/**
	 * Reads the given package's prefs XML from its fixed data path and joins lines with '\n'. On
	 * IOException the error is logged and any text read so far is returned, which is empty if the
	 * open failed.
	 */
	public static String getCocos2DPrefsFile(String mPackageName){

		File file = new File("/data/data/"+mPackageName+"/shared_prefs/", "Cocos2dxPrefsFile.xml");

		//Code to Read the File:
		StringBuilder text = new StringBuilder();

		try {
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}

			br.close();
		}
		catch (IOException e) {
			Log.d("PrefsLog",e.toString());
		}

		return text.toString();
	}	

	/**
	 * Does nothing if initializeCrossPromo never ran. Otherwise it opens the ad screen from the
	 * stored context only when at least one image exists and loading has ended.
	 */
	public static void showCrossPromotion(){

		if(bitmapHashMap != null){

			if(bitmapHashMap.size() > 0 && canShowAds){
				
				Intent myIntent = new Intent(context, HouseAdMain.class);
				context.startActivity(myIntent);
				context.overridePendingTransition( context .getResources(). getIdentifier("push_up_in","anim", context .getPackageName()), context .getResources(). getIdentifier("push_up_out","anim", context .getPackageName()));
			}
			else{
				
				if(bitmapHashMap.size() == 0)
					log("No Images to Load Size Zero.");
				else
					log("Images are not Loading Yet.Cannot show House Ads.");

			}
		}

	}


	/**
	 * Sends a screen view if the tracker exists; otherwise the name is stored for replay by
	 * initializeGoogleAnalytics.
	 */
	public static void logScreen(String screenName ) {


		try{

			if(mainGoogleTracker != null){

				mainGoogleTracker.setScreenName(screenName);

				mainGoogleTracker.send(new HitBuilders.ScreenViewBuilder().build());

				log("Screen Logging Success");
			}else	if(mainGoogleTracker == null){

				logScreenDuetoNullAnalyticsObj = true;
				nullScreenNameforLogging = screenName;
			}



		}catch(Exception e){

			log("Screen Logging Failed with Error::"+e.toString());
		}
	}

	/**
	 * Unlike logScreen, an event sent before the tracker exists is dropped, not deferred.
	 */
	public static void logEvent(String category, String action) {

		try{

			if(mainGoogleTracker != null){
				mainGoogleTracker.send(new HitBuilders.EventBuilder()

				.setCategory(category)

				.setAction(action)

				.build());

				log("Event Logging Success");
			}	
		}catch(Exception e){

			log("Event Logging Failed with Error::"+e.toString());
		}
	}

	/**
	 * Sends a purchase of quantity 1 as a screen-view hit named "transaction". The in-app ID also
	 * serves as the transaction ID, so repeat purchases of one item share an ID.
	 */
	public static void loginApp(String inAppID,String Name,String Category,float Price){

		Product product = new Product()
		.setId(inAppID)
		.setName(Name)
		.setCategory(Category)
		.setBrand("Google")
		.setPrice(Price)
		.setQuantity(1);

		// Add the transaction data to the event.
		ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
		.setTransactionId(inAppID)
		.setTransactionAffiliation("Google Play Store")
		.setTransactionRevenue(0.0f*Price)
		.setTransactionTax(0)
		.setTransactionShipping(0.0);

		HitBuilders.ScreenViewBuilder builder =  new HitBuilders.ScreenViewBuilder();
		builder.addProduct(product)
		.setProductAction(productAction);

		try{

			if(mainGoogleTracker != null){
				mainGoogleTracker.setScreenName("transaction");
				mainGoogleTracker.send(builder.build());
				log("inApp Loged Successfuly.");
			}
			else
				log("inApp Logging Failed with Error::mainGoogleTracker is Null");


		}catch(Exception e){

			log("inApp Logging Failed with Error::"+e.toString());
		}
	}


	public static void showMessage(Activity act,String message){
		Toast.makeText(act,message,
				Toast.LENGTH_SHORT).show();
	}


	/**
	 * Starts the invite flow with request code 0; the result arrives in act's onActivityResult.
	 */
	public static void SendAppInvites(Activity act,String invitationTitle,String Message){

		Intent intent = new AppInviteInvitation.IntentBuilder(invitationTitle) 
		.setMessage(Message) 
		.setCustomImage(Uri.parse("https://www.google.com/images/branding/googlelogo/2x/googlelogo_color_272x92dp.png")) 
		.setCallToActionText("Install") 
		.build(); 
		act.startActivityForResult(intent, 0);

	}


	/**
	 * Every helper message goes to debug log under this single tag.
	 */
	public static void log(String msg){
		Log.d("GSS Utils",msg);
	}
	
}
