/*
 * Shows news pages in a bridge-enabled WebView, signs the user in through a single-sign-on ticket
 * and lets pages pick or capture files. On each resume, a logged-in user gets loader task 1:
 * runTask requests the ticket, onTaskSucceeded loads the SSO page with it, and onTaskFailed either
 * opens login or shows the server message. BridgePageClient switches between the native title and
 * the page's own header for each URL, hands app-scheme links to other apps and answers h5call
 * account requests through a JavaScript callback. FileChooserChromeClient stores the page's file
 * callback and, once permissions are granted, starts the camera or a chooser; onActivityResult
 * passes the chosen URIs back and then clears the callback.
 */
package app.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.log.Log;
import app.ui.listener.ItemListener;
import app.ui.listener.RefreshListener;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.lanmenix.easytong.AccountLogin;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.StatusBarUtils;
import com.lanmenix.utility.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 *	新闻的webview视图
 */
public class NewsH5Fragment extends Fragment implements ItemListener, RefreshListener {

	/**
	 * Assigned in onCreateView and null before it, which is why onRefresh and loadSsoUrl check it.
	 */
	private BridgeWebView webView;
	/**
	 * Created in onCreate; holds request results, login state, the title bar and the loading
	 * dialog.
	 */
	private ActivityHelper loader;

