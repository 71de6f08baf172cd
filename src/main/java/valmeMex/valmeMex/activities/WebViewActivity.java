/*
 * Base for activities that host a WebView, which subclasses supply together with an optional
 * JavaScript interface object and its name. onCreate reads a script template from the assets and
 * registers the interface. setupWebView applies the WebView settings and location-prompt handling
 * when a subclass calls it. Native notices such as low memory, caching progress and caching
 * completion reach the page either by filling the template's {type} and {detail} tokens or by
 * calling a page function. All script runs on the UI thread through executeJavascript, and onStart
 * connects debug plugins so they can inject script and reload the page.
 */
package valmeMex.valmeMex.activities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

import valmeMex.valmeMex.data.CachingCompletionInfo;
import valmeMex.valmeMex.data.CachingProgressInfo;
import valmeMex.valmeMex.debug.JavascriptInterfaceDumpAppPlugin;
import valmeMex.valmeMex.debug.PageDumpAppPlugin;
import valmeMex.valmeMex.generic.PermissionResultCallback;
import valmeMex.valmeMex.generic.Status;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.util.Util;
import valmeMex.valmeMex.web.BaseWebChromeClient;

public abstract class WebViewActivity extends BaseActivity
{
	protected static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 1;

	/**
	 * Event type names substituted for the {type} token in the dispatch template.
	 */
	protected static final String CACHING_COMPLETE_EVENT_NAME = "nativeCacheComplete";
	protected static final String CACHING_PROGRESS_EVENT_NAME = "nativeCacheProgress";

	protected static final String LOW_MEMORY_EVENT_NAME = "nativeLowMemory";

	/**
	 * Asset read once in onCreate and kept in dispatchEventJavascript.
	 */
	private static final String DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME = "dispatch_event.js";
	/**
	 * Literal tokens; String.replace substitutes every occurrence in the template.
	 */
	private static final String DISPATCH_EVENT_TYPE = "{type}";
	private static final String DISPATCH_EVENT_DETAIL = "{detail}";

	/**
	 * Page function called directly with the progress JSON instead of through a window event.
	 */
	private static final String CACHE_PROGRESS_METHOD_NAME = "JeeneeBrowserAPI.offlineProgressChanged";


	/**
	 * Remains null if the asset could not be read in onCreate.
	 */
	private String dispatchEventJavascript;

	/**
	 * When an interface is supplied, this must already return the WebView while onCreate runs,
	 * since the interface is added to it there.
	 */
	protected abstract WebView getWebView();
	/**
	 * Returning null here or from getJavascriptInterfaceName skips interface registration.
	 */
	protected abstract Object getJavascriptInterface();
	protected abstract String getJavascriptInterfaceName();

	/**
	 * For example, sendLowMemoryWarning passes "nativeLowMemory" and "LOW MEMORY", which replace
	 * {type} and then {detail} in the template before it is run.
	 */
	protected void dispatchWindowEvent(String eventType, String detail)
	{
		executeJavascript(Util.notNull(dispatchEventJavascript)
				.replace(DISPATCH_EVENT_TYPE, Util.notNull(eventType))
				.replace(DISPATCH_EVENT_DETAIL, Util.notNull(detail)));
	}

	private void loadDispatchEventJavascript(final Context context) throws IOException
	{
		InputStream stream = context.getAssets().open(DISPATCH_EVENT_JAVASCRIPT_ASSET_FILE_NAME);
		dispatchEventJavascript = IOUtils.toString(stream);
		stream.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A failed read is only logged; the activity continues and dispatchEventJavascript stays
		// null.
		try
		{
			loadDispatchEventJavascript(this);
		}
		catch (Exception e)
		{
			Logger.logDebugException("failed to load event dispatcher javascript", e);
		}

		final Object javascriptInterface = getJavascriptInterface();
		final String javascriptInterfaceName = getJavascriptInterfaceName();

		if (javascriptInterface != null && javascriptInterfaceName != null)
		{
			safelyAddJavascriptInterface(javascriptInterface, javascriptInterfaceName);
		}
	}

	protected void reload()
	{
		getWebView().reload();
	}

	protected void setupWebView()
	{
		final WebView webView = getWebView();

		// Runs before the settings so page inspection is enabled for every page load in debuggable
		// builds.
		makeWebViewDebuggableIfDebugBuild();

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// The app cache is stored in this app's private cache directory.
		webView.getSettings().setAppCachePath(getCacheDir().getAbsolutePath());
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		webView.setWebChromeClient(new WebViewActivityWebChromeClient());

		// setMixedContentMode exists only from API 21.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// allow mixed http/https content for passive resources such as images
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}

