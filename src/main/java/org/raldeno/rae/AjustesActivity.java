/*
 * Settings screen that reuses the main activity's setup: super.onCreate builds the dictionary
 * WebView, and then the settings layout replaces the view. Its two buttons delete the
 * search-history database or clear that WebView's cache, and each action is confirmed with a long
 * toast.
 */
package org.raldeno.rae;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

public class AjustesActivity extends RAEActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ajustes);
		
		Button btnHistorial = findViewById(R.id.btn_Eliminar_Historial);
		Button btnCache = findViewById(R.id.btn_Eliminar_Cache);
		
		
		
		btnHistorial.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				clearHistory();
			}
		});
		
		btnCache.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				clearCache(mWebView);
			}
		});
	}
	
	@Override
	protected void onStart(){
		super.onStart();
	}
	
	/**
	 * Deletes the whole historial.db file; RAEActivity's Historial helper recreates the empty
	 * table on the next search or history view.
	 */
	private void clearHistory(){
		getApplicationContext().deleteDatabase("historial.db");
		Log.i("DB", "historial eliminado");
		tostada("Historial eliminado");
	}
	
	private void clearCache(WebView webView){
		webView.clearCache(true);
		Log.i("DB", "caché eliminada");
		tostada("Caché eliminada");
	}
	
	private void tostada(String texto){
		Toast tostada = Toast.makeText(getApplicationContext(), texto, Toast.LENGTH_LONG);
		tostada.show();
	}

	/**
	 * Returns true without inflating anything, so the inherited main menu is not shown on this
	 * screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
	
		return true;
	}
}
