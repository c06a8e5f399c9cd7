/*
 * Shows the page named by the "url" intent extra in an in-app WebView with JavaScript enabled, and
 * loads every followed link in that same view. A loading dialog is shown until the first page
 * finishes; onPageFinished then dismisses it and sets it to null, which onResume and onPause test.
 * Back steps through the WebView's history before falling back to default handling.
 */
package com.torvenia.o2player.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvenia.o2player.R;
import com.torvenia.o2player.base.DeviceAwareActivity;
import com.torvenia.o2player.widget.WindowLayoutDialog;

public class WebViewActivity extends DeviceAwareActivity{

	private WebView webView;
	private WindowLayoutDialog loadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		loadingDialog = new WindowLayoutDialog(this, true);
		webView = (WebView) findViewById(R.id.web);
		webView.getSettings().setJavaScriptEnabled(true);
		String url = getIntent().getStringExtra("url");
		webView.loadUrl(url);
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
				webView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url){
				//WebView加载页面结束
				super.onPageFinished(view, url);

				if (loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				// Because the dialog is null afterwards, later page finishes, such as after
				// following a link, neither show nor dismiss any dialog.
				loadingDialog = null;
			}
			
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (loadingDialog !=null){
			// The dialog is shown again on resume only while the first page has not finished
			// loading.
			loadingDialog.show();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Hides the dialog but keeps the reference, so onResume can show it again.
		if (loadingDialog !=null && loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			//判断WebView是否能够返回
			webView.goBack();
			handled = true;
		}else{
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