	private ValueCallback<Uri> filePathCallback;               //上传文件
	/**
	 * Set by onShowFileChooser and reset to null once answered, so a non-null value means a page
	 * is still waiting for files.
	 */
	private ValueCallback<Uri[]> filePathCallbackMulti;        //mulitple选择
	private Intent chooserIntent;
	private Intent cameraIntent;
	/**
	 * File the camera writes into; sent to the page when the camera result carries no data.
	 */
	private Uri cameraUri;
	private View rootView;
	private String[] cameraPermissions = {Manifest.permission.CAMERA};
	/**
	 * The chooser also offers the camera, so it needs storage read as well as camera permission.
	 */
	private String[] imagePermissions = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};


	private LinearLayout titleLayout;
	private View statusBarView;
	/**
	 * Runs on both page start and finish, so the header switches before content appears and the
	 * title is read again once the page has loaded. List and publish pages draw their own header,
	 * so the native title is hidden behind a light status bar. Any other page shows the native
	 * title from view.getTitle() with a back action bound to this fragment. The views it touches
	 * exist only after onCreateView.
	 */
	private void updateViewsForUrl(WebView view, String url) {
		if (url.contains("xinwen_vue_app/publish") || url.contains("xinwen_vue_app/list")) {
			//浅色状态栏
			StatusBarUtils.applyLightStatusBar(getActivity());
			statusBarView.setVisibility(View.VISIBLE);
			titleLayout.setVisibility(View.GONE);

		} else {
			//隐藏状态栏，深色状态栏
			StatusBarUtils.applyDarkStatusBar(getActivity());
			statusBarView.setVisibility(View.GONE);
			titleLayout.setVisibility(View.VISIBLE);
			String title = view.getTitle();
			loader.setTitleWithBack(title, this);
		}
	}

	/**
	 * The 1001 code matches the request in onShowFileChooser, so EasyPermissions calls this again
	 * once the camera is granted; request code 2 routes the result into the camera branch of
	 * onActivityResult.
	 */
	@AfterPermissionGranted(1001)
	private void takePhoto() {
		getIntentForTakePhoto();
		startActivityForResult(cameraIntent, 2);
	}

	private void getIntentForTakePhoto() {
		cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		try {
			// 获取包路径
			File photoFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/landaTemp/" + SystemClock.currentThreadTimeMillis() + ".jpg");

			if (!photoFile.exists()) {
				photoFile.getParentFile().mkdirs();
			} else {
				if (photoFile.exists()) {
					photoFile.delete();
				}
			}

			cameraUri = Uri.fromFile(photoFile);

			// 针对7.0判断适配
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				try {
					cameraUri = FileProvider.getUriForFile(getActivity(), "com.lanmenix.nongzhi.provider", photoFile);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps a get-content request for any MIME type in the system chooser, adds the camera intent
	 * as an extra entry and uses request code 1.
	 */
	@AfterPermissionGranted(1002)
	private void openImageChooser() {
		//选择文件
		Intent intentFile;

		intentFile = new Intent(Intent.ACTION_GET_CONTENT);
		intentFile.addCategory(Intent.CATEGORY_OPENABLE);
		intentFile.setType("*/*");

		getIntentForTakePhoto();
		Intent initialIntents[] = cameraIntent != null ? new Intent[]{ cameraIntent } : new Intent[2];
		chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, intentFile);
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents);
		startActivityForResult(chooserIntent, 1);
	}

	/**
	 * Called from onCreateView before anything loads. JavaScript and DOM storage serve the bridge
	 * pages, and wide viewport with overview mode fits pages to the screen width. Text zoom 100
	 * ignores the system font scale, and cache clearing plus LOAD_NO_CACHE make every load go to
	 * the network.
	 */
	private void initWebView(){
		webView.setWebChromeClient(new FileChooserChromeClient());
		webView.setWebViewClient(new BridgePageClient(webView));
		webView.clearCache(true);
		webView.clearFormData();

		WebSettings settings = webView.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		settings.setTextZoom(100);
		settings.setAllowFileAccess(true);
		settings.setSavePassword(false);
		settings.setAllowFileAccessFromFileURLs(false);
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	// 转义后放入单引号包围的JS字符串
	private static String escapeJsString(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * URLs this class does not consume go to the superclass, which handles the bridge's own
	 * message scheme.
	 */
	private class BridgePageClient extends BridgeWebViewClient {
		public BridgePageClient(BridgeWebView webView) {
			super(webView);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.debug("urlH5:" + url);

			try {
				if (url.startsWith("weixin://") || url.startsWith("alipays://") || url.startsWith("pay.xiaofubao.com://")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					NewsH5Fragment.this.startActivity(intent);
					return true;
				}


				//url为https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb的时候，带上Referer头加载
				if (url.startsWith("https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb")) {
					Map<String, String> extraHeaders = new HashMap<>();
					extraHeaders.put("Referer", "https://pay.xiaofubao.com");
					extraHeaders.put("Referer", "https://paygray.xiaofubao.com");
					view.loadUrl(url, extraHeaders);
					return true;
				}
			} catch (Exception e) {
				if (url.contains("weixin://")) {
					view.loadUrl(getResources().getString(R.string.uninstall_weixin_url));
				}
				return false;
			}

			// An h5call URL carries a paramjson query whose first entry names the action. It is
			// always consumed, even for unknown actions, so the WebView never tries to navigate to
			// it.
			if (url.startsWith("com.lzu.h5call")) {
				//从url中获取参数
				Uri uri = Uri.parse(url);
				String paramJson = uri.getQueryParameter("paramjson");

				//从json串中获取参数
				ArrayList<HashMap<String, String>> params = ActivityHelper.parseCallBackList(paramJson);
				String action = params.get(0).get("action");

				switch (action) {
					//调用获取个人信息接口；只交给本应用自己的页面，回调名须是JS标识符
					case "getAccInfo":
						// The callback is answered only when two conditions hold. Its name must
						// start with a letter, _ or $, followed by word characters, $ or dots. The
						// page currently shown must be on the app's own host. Example: callBack
						// app.onInfo with name Li and ID 42 produces
						// javascript:app.onInfo('Li','42'). The values come from the account
						// lookup queued in runTask.
						String callBack = params.get(0).get("callBack");
						if (callBack == null || !callBack.matches("[A-Za-z_$][\\w$.]*")
								|| !"ecardapp.campus.example".equals(Uri.parse(String.valueOf(view.getUrl())).getHost())) {
							break;
						}
						String stuID = loader.getRemoteValue("GetAccInfoByPercode", "PersonID");
						String stuName = loader.getRemoteValue("GetAccInfoByPercode", "AccName");
						final String script = String.format(
								"javascript:" + callBack + "('%s','%s')",
								escapeJsString(stuName), escapeJsString(stuID));
						// Queued on the view's message loop, so the script runs in the current
						// page after this callback returns.
						webView.post(new Runnable() {
							@Override
							public void run() {
								webView.loadUrl(script);
							}
						});
						break;
				}

				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			updateViewsForUrl(view, url);
			loader.dismissLoadingDialog();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			updateViewsForUrl(view, url);
		}

	}

	private class FileChooserChromeClient extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				loader.dismissLoadingDialog();
			}
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
			Log.debug("onShowFileChooser 1");
			filePathCallbackMulti = valueCallback;
			if (fileChooserParams.isCaptureEnabled()){
				if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), cameraPermissions)) {
					takePhoto();
				} else {
					pub.devrel.easypermissions.EasyPermissions.requestPermissions(NewsH5Fragment.this, getString(R.string.perms_camera), 1001, cameraPermissions);
				}
			} else {
				if (pub.devrel.easypermissions.EasyPermissions.hasPermissions(getActivity(), imagePermissions)) {
					openImageChooser();
				} else {
					pub.devrel.easypermissions.EasyPermissions.requestPermissions(NewsH5Fragment.this, getString(R.string.perms_image_with_camera), 1002, imagePermissions);
				}
			}
			return true;
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
		if ( filePathCallbackMulti == null ) return;

		if ( requestCode == 1 || requestCode == 2 ) {
			Uri[] results = null;

			// 本次回调,是否成功的获得照片
			if ( resultCode != Activity.RESULT_OK) {
				filePathCallbackMulti.onReceiveValue(results);
				filePathCallbackMulti = null;
				return;
			}

			// 通过摄像头捕捉返回（相机可能返回不带数据的空Intent）
			if ( data == null || (data.getDataString() == null && data.getClipData() == null) ) {
				results = new Uri[] { cameraUri };
				filePathCallbackMulti.onReceiveValue(results);
				filePathCallbackMulti = null;
				return;
			}

			String dataString = data.getDataString();
			ClipData clipData = data.getClipData();

			if ( clipData != null ) {
				results = new Uri[clipData.getItemCount()];
				for ( int i = 0; i < clipData.getItemCount(); i++ ) {
					ClipData.Item item = clipData.getItemAt(i);
					results[i] = item.getUri();
				}
			}

			if ( dataString != null )
				results = new Uri[]{Uri.parse(dataString)};

			filePathCallbackMulti.onReceiveValue(results);
			filePathCallbackMulti = null;
		}
	}


	/**
	 * The ticket is appended without encoding; an empty string loads the page without a ticket.
	 * Nothing happens if the view has not been created yet.
	 */
	private void loadSsoUrl(String st) {
		String url = "https://ecardapp.campus.example/easytong_app/h5/h5FunctionList/SSO2H5?st=" + st;
		if(null != webView) {
			webView.loadUrl(url);
		}
	}

	/**
	 * Started from the host activity with request code 1 and LoginFrom 3, so the result goes to
	 * the activity.
	 */
	private void startLoginActivity() {
		Intent intent = new Intent(getActivity(), AccountLogin.class);
		intent.putExtra("LoginFrom", 3);
		getActivity().startActivityForResult(intent, 1);
	}

	@Override
	public void onRefresh() {
		if(null == webView) {
			return;
		}

		if(webView.canGoBack()) {
			titleLayout.setVisibility(View.VISIBLE);
			statusBarView.setVisibility(View.GONE);
			webView.goBack();
		}
	}

	@Override
	public void onTaskFailed(int loaderId) {
		if (loaderId == 1) {
			String retCode = loader.getResultCode("/eusp-unify-terminal/app-user/getSt");
			if ("100041".equals(retCode)) {
				// 跳到登录页面
				Intent intent = new Intent(getContext(), AccountLogin.class);
				intent.putExtra("LoginFrom", 1);
				getActivity().startActivityForResult(intent, 1);
			} else {
				String message = loader.getMessageText("/eusp-unify-terminal/app-user/getSt");
				ToastUtils.showShort(message);
			}
		}
	}

	@Override
	public void onTaskSucceeded(int loaderId) {
		if (loaderId == 1 ) {
			loader.getDataValue("/eusp-unify-terminal/app-user/getSt");
			loadSsoUrl(loader.getDataValue("/eusp-unify-terminal/app-user/getSt"));
		}
	}

	@Override
	public boolean runTask(int loaderId) {
		boolean result = false;
		if (loaderId == 1 ) {
			String token = loader.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
			loader.checkLocalValue("GetAccInfoByPercode", RequestBuilder.buildAccountInfoRequest(
					loader.getDataField("/eusp-unify-terminal/app-user/userInfo", "etong_acc_no")));
			String request = ApiRequest.buildServiceParams(token, "", "https://ecardapp.campus.example/easytong_app/h5/h5FunctionList/SSO2H5");

			result = loader.checkSecureEmpty("https://gateway.campus.example", "/eusp-unify-terminal/app-user/getSt", request);
		}
		return result;
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		FragmentActivity activity = getActivity();
		if (resultCode != activity.RESULT_OK) {
			if(null != filePathCallback) {
				filePathCallback.onReceiveValue(null);
				filePathCallback = null;
			}

			if (null != filePathCallbackMulti) {
				filePathCallbackMulti.onReceiveValue(null);
				filePathCallbackMulti = null;
			}
			return;
		}
		switch (requestCode) {
			case 1:
				Uri result = null;
				if (null == filePathCallback && filePathCallbackMulti == null) {
					return;
				}

				if (data != null) {
					result = activity.RESULT_OK == resultCode ? data.getData() : null;
				}

				if (filePathCallbackMulti != null) {
					handleFileChooserResult(requestCode, resultCode, data);
					return;
				}

				if(null == filePathCallback) {
					return;
				}
				filePathCallback.onReceiveValue(result);
				break;
			case 2:
				if (filePathCallbackMulti != null) {
					handleFileChooserResult(requestCode, resultCode, data);
					return;
				}

				if (null == filePathCallback) {
					Log.debug("未获取到数据");
					return;
				}
				filePathCallback.onReceiveValue(cameraUri);
				break;
			default:
				return;
		}

		// Reached only after the single-file callback has been answered.
		filePathCallback = null;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loader = new ActivityHelper(getActivity());
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.h5_news, container, false);
		titleLayout = rootView.findViewById(R.id.title_ll_parent);
		statusBarView = rootView.findViewById(R.id.h5_news_status_bar);
		webView = rootView.findViewById(R.id.wv_h5_news);
		initWebView();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();

		if(null != webView) {
			webView.clearHistory();
			webView.clearCache(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		pub.devrel.easypermissions.EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		ServiceItemDispatcher dispatcher = new ServiceItemDispatcher(getActivity());
		dispatcher.recordTerminal(StatEvents.newsClickEventName, StatEvents.newsClickEventTitle);
		if(loader.isLoggedIn()) {
			loader.startTask(this, 1);
		} else {
			loadSsoUrl("");
		}
		
		if (!loader.isLoggedIn()) {
			startLoginActivity();
		}
	}
}
