/*
 * Main dictionary screen: a text field with search and voice buttons feeds terms to consultar.
 * consultar loads the RAE search page for the term in an embedded WebView and records the term in
 * the historial.db SQLite table through the Historial helper. Terms arrive by typing, by picking
 * from the speech recognizer's suggestions in onActivityResult, or by picking from the history
 * dialog that cargarHistorial builds. The miniBrowser client keeps most links inside the WebView
 * and drives the title-bar spinner, and the options menu leads to history, settings, bundled help
 * and the about screen.
 */
package org.raldeno.rae;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RAEActivity extends Activity {
	
	/**
	 * Left package-private so that AjustesActivity, which inherits this setup, can clear this
	 * WebView's cache.
	 */
	WebView mWebView = null;
	private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
	private EditText campo = null;
	private ImageButton btnBuscar = null;
	private ImageButton btnVoz = null;
	WebSettings webSettings = null;
	private String idiomaRV = null;
	/**
	 * consultar appends the partly encoded term directly after val=.
	 */
	private static final String RAE_URL = "http://lema.rae.es/drae/srv/search?val=";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must be requested before setContentView; miniBrowser shows and hides this indeterminate
        // spinner as pages load.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.main);
        mWebView = findViewById(R.id.webView1);
        
        webSettings = mWebView.getSettings(); 
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8"); 	       
        mWebView.setWebViewClient(new miniBrowser());
        mWebView.getSettings().setBuiltInZoomControls(true);
        
        // Language code of the device locale, e.g. "es" or "en"; startVoiceRecognitionActivity
        // uses it to decide whether to force Spanish recognition.
        idiomaRV = Locale.getDefault().getLanguage().toString();
       
        // Start page shown before any search; it is loaded as data, so it needs no network.
        String summary = "<html><body bgcolor=\"white\"><br><center><font face=\"Times New Roman\" " +
    		"size=\"150\" color=\"#9C0204\">R</font><br><font color=\"#9C0204\">Diccionario castellano<br>" +
    		"de la Real Academia Espa&ntilde;ola</center></font></body></html>";
        mWebView.loadData(summary, "text/html", "UTF-8");
        
       campo = findViewById(R.id.editTextField);
	   btnBuscar = findViewById(R.id.buttonSearch);   
	   btnVoz = findViewById(R.id.buttonVoice);   
	   
	   // When no installed app handles speech recognition, the voice button is hidden for good and
	   // the search button stays visible. Otherwise inicializarRV swaps the two buttons as the
	   // field empties and fills.
	   PackageManager pm = getPackageManager(); 
	   List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0); 
	   if(activities.size() != 0){ 
		   Log.i("ACTIVITY","Recognizer present");
		   inicializarRV();
	   }
	   else{
		   Log.i("ACTIVITY","Recognizer not present");
		   btnVoz.setVisibility(View.GONE);
		   btnBuscar.setVisibility(View.VISIBLE);
	   }
	   
	   campo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			// A non-null key event with ACTION_DOWN, such as a hardware Enter, searches when the
			// field is not empty and consumes the event. Otherwise only the NEXT and DONE IME
			// actions are consumed, without searching; any other action returns false so default
			// handling continues.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = true;

				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN){
					Log.i("TECLA", "intro");
					if (campo.getText().toString().length() != 0){
						
						consultar(campo.getText().toString());
					}
		        } else if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE) {
		            handled = false;
		        }
				return handled;
			}
		});
		
		btnBuscar.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					if (campo.getText().toString().length() != 0){
						consultar(campo.getText().toString());
					}						
				}
		   	});
	}
    
    private void inicializarRV(){

		  // An empty field shows the voice button and any text shows the search button; e.g.
		  // typing one letter hides the microphone, and consultar clearing the field brings it
		  // back.
		  campo.addTextChangedListener(new TextWatcher(){
			  
		   public void afterTextChanged(Editable s) {
			   if (campo.length()==0){
				   Log.i("TECLA","VISIBLE");
				   btnBuscar.setVisibility(View.GONE);
				   btnVoz.setVisibility(View.VISIBLE);
			   }
			   else if (campo.length() > 0){
					Log.i("TECLA","GONE");
				   btnBuscar.setVisibility(View.VISIBLE);
				   btnVoz.setVisibility(View.GONE);
			   }
		   }
		   public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		   public void onTextChanged(CharSequence s, int start, int before, int count) { }         
		  });
		   
		  PackageManager pm = getPackageManager(); 
		  List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		  if(activities.size() != 0){    
		   
		   btnVoz.setOnClickListener(new View.OnClickListener(){
		                public void onClick(View v) {
		                    startVoiceRecognitionActivity();
		                }
		            });
		   }
    }
	   
    private void startVoiceRecognitionActivity(){ 
    	Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    	// Asks for up to five candidate transcriptions, which onActivityResult lists as
    	// suggestions.
    	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.ACTION_WEB_SEARCH);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
        
        // For a device set to "en" the request adds es-ES; for "es" the recognizer keeps its
        // default language.
        if (!idiomaRV.equalsIgnoreCase("es")){
        	intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "es-ES");
        }
        
        startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE); 
    }
  
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Only a successful reply to this activity's own voice request is handled. Each match
    	// becomes one dialog row, and tapping a row searches for that text; cancelled or other
    	// results just go on to super.
    	if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK){ 
    		ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
    		
    		final CharSequence[] items = new CharSequence[matches.size()];
    		for(int i = 0 ; i < matches.size() ; i++){
    			items[i] = matches.get(i);
    		}
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle("Sugerencias");
    		builder.setItems(items, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int item) {
    				consultar(items[item].toString());
    				}
    			});
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
    	super.onActivityResult(requestCode, resultCode, data); 
    }
    
    @SuppressWarnings("static-access")
	private void consultar(String termino){
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard before showing results, using the search button's window token
		// because both views share the window.
		imm.hideSoftInputFromWindow(btnBuscar.getWindowToken(), 0);
		
		// Online, pages load normally; offline, the WebView uses any cached copy even if stale, so
		// pages searched before can still be opened without a connection.
		if(this.isOnline()){
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}
		else{
			mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		
    	Log.i("ACTIVITY", "buscando...");
    	
    	// Accented letters are sent to the dictionary percent-encoded in ISO-8859-1
    	String terminoURL = termino.replace("á", "%E1").replace("é", "%E9").replace("í", "%ED").
    			replace("ó", "%F3").replace("ú", "%FA").replace("ñ", "%F1").replace("ü", "%FC").
    			replace("Á", "%C1").replace("É", "%C9").replace("Í", "%CD").
    			replace("Ó", "%D3").replace("Ú", "%DA").replace("Ñ", "%D1").replace("Ü", "%DC");
    	
	    // Only those fourteen letters are rewritten: "año" becomes "a%F1o", while spaces and all
	    // other characters pass through unchanged.
	    mWebView.loadUrl(RAE_URL + terminoURL);
	    Log.i("ACTIVITY", terminoURL);
    	
	    // The unencoded term is saved as soon as loading starts, whether or not the page loads, so
	    // the history shows the accented letters.
	    historial(termino);
	    // Clearing the field fires the text watcher, which brings back the voice button when a
	    // recognizer exists.
	    campo.setText("");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);

    	if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE
    			&& newConfig.orientation != Configuration.ORIENTATION_PORTRAIT
    			&& newConfig.hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_NO)
    	{
    		int currentHardKeyboardHidden = newConfig.hardKeyboardHidden;
    	}
    }
    
	/**
	 * Handles every link itself: returning true in both branches means the WebView never loads a
	 * URL on its own.
	 */
	private class miniBrowser extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        
	    	// Links to these sites open in the external browser
	    	if(!url.contains("prensa-local.example") && !url.contains("asociacion-regional.example")){
	    		// Any URL containing neither host string is reloaded here, so navigation stays
	    		// inside the app.
	    		view.loadUrl(url);
	    		Log.i("MINIBROWSER", "shouldOverrideUrlLoading()");
	    	}
	    	else{
	    		Intent browser = new Intent(Intent.ACTION_VIEW);
	    		browser.setData(Uri.parse(url));
	    		startActivity(browser);
	    	}
	    	
	        return true;
	    }
	    
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	// Spinner is shown at each page start and hidden again in onPageFinished.
	    	RAEActivity.this.setProgressBarIndeterminateVisibility(true);
	        Log.i("MINIBROWSER", "onPageStarted()");
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	 
	        RAEActivity.this.setProgressBarIndeterminateVisibility(false);
	        
	        Log.i("MINIBROWSER", "onPageFinished()");
	        
	    }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		// Back first walks the WebView's page history; when none is left, default handling closes
		// the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.historial:
			
			Log.i("MENU_ITEM", "historial");
			cargarHistorial();
			return true;
		case R.id.ajustes:
			
			Log.i("MENU_ITEM", "ajustes");
			// AjustesActivity inherits this screen's setup, so it gets its own copy of the WebView
			// and search field.
			Intent ajustes = new Intent(this, AjustesActivity.class);
			startActivity(ajustes);
			
			return true;
		case R.id.ayuda:
			
			Log.i("MENU_ITEM", "ayuda");
			// Help is a bundled HTML asset, so it opens without a network.
			mWebView.loadUrl("file:///android_asset/ayuda.html");
			return true;
		case R.id.about:
			
			Log.i("MENU_ITEM", "about");
			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
			return true;
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		Log.i("ACTIVITY", "onStart");
		
		// The listener is set on each start, replacing the previous one; gaining focus asks for
		// the soft keyboard implicitly.
		campo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
		      public void onFocusChange(View v, boolean hasFocus) {
		          if (hasFocus) {
		        	  Log.i("ACTIVITY", "hasFocus");
		        	  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				        campo.requestFocus();
				        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		          }
		      }
		  });
	}
	
	private void cargarHistorial(){
		// Highest id first; because historial() never changes the id of a repeated term, the order
		// follows each term's first search.
		String sqlQuery =  "SELECT termino FROM historial ORDER BY id DESC";
		// Opening the helper creates historial.db and its table if the settings screen deleted
		// them, so an empty history gives a dialog with no rows.
		Historial ayudante = new Historial(this, "historial.db", null, 1);
		
		SQLiteDatabase db = ayudante.getWritableDatabase();
		
		Cursor c = db.rawQuery(sqlQuery, null);
					
		
		
		
		List<String> listItems = new ArrayList<String>();
		while (c.moveToNext()) {
			listItems.add(c.getString(0));
			
			Log.i("cache", c.getString(0));
		}
		c.close();
		
		db.close();
		
		// Final array so the click listener can map a tapped row index back to its term.
		final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Historial");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				consultar(items[item].toString());
				
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Version 1 with an empty onUpgrade, so the schema is only ever built by onCreate on a new
	 * file.
	 */
	public static class Historial extends SQLiteOpenHelper {

		/**
		 * INTEGER PRIMARY KEY makes id the rowid, assigned automatically on insert; fecha holds
		 * Date.toString() text.
		 */
		final String sqlCreate = "CREATE TABLE historial (id INTEGER PRIMARY KEY, termino TEXT, fecha TEXT)";
	    final String updateLocale = "UPDATE \"android_metadata\" SET locale='es_ES'";
	    
	    public Historial(Context contexto, String nombre,
	    		SQLiteDatabase.CursorFactory factory, int version) {
	    	super(contexto, nombre, factory, version);
	    }
	    
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	    	Log.i("DB", "Creando base de datos...");
	    	db.execSQL(sqlCreate);
	    	db.execSQL(updateLocale);
	    }
	    
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
	    	
	    }
	}
	
	/**
	 * SQLite returns EXISTS as 0 or 1, read here as text: "1" gives true and anything else gives
	 * false.
	 */
	public static boolean booleanFromString(final String s) {
		return s.equals("1");
	}
	
	/**
	 * Keeps one row per distinct term: a repeat search only refreshes its fecha, while a new term
	 * is inserted.
	 */
	private void historial(String termino){
		
		Log.i("HISTORIAL", termino);
			
		Historial ayudante = new Historial(this, "historial.db", null, 1);

		SQLiteDatabase db = ayudante.getWritableDatabase();
		
		if (db != null){
			Date fecha = new Date();
			
			Log.i("HOY", fecha.toString());
			
			
			// EXISTS yields a single row of 0 or 1, and the comparison is exact, so "Casa" and
			// "casa" are stored as separate terms.
			String sqlQuery =  "SELECT EXISTS (SELECT termino FROM 'historial' WHERE termino=?)"; 
			
			Cursor c = db.rawQuery(sqlQuery, new String[] { termino });
			boolean yaExiste = false;
			while (c.moveToNext()) {
				yaExiste = booleanFromString(c.getString(0));
				Log.i("CURSOR_STRING", yaExiste+"");
				Log.i("CURSOR_STRING_C", c.getString(0));
				
			}
			c.close();

			if (yaExiste){
				Log.i("DB", "Actualizando base de datos...");
				db.execSQL("UPDATE historial SET fecha=? WHERE termino=?", new Object[] { fecha.toString(), termino });
			}
			else {
				Log.i("DB", "Insertando valores en la base de datos...");
				db.execSQL("INSERT INTO historial (termino, fecha) VALUES (?, ?)", new Object[] { termino, fecha.toString() });
			}
	     
	    	db.close();
		}
	}
	
	/**
	 * Online only when an active network exists and reports itself connected; having no active
	 * network counts as offline.
	 */
	private boolean isOnline() {
	    ConnectivityManager conMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	    if (conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isConnected()) {
	        return true;
	    }

	    return false;
	}
	
	private class WebViewCacheDBHelper extends SQLiteOpenHelper{
	    public WebViewCacheDBHelper(Context context, String name,
	    		SQLiteDatabase.CursorFactory factory, int version) {
	    	super(context, name, factory, version);
	    }

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
