package ru.talmefen.tadriver.nonmarket;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleInvalidationHandler;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Static helpers shared by the activities and the service: order status and action codes, intent
 * building, price rounding, currency labels, time formatting and map drawing.
 */
public class CommonFunctions {
	
	/**
	 * Order status codes, compared against order.status in drawMap; no value 6 is defined here.
	 */
	public static final int STATUS_NEW = 0;
	public static final int STATUS_TAKEN = 1;
	public static final int STATUS_WAITING_FOR_CLIENT = 2;
	public static final int STATUS_IN_PROGRESS = 3;
	public static final int STATUS_COMPLETE = 4;
	public static final int STATUS_CANCELED = 5;
	static final int STATUS_DEFERRED = 7;
	
	/**
	 * Action codes start at 100, so no value overlaps a status code above.
	 */
	static final int ACTION_START_WAITING = 100;
	static final int ACTION_END_WAITING = 101;
	static final int ACTION_BOARDING = 102;

	// Определяем, подключен ли телефон к Интернету
	static boolean isOnline(Context context) 
	{
		// A missing connectivity service counts as offline. From M on, only the active network is
		// checked; before that, any connected network is enough.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm!=null)	
        {
        	if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        	{
    	        NetworkInfo network = cm.getActiveNetworkInfo();
    	        return (network != null && network.isConnected());    		
        	}
        	else
        	{
	            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	            for (NetworkInfo ni : netInfo) {
	                if (ni.getState()==NetworkInfo.State.CONNECTED)
	                    return true;
	            } 
        	}
        }
        return false;
	}

	static void hideSoftKeyboard(Context context, EditText et)
	{
		// Input type 0 (TYPE_NULL) leaves the field without a text input type, so tapping it does
		// not bring the keyboard back; the change stays on the field after this call.
		et.setInputType(0);
		InputMethodManager inputManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		  if(inputManager!=null)
		      inputManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
	}
	