	/**
	 * Work is posted to the UI thread because WebView methods must run there. On API 19+
	 * evaluateJavascript passes the script's result to callback; older versions load a javascript:
	 * URL and callback is never invoked. Exceptions are logged, not rethrown.
	 */
	protected void executeJavascript(final String javascript, final ValueCallback<String> callback)
	{
		final WebView webView = getWebView();

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// if running on KitKat or higher use newer api
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					{
						webView.evaluateJavascript(javascript, callback);
					}
					else
					{
						webView.loadUrl("javascript:" + javascript);
					}
				}
				catch (Exception e)
				{
					Logger.logDebugException("failed to execute js:\n" + javascript, e);
				}
			}
		});
	}

	protected void executeJavascript(final String javascript)
	{
		executeJavascript(javascript, null);
	}

	protected void makeWebViewDebuggableIfDebugBuild()
	{
		// FLAG_DEBUGGABLE is set when the app is built as debuggable.
		if (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))
		{
			makeWebviewDebuggable();
		}
	}

	protected final void makeWebviewDebuggable()
	{
		// setWebContentsDebuggingEnabled is static, so it applies to every WebView in the process,
		// and it exists only from API 19.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			WebView.setWebContentsDebuggingEnabled(true);
		}
	}

	/**
	 * Returns true only when the interface was added (API 17+); below that, the page gets no
	 * interface and only a log line is written.
	 */
	private boolean safelyAddJavascriptInterface(final Object javascriptInterface, final String interfaceName)
	{
		// addJavascriptInterface is a huge security hazard unless you're running
		// on android 4.2 (api 17) or higher.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			getWebView().addJavascriptInterface(javascriptInterface, interfaceName);
			return true;
		}

		Logger.logDebug("failed to add javascript interface to webview");
		return false;
	}

	protected final void sendLowMemoryWarning()
	{
		dispatchWindowEvent(LOW_MEMORY_EVENT_NAME, "LOW MEMORY");
	}

	protected final void sendCachingProgress(final CachingProgressInfo progress)
	{
		// Produces try{JeeneeBrowserAPI.offlineProgressChanged(<progress JSON>)}catch(e){}, so a
		// page without that function throws nothing.
		executeJavascript(surroundWithTryCatch(CACHE_PROGRESS_METHOD_NAME + "(" + progress.toJSON() + ")"));
	}

	protected final void sendCachingComplete(final CachingCompletionInfo info)
	{
		// The completion JSON becomes the event's detail.
		dispatchWindowEvent(CACHING_COMPLETE_EVENT_NAME, info.toJSON());
	}

	private String surroundWithTryCatch(final String toWrap)
	{
		// swallow any exception thrown by the wrapped javascript
		return "try{" + toWrap + "}catch(e){}";
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		sendLowMemoryWarning();
	}


	// handles the webview asking user for location
	protected class WebViewActivityWebChromeClient extends BaseWebChromeClient
	{
		/**
		 * Requests fine location, then, whatever the result, grants this origin geolocation and
		 * lets the WebView retain that grant.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			explicitlyRequestPermission(Collections.singletonList(android.Manifest.permission.ACCESS_FINE_LOCATION), ACCESS_FINE_LOCATION_REQUEST_CODE, new PermissionResultCallback()
			{
				@Override
				public void onPermissionResult(final int[] permissionResult, final Status result)
				{
					// if the user denies permission, this just silently doesn't work.
					callback.invoke(origin, true, true);
				}
			});
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Routes scripts from the debug plugin through executeJavascript, so they also run on the
		// UI thread.
		JavascriptInterfaceDumpAppPlugin.getInstance().initializeInterface(new JavascriptInterfaceDumpAppPlugin.JavascriptInjector()
		{
			@Override
			public void executeJavascript(String javascript)
			{
				WebViewActivity.this.executeJavascript(javascript);
			}
		});

		PageDumpAppPlugin.getInstance().setOnReloadCommandListener(new PageDumpAppPlugin.OnReloadCommand()
		{
			@Override
			public void onReload()
			{
				// WebView.reload must run on the UI thread, so the reload command is posted there.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						reload();
					}
				});
			}
		});
	}
}