	/**
	 * IP must not be null. Non-empty addresses get consecutive keys starting at "ip1", so blanks
	 * leave no gaps: ["a", "", "b"] gives ip1=a and ip2=b.
	 */
	static void startDistanceService(Context context, boolean useOBDAdapter, String OBDAdapterAddress, int OBDProtocol, long OBDAdapterDelay, boolean isActive, String login, String password, boolean inKioskMode, ArrayList<String> IP)
	{
    	Intent TalmefenService = new Intent(context, TalmefenService.class);
    	TalmefenService.putExtra("useOBDAdapter", useOBDAdapter);
    	TalmefenService.putExtra("OBDAdapterAddress", OBDAdapterAddress);
    	TalmefenService.putExtra("OBDAdapterDelay", OBDAdapterDelay);
    	TalmefenService.putExtra("OBDProtocol", OBDProtocol);
    	TalmefenService.putExtra("isActive", isActive);
    	TalmefenService.putExtra("Login", login);
    	TalmefenService.putExtra("Password", password);
    	TalmefenService.putExtra("inKioskMode", inKioskMode);
    	int k = 0;
    	for(int i = 0 ; i<IP.size();i++)
    		if (!IP.get(i).equals(""))
    		{
    			k++;
    			TalmefenService.putExtra("ip"+k, IP.get(i));
    		}
		// From O on, the service must call startForeground soon after this start, or the system
		// stops it.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			context.startForegroundService(TalmefenService);
		}
		else
		{
			context.startService(TalmefenService);
		}
	}

	/**
	 * SINGLE_TOP with CLEAR_TOP reuses a running instance through onNewIntent. NEW_TASK lets a
	 * non-Activity context, such as the service, start it.
	 */
	static void startActivity(Context context, Class<?> activityClass, String login, String password, boolean inKioskMode, Bundle extras) {
		Intent intent = getActivityIntent(context, activityClass, login, password, inKioskMode, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, extras);
		context.startActivity(intent);
	}

	static void startNewOrderDialogActivity(Context context, Class<?> activityClass, String login, String password, boolean inKioskMode, Bundle extras) {
		Intent intent = getActivityIntent(context, activityClass, login, password, inKioskMode, Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, extras);
		context.startActivity(intent);
	}

	/**
	 * Extras are added first, so the Login, Password and inKioskMode arguments override the same
	 * keys in extras.
	 */
	private static Intent getActivityIntent(Context context, Class<?> activityClass, String login, String password, boolean inKioskMode, int flags, Bundle extras) {
		Intent intent = new Intent(context, activityClass);
		if (extras != null) {
			intent.putExtras(extras);
		}
		intent.putExtra("Login", login);
		intent.putExtra("Password", password);
		intent.putExtra("inKioskMode", inKioskMode);
		intent.addFlags(flags);
		return intent;
	}

	/**
	 * IP must not be null. Params are added last, so they can override Login, Password, Offline,
	 * Type and the ip keys.
	 */
	static void showServiceDialog(Context context, String login, String password, ArrayList<String> IP, int type, Bundle params) {
		Intent Intent = new Intent(context, ServiceDialogActivity.class);
		Intent.putExtra("Login", login);
		Intent.putExtra("Password", password);
		int k = 0;
		for(int i = 0 ; i<IP.size();i++)
			if (!IP.get(i).equals(""))
			{
				k++;
				Intent.putExtra("ip"+k, IP.get(i));
			}
		Intent.putExtra("Offline", false);
		Intent.putExtra("Type", type);
		if (params != null) {
			Intent.putExtras(params);
		}
		Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(Intent);
	}
	
	/**
	 * The current instance finishes before a new one of the same class starts with request code 1.
	 * A null IP list just adds no ip keys.
	 */
	static void restartActivity(Activity a, String login, String password, boolean inKioskMode, ArrayList<String> IP)
	{
		a.finish();
		Intent Intent = new Intent(a, a.getClass());
		Intent.putExtra("Login", login);
		Intent.putExtra("Password", password);
		Intent.putExtra("inKioskMode", inKioskMode);
		if (IP!=null)
		{
			int k = 0;
			for(int i = 0 ; i<IP.size();i++)
				if (!IP.get(i).equals(""))
				{
					k++;
					Intent.putExtra("ip"+k, IP.get(i));
				}
		}
		Intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		a.startActivityForResult(Intent, 1);
	}
	
	/**
	 * Theme 0 is day; any other value is night. setTheme affects only views inflated after it.
	 */
	static void setCurrentTheme(Activity a, int theme)
	{
		switch (theme)
		{
		case 0:
			a.setTheme(R.style.DayTheme);
			break;
		default:
			a.setTheme(R.style.NightTheme);
			break;
		}
	}
	
	/**
	 * An empty dispatcher list shows an error dialog instead of the list. theme != 0 is passed to
	 * the adapter as the night flag.
	 */
	static void callOperator(CallerActivity a, TalmefenService Service, int theme)
	{
        ArrayList<TalmefenService.PhoneItem> lst = Service.getDispatcherNumbers();
        if (lst.size()<1)
        {
			AlertDialog.Builder callDialog = new AlertDialog.Builder(a);
			callDialog.setTitle(a.getResources().getString(R.string.error));
			callDialog.setMessage(a.getResources().getString(R.string.dispatcher_number_unknown));
			callDialog.setNegativeButton(a.getResources().getString(R.string.close), null);
			callDialog.show();
        }
        else
        {
			AlertDialog.Builder callDialog = new AlertDialog.Builder(a);
			callDialog.setTitle(a.getResources().getString(R.string.dispatcher_numbers));
			PhonesListAdapter adapter = new PhonesListAdapter(a, lst, theme!=0, Service.getIsViberInstalled());
			callDialog.setAdapter(adapter, null);
			callDialog.setNegativeButton(a.getResources().getString(R.string.close), (dialog, which) -> {});
			AlertDialog alert = callDialog.create();
			// The list view is taken after create() and changed before show().
			ListView lV = alert.getListView();
			// Divider and padding are raw pixels, not dp.
			lV.setDividerHeight(16);
			lV.setPadding(16, 16, 16, 16);
			alert.show();
        }

	}
	
	/**
	 * From O on, getRunningServices returns only the caller's own services, which covers checking
	 * this app's own service class.
	 */
	@SuppressWarnings("deprecation")
	static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (manager != null) {
			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Two decimals with a comma separator, and ",00" dropped: 12.5 gives "12,50", 12.0 gives "12".
	 * The format has no grouping, so ",00" can only be the fraction.
	 */
	public static String floatToPriceString(Float f)
	{
		return String.format(Locale.getDefault(),"%.02f", f).replace(".", ",").replace(",00", "");		
	}
	
    /**
     * Step codes: -2 nearest 100, -1 nearest 10, -0.5 nearest 5, -0.6 up to the next multiple of
     * 5, 0 whole units, 1 one decimal, anything else two decimals. Steps are matched by exact
     * float equality, so callers must pass these exact literals.
     */
    public static String roundStr(Float f, float step)
    {
    	if (step==-2)
    	{
	    	// Math.round rounds halves up: 150 gives round(1.5) = 2, so 200.
	    	Float m = Math.round(f/100) * 100f;
	    	return String.format(Locale.getDefault(),"%d", m.intValue());
    	}	
    	else
    	if (step==-1)
    	{
	    	Float m = Math.round(f/10) * 10f;
	    	return String.format(Locale.getDefault(),"%d", m.intValue());
    	}
    	else
    	if (step==-0.5f)
    	{
	    	// 137 gives round(27.4) = 27, so 135.
	    	Float m = Math.round((f*2)/10)*10f/2;
	    	return String.format(Locale.getDefault(),"%d", m.intValue());
    	}
    	else
    	if (step==-0.6f)
    	{
    		Float m;
    		// Exact multiples of 5 stay: 135 gives 27.0, so 135. Otherwise it goes up: 137 gives
    		// 27.4, so (27 + 1) * 5 = 140.
    		if ((f*2)/10==(int) ((f*2)/10))
		    	m = Math.round((f*2)/10)*10f/2;
    		else
	    		m = Math.round((int) ((f*2)/10) + 1)*10f/2;
	    	return String.format(Locale.getDefault(),"%d", m.intValue());
    	}
    	else
        if (step==0)
        {
	    	Float m = (float) Math.round(f);
	    	return String.format(Locale.getDefault(),"%d", m.intValue());
        }	
    	else
	    if (step==1)
	    {
	    	Float m =Math.round(f*10)/10f;
	    	// The decimal separator ends up as a comma whatever the default locale uses.
	    	return String.format(Locale.getDefault(),"%.01f", m).replace(".", ",");
	    }	
	    else
	    {
	    	Float m =Math.round(f*100)/100f;
	    	return String.format(Locale.getDefault(),"%.02f", m).replace(".", ",");
	    }
    }

    /**
     * Same step codes and arithmetic as roundStr; keep the two methods in step.
     */
    public static Float roundNum(Float f, float step)
    {
    	if (step==-2)
    	{
	    	return Math.round(f/100) * 100f;
    	}	
    	else
    	if (step==-1)
    	{
	    	return Math.round(f/10) * 10f;
    	}
    	else
    	if (step==-0.5f)
    	{
	    	return Math.round((f*2)/10)*10f/2;
    	}
    	else
    	if (step==-0.6f)
    	{
    		if ((f*2)/10==(int) ((f*2)/10))
		    	return Math.round((f*2)/10)*10f/2;
    		else
	    		return Math.round((int) ((f*2)/10) + 1)*10f/2;
    	}
    	else
        if (step==0)
        {
	    	return (float) Math.round(f);
        }	
    	else
	    if (step==1)
	    {
	    	return Math.round(f*10)/10f;
	    }	
	    else
	    {
	    	return  Math.round(f*100)/100f;
	    }
    }

	/**
	 * Stores ids comma-joined: [5, 7] gives "5,7". Null or empty lists store "". The length check
	 * trims the trailing comma; one id "5," becomes "5".
	 */
	static void saveUnreadIds(SharedPreferences sp, ArrayList<Long> ids)
	{
		String idsStr = "";
		if (ids!=null){
			StringBuilder sb = new StringBuilder();
			for(Long id: ids)
				sb.append(id.toString()).append(",");
			idsStr = sb.toString();
			if (idsStr.length()>1)
				idsStr = idsStr.substring(0, idsStr.length()-1);
		}
		Log.d("TADRIVER", "save unread ids: "+idsStr);
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("unread_ids", idsStr);
		ed.apply();
	}

	/**
	 * An empty string splits to one empty item, which fails to parse, so the result is an empty
	 * list. Entries that do not parse are dropped silently.
	 */
	static ArrayList<Long> loadUnreadIds(SharedPreferences sp)
	{
		ArrayList<Long> ret = new ArrayList<>();
		String idsStr = sp.getString("unread_ids", "");
		String[] idsStrList = idsStr.split(",");
		for(int i=0; i<idsStrList.length; i++){
			try{
				ret.add(Long.parseLong(idsStrList[i]));			}
			catch(Exception ignored){}
		}
		return ret;
	}
	
	/**
	 * Only USD and EUR have their own labels; null or any other code gets the ruble label.
	 */
	static String getCurrencyLocalized(Context context, String unit_currency)
	{
		if (unit_currency != null) {
			switch (unit_currency) {
				case "USD":
					return context.getString(R.string.currency_usd);
				case "EUR":
					return context.getString(R.string.eur);
			}
		}

		return context.getString(R.string.rub); //default currency
	}

	/**
	 * BYN shares the ruble label; an unknown code or a null unit gives the ruble label.
	 */
	static int getCurrencyId(TAUnit unit)
	{
		if (unit != null) {
			switch (unit.currency) {
				case "KZT":
					return R.string.kzt;
				case "BYN":
					return R.string.rub;
				case "USD":
					return R.string.currency_usd;
				case "UAH":
					return R.string.currency_grivna;
				case "KGS":
					return R.string.currency_som;
				case "EUR":
					return R.string.eur;
				case "UZS":
					return R.string.currency_sum;
				case "GEL":
					return R.string.currency_lari;
			}
		}

		return R.string.rub;
	}
	
	static int getCurrencyId2(TAUnit unit)
	{
		if (unit != null) {
			return getCurrencyId3(unit.currency);
		}

		return R.string.rub2;
	}
	
	/**
	 * currency must not be null: a switch on a null String throws NullPointerException. Unknown
	 * codes fall back to rub2.
	 */
	static int getCurrencyId3(String currency)
	{
		switch (currency)
		{
		case "KZT":
			return R.string.kzt2;
		case "BYN":
			return R.string.rub2;
		case "USD":
			return R.string.currency_usd2;
		case "UAH":
			return R.string.currency_grivna2;
		case "KGS":
			return R.string.currency_som2;
		case "EUR":
			return R.string.eur2;
		case "UZS":
			return R.string.currency_sum2;
		case "GEL":
			return R.string.currency_lari2;
		default:
			return R.string.rub2;
		}
	}
	
	/**
	 * tz_offset is in seconds, as a fixed zone with no daylight time. The result is "dd MMM HH:mm"
	 * when month or day differ from now in that zone, else "HH:mm".
	 */
	static String getOrderTimeStr(long time_sec, int tz_offset, Locale locale)
	{
		String ret = "";

        TimeZone ServerTimeZone = new TimeZone() {
            @Override
            public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
                // Example: 10800 seconds gives 10,800,000 ms, which is UTC+3.
                return tz_offset*1000;
            }

            @Override
            public int getRawOffset() {
                return tz_offset*1000;
            }

            @Override
            public void setRawOffset(int offsetMillis) {}

            @Override
            public boolean useDaylightTime() {
                return false;
            }
            
            @Override
            public boolean inDaylightTime(Date date) {
                return false;
            }
        };
		Calendar t = Calendar.getInstance(ServerTimeZone);
	    t.setTimeInMillis(time_sec*1000);
	    Calendar n = Calendar.getInstance(ServerTimeZone);
	    if ((t.get(Calendar.MONTH)!=n.get(Calendar.MONTH))||(t.get(Calendar.DAY_OF_MONTH)!=n.get(Calendar.DAY_OF_MONTH)))
	    {
			// The month name uses the given locale; the digits below use the default locale.
			SimpleDateFormat format = new SimpleDateFormat("dd MMM", locale);
			ret = format.format(t.getTime());
	    }
	    if (!ret.isEmpty())
	    	ret = ret + " ";
		ret = ret + String.format(Locale.getDefault(),"%02d:%02d", t.get(Calendar.HOUR_OF_DAY), t.get(Calendar.MINUTE));
		return ret;
	}

	/**
	 * Returns {hour, minute} only when year, month and day match now in the fixed zone, else null.
	 */
	public static int[] getHourAndMinuteIfToday(long dateSeconds, int tz_offset) {
		TimeZone ServerTimeZone = new TimeZone() {
			@Override
			public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
				return tz_offset * 1000;
			}

			@Override
			public int getRawOffset() {
				return tz_offset * 1000;
			}

			@Override
			public void setRawOffset(int offsetMillis) {
			}

			@Override
			public boolean useDaylightTime() {
				return false;
			}

			@Override
			public boolean inDaylightTime(Date date) {
				return false;
			}
		};
		Calendar target = Calendar.getInstance(ServerTimeZone);
		target.setTimeInMillis(dateSeconds * 1000);
		Calendar today = Calendar.getInstance(ServerTimeZone);
		if((target.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
				(target.get(Calendar.MONTH) == today.get(Calendar.MONTH)) &&
				(target.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH))) {
			return new int[]{target.get(Calendar.HOUR_OF_DAY), target.get(Calendar.MINUTE)};
		} else {
			return null;
		}
	}
	
	/**
	 * Preferences use keys ip0 to ip3. Values are trimmed and blanks skipped, so list positions
	 * shift: blank ip0 with set ip1 puts ip1 at index 0.
	 */
	static ArrayList<String> LoadIPFromSPrefs(SharedPreferences sp)
	{
		ArrayList<String> IP = new ArrayList<>();
		if (!sp.getString("ip0", "").trim().isEmpty())
			IP.add(sp.getString("ip0", "").trim());
		if (!sp.getString("ip1", "").trim().isEmpty())
			IP.add(sp.getString("ip1", "").trim());
		if (!sp.getString("ip2", "").trim().isEmpty())
			IP.add(sp.getString("ip2", "").trim());
		if (!sp.getString("ip3", "").trim().isEmpty())
			IP.add(sp.getString("ip3", "").trim());
		return IP;
	}

	/**
	 * The view must be laid out; zero width or height makes createBitmap throw. The fill goes
	 * first so transparent parts come out as bg_color.
	 */
	public static String makeScreenshot(View v, int bg_color)
	{
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		Paint p = new Paint();
		p.setColor(bg_color);
		c.drawPaint(p);
		v.draw(c);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so quality 70 has no effect. NO_WRAP gives one line with no newlines.
		b.compress(Bitmap.CompressFormat.PNG, 70, baos);
		return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
	}

	/**
	 * Marker types by position: one address is SINGLE; otherwise first START, last END, others
	 * MIDDLE. The first row gets larger text and the emphasis color.
	 */
	static void generateAddressesList(Order CurrentOrder, int theme, LinearLayout lL, LinearLayout.LayoutParams rto, LayoutInflater inflater, AddressClicked AddressClicked) {
		for(int i=0; i<CurrentOrder.addresses.size(); i++){
			View row = inflater.inflate(R.layout.addresses_row, lL, false);
			if (row != null){
				DestinationIndicatorView div = row.findViewById(R.id.divIcon);
				if (div != null) {
					if (i == 0){
						if (CurrentOrder.addresses.size() == 1){
							div.setType(DestinationIndicatorView.IndicatorType.SINGLE);
						} else
							div.setType(DestinationIndicatorView.IndicatorType.START);
					} else
					if (i == CurrentOrder.addresses.size()-1)
						div.setType(DestinationIndicatorView.IndicatorType.END);
					else
						div.setType(DestinationIndicatorView.IndicatorType.MIDDLE);
				}
				TextView tv = row.findViewById(R.id.tvAddress);
				if (tv!=null) {
					tv.setTextColor(theme == 1 ? 0xffdddddd : 0xff222222);
					if (i==0){
						// Scales the inflated size in pixels: 14px becomes 16.8px. Rows are
						// freshly inflated, so it is never applied twice.
						tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize()*1.2f);
						boldTextView(tv, theme);
					}
					String addr = CurrentOrder.addresses.get(i).getAddress();
					if(CurrentOrder.unit != null && !CurrentOrder.unit.default_city.isEmpty())
						addr = addr.replaceFirst("^" + java.util.regex.Pattern.quote(CurrentOrder.unit.default_city) + ",", "").trim();
					tv.setText(addr);
					if (AddressClicked != null) {
						// Copied into an effectively final local for the lambda.
						int addrPos = i;
						tv.setOnClickListener(view -> AddressClicked.onClick(addrPos));
					}
				}
				lL.addView(row, rto);
			}
		}
	}

	interface AddressClicked{
		void onClick(int position);
	}
	
	/**
	 * Ver is compared as an integer version code. An unparseable Ver becomes 0, which never
	 * exceeds the installed code, so no dialog appears.
	 */
	static class CheckUpdateListener implements CheckUpdateThread.CheckUpdateThreadCallback
	{
		Context ctx;
		String login, password;
		ArrayList<String> IP;
		CheckUpdateListener(Context _ctx, String _login, String _password, ArrayList<String> _IP)
		{
			ctx = _ctx;
			login = _login;
			password = _password;
			IP = _IP;
		}
		@Override
		public void onNewVersion(String Ver)
		{
			if (Ver!=null)
			{
				int ver = 0;
				PackageManager manager;
				PackageInfo info;
			    try 
			    {
			    	manager = ctx.getPackageManager();
			        info = manager.getPackageInfo(ctx.getPackageName(), 0);
			    } 
			    catch (PackageManager.NameNotFoundException e) 
			    {
			        return;
			    }
			    try
			    {
				    ver = Integer.parseInt(Ver);
			    }
			    catch (NumberFormatException e)
			    {
			    	ver = 0;
			    }
				if (info.versionCode<ver)
				{
					Log.w("New version", "CUR: "+info.versionCode+"; NEW: "+Ver);
					Bundle params = new Bundle();
					params.putString("ver", Ver);
					params.putString("versionCode", String.valueOf(info.versionCode));
					CommonFunctions.showServiceDialog(ctx, login, password, IP, ServiceDialogActivity.TYPE_NEW_VERSION, params);
				}				
			}
		}

		@Override
		public void onAddressError(int address_number) {
			AlertDialog alert = new AlertDialog.Builder(ctx).create();
			alert.setTitle(ctx.getResources().getString(R.string.error));
			// address_number is zero-based and shown one-based.
			alert.setMessage(ctx.getResources().getString(R.string.ip_address)+" "+(address_number+1)+" "+ctx.getResources().getString(R.string.ip_doesnt_match_str));
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, ctx.getResources().getString(R.string.close), (arg0, arg1) -> {
				try{
					alert.dismiss();
				}catch (Exception ignore){}
			});
			alert.show();
		}
	}

	/**
	 * Only sets the color: black for theme 0, white otherwise.
	 */
	static void boldTextView(TextView tv, int theme) {
		if(theme == 0)
			tv.setTextColor(0xff000000);
		else
			tv.setTextColor(0xffffffff);
	}
	
	/**
	 * Any result but SUCCESS counts as unavailable, including ones the user could resolve.
	 */
	static boolean checkPlayServices(Context context)
	{
		  int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
		  if (resultCode != ConnectionResult.SUCCESS) 
		  {
	            Log.i("TADRIVER", "This device does not support Google Play Services. Push notifications are not supported");
			  return false;
		  }
		  return true;
	}

	static void showNewChatMessageDialog(String body, Long id, Context context, String login, String password, ArrayList<String> IP) {
		Intent intent = new Intent(context, StandaloneMessageActivity.class);
		intent.putExtra("Login", login);
		intent.putExtra("Password", password);
		if (IP!=null)
		{
			int k = 0;
			for(int i = 0 ; i<IP.size();i++)
				if (!IP.get(i).isEmpty())
				{
					k++;
					intent.putExtra("ip"+k, IP.get(i));
				}
		}
		intent.putExtra("message", body);
		intent.putExtra("id", id);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		Log.d("TADRIVER", "show message: "+body);
		context.startActivity(intent);
	}

	/**
	 * Without resources, DP comes back unconverted. The cast truncates: 10dp at density 2.75 gives
	 * 27.5, so 27.
	 */
	static int DPtoPX(Context context, float DP){
		Resources r = context.getResources();
		if (r == null)
			return (int)DP;
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DP, r.getDisplayMetrics());
	}

	/**
	 * "auto" takes the default locale. Only this context's resources change; views already
	 * inflated keep their old text.
	 */
	static void switchLanguage(Context context, String lang) {
		Locale myLocale;
		if (lang.equals("auto"))
			myLocale = Locale.getDefault();
		else
			myLocale = new Locale(lang);
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.setLocale(myLocale);
		res.updateConfiguration(conf, dm);
	}

	static void getTripPath(Context context, Location location, Order order, MapView map) {
		order.updateTripPath(tripOrder -> drawMap(context, map, location, tripOrder, true));
	}

	/**
	 * Clearing the handlers first leaves this map as the only one invalidated when tiles arrive.
	 * Zoom buttons are hidden, so zooming is by multitouch only.
	 */
	static void initMap(Context context, MapView map, boolean useCustomTiles) {
		OnlineTileSourceBase tileSource;
		if (useCustomTiles){
			tileSource = new XYTileSource("Talmefen",
					0, 19, 256, ".png", new String[]{
					"http://tiles.maptiles.example/1/osm-map/"
			});
		} else
			tileSource = TileSourceFactory.MAPNIK;
		MapTileProviderBasic tileProvider = new MapTileProviderBasic(context, tileSource);
		SimpleInvalidationHandler handler = new SimpleInvalidationHandler(map);
		tileProvider.getTileRequestCompleteHandlers().clear();
		tileProvider.getTileRequestCompleteHandlers().add(handler);
		map.setTileProvider(tileProvider);
		map.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
		map.setTilesScaledToDpi(true);
		map.setMultiTouchControls(true);
		map.setUseDataConnection(true);
	}

	static void drawMap(Context context, MapView map, Location location, Order order, boolean zoomOnRoute){
		// Skips maps that are null or detached, for example when a route callback arrives after
		// the view is gone.
		if (map == null || !map.isAttachedToWindow()) return;
		try{
			ArrayList<GeoPoint> routePath = order.routePoints;
			// Every call replaces all overlays. The route is added before the markers, so markers
			// draw on top of the line.
			map.getOverlays().clear();
			Polyline routeLine = getRouteLine(map, routePath, routePath.size());
			setRouteActiveStyle(routeLine.getOutlinePaint());
			map.getOverlays().add(routeLine);

			ArrayList<OverlayItem> targets = new ArrayList<>();
			for(int idx=0; idx < order.addresses.size(); idx++){
				GeoPoint addrPoint = new GeoPoint(order.addresses.get(idx).lat , order.addresses.get(idx).lon);
				// Latitude exactly 0 means no coordinates, and that address gets no marker. The
				// icon still follows the address index; indexes above 5 reuse the first icon.
				if(addrPoint.getLatitude() == 0.0d) continue;
				OverlayItem targetItem = new OverlayItem("", "", addrPoint);
				int markerResource = R.drawable.ic_target_1;
				switch (idx){
					case 1:
						markerResource = R.drawable.ic_target_2;
						break;
					case 2:
						markerResource = R.drawable.ic_target_3;
						break;
					case 3:
						markerResource = R.drawable.ic_target_4;
						break;
					case 4:
						markerResource = R.drawable.ic_target_5;
						break;
					case 5:
						markerResource = R.drawable.ic_target_6;
						break;
				}
				targetItem.setMarker(VectorDrawableCompat.create(context.getResources(), markerResource, context.getTheme()));
				targetItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
				targets.add(targetItem);
			}
			if (location != null && location.getLatitude() != 0.0d){
				GeoPoint p = new GeoPoint(location.getLatitude(), location.getLongitude());
				OverlayItem carItem = new OverlayItem("", "", p);
				carItem.setMarker(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_car_map_icon, context.getTheme()));
				carItem.setMarkerHotspot(OverlayItem.HotspotPlace.CENTER);
				targets.add(carItem);
			}
			if (order.clientPosition != null){
				OverlayItem carItem = new OverlayItem("", "", order.clientPosition);
				carItem.setMarker(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_position_client, context.getTheme()));
				carItem.setMarkerHotspot(OverlayItem.HotspotPlace.BOTTOM_CENTER);
				targets.add(carItem);
			}
			ItemizedIconOverlay itemsOverlay=null;
			if (context!=null) {
				// Both gestures return true, so marker taps are consumed.
				itemsOverlay = new ItemizedIconOverlay<>(targets, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem item) {
						return true;
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem item) {
						return true;
					}
				}, context);
				map.getOverlays().add(itemsOverlay);
			}

			// map bounds
			if(zoomOnRoute){
				// In progress: center on the car at zoom 18. Taken (not autotaken) or waiting: fit
				// the pickup and the car. Otherwise: fit the route and the car.
				if(order.status == STATUS_IN_PROGRESS){
					if (location != null && location.getLatitude() != 0.0d) {
						map.getController().animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()), 18d, 200L);
					}
				} else {
					if ((order.status == STATUS_TAKEN && !order.isAutotake) || order.status == STATUS_WAITING_FOR_CLIENT) {
						double minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
						if (order.addresses.get(0).lon != 0 || order.addresses.get(0).lat != 0){
							minLat = order.addresses.get(0).lat;
							maxLat = order.addresses.get(0).lat;
							maxLon = order.addresses.get(0).lon;
							minLon = order.addresses.get(0).lon;
						}
						if (location != null && location.getLatitude() != 0.0d) {
							if (location.getLatitude() < minLat)
								minLat = location.getLatitude();
							if (location.getLatitude() > maxLat)
								maxLat = location.getLatitude();
							if (location.getLongitude() < minLon)
								minLon = location.getLongitude();
							if (location.getLongitude() > maxLon)
								maxLon = location.getLongitude();
						}
						// A box needs extent on both axes; otherwise the view only centers at zoom
						// 17. Scale 1.35 adds a margin around the box.
						if (minLat != maxLat && minLon != maxLon){
							BoundingBox box = new BoundingBox(maxLat, maxLon, minLat, minLon);
							map.zoomToBoundingBox(box.increaseByScale(1.35f), false);
						} else
							map.getController().animateTo(new GeoPoint(minLat, minLon), 17d, 100L);
					} else {
						List<GeoPoint> points = routeLine.getActualPoints();
						if (points.isEmpty()){
							if (location != null)
								map.getController().animateTo(new GeoPoint(location.getLatitude(), location.getLongitude()), 17d, 200L);
						} else {
							double minLat = Integer.MAX_VALUE, minLon = Integer.MAX_VALUE, maxLat = Integer.MIN_VALUE, maxLon = Integer.MIN_VALUE;
							for(GeoPoint pp: points){
								if (pp.getLatitude() < minLat)
									minLat = pp.getLatitude();
								if (pp.getLatitude() > maxLat)
									maxLat = pp.getLatitude();
								if (pp.getLongitude() < minLon)
									minLon = pp.getLongitude();
								if (pp.getLongitude() > maxLon)
									maxLon = pp.getLongitude();
							}
							if (location != null && location.getLatitude() != 0.0d) {
								if (location.getLatitude() < minLat)
									minLat = location.getLatitude();
								if (location.getLatitude() > maxLat)
									maxLat = location.getLatitude();
								if (location.getLongitude() < minLon)
									minLon = location.getLongitude();
								if (location.getLongitude() > maxLon)
									maxLon = location.getLongitude();
							}
							BoundingBox box = new BoundingBox(maxLat, maxLon, minLat, minLon);
							map.zoomToBoundingBox(box.increaseByScale(1.35f), false);
						}
					}
				}
			}
			// A failure anywhere above is only printed and leaves the overlays as far as they got.
			map.invalidate();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	void setRouteInactiveStyle(Paint p){
		p.setColor(0x88d92b44);
		p.setAntiAlias(true);
		p.setStrokeWidth(15f);
	}

	static void setRouteActiveStyle(Paint p){
		p.setColor(0xaad92b44);
		p.setAntiAlias(true);
		p.setStrokeWidth(15f);
	}

	/**
	 * n points are taken from the start of the list, so n must not exceed its size.
	 */
	static Polyline getRouteLine(MapView map, ArrayList<GeoPoint> rPoints, int n){
		Polyline routeLine = new Polyline(map, true);
		routeLine.setInfoWindow(null);
		routeLine.setGeodesic(true);
		for(int i=0;i<n;i++)
			routeLine.addPoint(rPoints.get(i));
		return routeLine;
	}

	static void showDemoModeDialog(Context context) {
		new AlertDialog.Builder(context)
				.setView(R.layout.scam_info)
				.setNegativeButton(R.string.understood, null).create().show();
	}
}
