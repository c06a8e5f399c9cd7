/*
 * WebView for music-service sign-in pages that enables JavaScript, DOM storage and script-opened
 * windows, turns off caching and installs its own client. The client rebrands some pages, either
 * by fetching the HTML and replacing strings before it is shown or by injecting JavaScript once a
 * page finishes, and recognises completion URLs, for which it shows a placeholder page and passes
 * the URL to the SelectionListener. Load errors on known callback URLs are reported the same way;
 * other errors record failingUrl and show a bundled error page. setListener and setDialog only
 * affect events after they are called.
 */
package com.torvenia.o2player.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torvenia.o2player.brand.BrandHolder;
import com.valdanor.common.file.WebViewUtil;

import java.util.HashMap;

public class HdWebView extends WebView{
  
  public HdWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Kept for WebViewUtil.fetchAndReplaceHtml, which receives it when the client rewrites a page.
    this.context = context;
    setupWebView();
  }

  public HdWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    setupWebView();
  }
  
  public HdWebView(Context context) {
    super(context);
    this.context = context;
    setupWebView();
  }
  
  private void setupWebView() {
    super.getSettings().setJavaScriptEnabled(true);
    super.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    super.getSettings().setDomStorageEnabled(true);
    // No cache, so each sign-in page is fetched fresh rather than replayed from an earlier
    // session.
    super.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    client = new HdWebViewClient();
    super.setWebViewClient(client);
  }
  
  public void setListener(SelectionListener listener){
    this.listener = listener;
  }
  
  public void loadHtml(String html){
    this.loadData(html, "text/html; charset=UTF-8", null); 
  }
  
  public class HdWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      return super.shouldOverrideUrlLoading(view, url);
    }
    /**
     * WebView calls this off the UI thread; a null from super lets the request load normally,
     * while a returned response replaces what the page receives.
     */
    public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, java.lang.String url) {
      
      WebResourceResponse resp;
      // Only this exact authorization-list URL gets its permission heading rebranded.
      if (url.contains("openmobile.qq.com/oauth2.0/m_authlist?appid=YOUR_QQ_APP_ID&pt_3rd_aid=YOUR_QQ_CLIENT_ID&style=35&s_url=http%3A%2F%2Fconnect.qq.com&refer_cgi=authorize&which=&response_type=code&client_id=YOUR_QQ_CLIENT_ID&scope=sonos&redirect_uri=auth-external.music.qq.com/qqauth-1.0/post-login")){
        HashMap<String,String> replaceMap = new HashMap<String,String>(); 
        replaceMap.put("sonos将获得以下权限:", "O2将获得以下权限:");
        resp = WebViewUtil.fetchAndReplaceHtml(url, context, replaceMap);
      } else if (url.startsWith("http://auth-external.music.qq.com/qqauth-1.0/oauth?code=")) {
          resp =  super.shouldInterceptRequest(view, url);
      } else if(url.startsWith("http://auth-external.music.qq.com//qqauth-1.0/post-login")){
        HashMap<String,String> replaceMap = new HashMap<String,String>(); 
        replaceMap.put("，返回 Sonos App", "");
        replaceMap.put("请返回 Sonos App 并", "请稍候");
        replaceMap.put("<div id=\"header\">", "<div id=\"header\" style=\"display:none;\">");
        replaceMap.put("<div id=\"footer\">", "<div id=\"footer\" style=\"display:none;\">");
        replaceMap.put("Sonos", "O2");
        resp = WebViewUtil.fetchAndReplaceHtml(url, context, replaceMap);
      } else {
        resp =  super.shouldInterceptRequest(view, url);        
      }
      return resp;
    }
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
      // Errors with code -999 on these callback prefixes are treated as sign-in completion: the
      // URL goes to the listener and no error page is shown.
      if (errorCode == -999 && (failingUrl.startsWith("http://auth-external.music.qq.com/qqauth-1.0/post-login?code=")
      || failingUrl.startsWith("http://sonos.app.xiami.com/device_callback.php?"))) {
        if (listener != null) {
          listener.onSelected(failingUrl);
        }
      } else if (failingUrl.startsWith("o2player://soundcloud/callback?code=")) {
          if (listener != null) {
              listener.onSelected(failingUrl);
          }
      } else {
          super.onReceivedError(view, errorCode, description, failingUrl);
          // Stored before the error page replaces the content, so outside code can read which URL
          // failed.
          HdWebView.this.failingUrl = failingUrl;
          view.loadUrl("file:///android_asset/error.html");
      }
    }
    
    public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
      super.onPageStarted(view,url,favicon);
    }

    public void onPageFinished(WebView view, String url) {
      // Dismissed on every finished page, including the error page and injected placeholders.
      if(loadingDialog != null && loadingDialog.isShowing()){
        loadingDialog.dismiss();
      }
      //TODO need refactor the code
      if(url.startsWith("http://auth-external.music.qq.com/qqauth-1.0/oauth?code=")){
        // The first call defines qqReplace and the second runs it, so the order matters. The
        // script uses $, so it relies on the page providing jQuery.
        view.loadUrl("javascript:function qqReplace(){if(document.getElementById('haveCodeInstructions')!=null) {\nvar s=document.getElementById('haveCodeInstructions').innerHTML;\n"
          + "s=s.replace(\"Sonos 系统\", \"O2 系统\");\n"
          + "document.getElementById('haveCodeInstructions').innerHTML=s;\n"
          + "$('#footer').hide();\n$('#header').hide();\n"
          + "}}");
        view.loadUrl("javascript:qqReplace()");
      } else if(url.startsWith("http://sonos.app.xiami.com/device_callback.php?linkcode=") && !url.endsWith("#")){
        String js = "javascript:(function(){if(document.getElementById('content')!=null){document.getElementById('content').innerHTML=\"" +
            "<hr size=1px/>\n" +
            "<h3>在O2中设置虾米音乐</h3>\n" +
            "<p style='color:#ccc; font-size:12px;'>\n" +
            "即将在O2 中设置虾米音乐,请点击'设置虾米音乐'来设置.<br/>\n" +
            "设置成功后: O2 将访问你在虾米中的数据\n"+
            "</p>\n<p><a href='#' class='btn'>设置虾米音乐</a></p>\";" +
            "$('#header').hide();" +//Hide the page header
            "}})();";
        view.loadUrl(js);
        // The injected button opens the authorization page in a new window, which the
        // script-opened-windows setting allows.
        String jsShowXiamiOauthPage = "javascript:(function(){var authUrl = 'http://api.xiami.com/api/oauth2/authorize?response_type=code&client_id=YOUR_XIAMI_CLIENT_ID&redirect_uri=http%3A%2F%2Fsonos.app.xiami.com%2Fdevice_callback.php';$(document).ready(function(){$('.btn').click(function(){dialog = window.open(authUrl,\"xiamiOauthLogin\",'width=780,height=500');});});})();";
        view.loadUrl(jsShowXiamiOauthPage);
      } else if(url.startsWith("http://api.xiami.com/api/oauth2/authorize")){
        view.loadUrl("javascript:(function(){if(document.getElementById('form1')!=null){var s=document.getElementById('form1').innerHTML;s=s.replace(/Sonos/g, 'O2 ');document.getElementById('form1').innerHTML=s;}})();");
        view.loadUrl("javascript:(function(){$(document).ready(function(){$('.btn').click(function(){$('#form1').submit();});});})();");
      } else if (url.startsWith("https://api.weibo.com/oauth2/authorize?client_id=")) {
        // Weibo sign-in is replaced by a static notice; the data page that follows matches none of
        // these prefixes, so this does not repeat.
        view.loadData(getDenyAddServiceByWeiBo(), "text/html; charset=UTF-8", null);
      }
      // Checked independently of the chain above; any of these prefixes marks a finished sign-in.
      if(url.startsWith("http://auth-external.music.qq.com/qqauth-1.0/post-login?code=") 
          || url.startsWith("http://sonos.app.xiami.com/device_callback.php?auth=ok")
          || url.startsWith("http://sonos.app.xiami.com/device_callback.php?state=&code=")
          || url.startsWith("https://spotify-v4.ws.sonos.com/deviceLink/token?code")
          || url.startsWith("https://soundcloud.ws.sonos.com/deviceLink/token")
          || url.startsWith("https://music.163.com/sonos/oauthcallback?code=")) {
        // Without a listener the placeholder is not shown, and the one-shot check below is skipped
        // too.
        if(listener == null){
          return;
        }
        // The placeholder covers the service's own page before the listener reacts to the URL.
        view.loadData(getFakeInfo(), "text/html; charset=UTF-8", null);
        listener.onSelected(url);
      }
      // One-shot: codeCallbackPending is cleared only when a listener actually receives the URL,
      // so a match without a listener leaves it armed.
      if (codeCallbackPending && url.startsWith("http://oauth-callback.example/callback?code=")) {
          if (listener != null) {
              codeCallbackPending = false;
              listener.onSelected(url);
          }
      }
    }
  }
  
  public void setDialog(WindowLayoutDialog dialog){
    this.loadingDialog = dialog;
  }
  
  /**
   * Placeholder shown while the app finishes sign-in; its heading is the brand's loading text
   * followed by an ellipsis.
   */
  public static String getFakeInfo(){
    return "<!DOCTYPE html>\n" + 
        "<html>\n" + 
        "\t<head>\n" + 
        "\t\t<meta charset=\"utf-8\">\n" + 
        "\t\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\">\n" + 
        "\t\t<meta name=\"viewport\" content=\"width=device-width\">\n" + 
        "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"/style/mobile/css/sonos.css\">\n" + 
        "\t\t<title>OAuth</title>\n" + 
        "\t</head>\n" + 
        "\t<body>\n" + 
        "\t\t<div id=\"content-box\" class=\"g-wrap\"><h3>" + BrandHolder.getBrand().loadingText + "...</h3></div>\n" + 
        "\t</body>\n" + 
        "</html>\n";
  }
  
  /**
   * Static page telling the user that Weibo login is not supported.
   */
  public static String getDenyAddServiceByWeiBo(){
    return "<!DOCTYPE html>\n" + 
        "<html>\n" + 
        "\t<head>\n" + 
        "\t\t<meta charset=\"utf-8\">\n" + 
        "\t\t<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge,chrome=1\">\n" + 
        "\t\t<meta name=\"viewport\" content=\"width=device-width\">\n" + 
        "\t\t<link rel=\"stylesheet\" type=\"text/css\" href=\"/style/mobile/css/sonos.css\">\n" + 
        "\t\t<title>OAuth</title>\n" + 
        "\t</head>\n" + 
        "\t<body>\n" + 
        "\t\t<div id=\"content-box\" class=\"g-wrap\"><h3>暂不支持微博登录，请返回使用其它方式登录！</h3></div>\n" + 
        "\t</body>\n" + 
        "</html>\n";
  }
  
  public static void clearCookies(Context context) {
      // createInstance must precede CookieSyncManager.getInstance; sync then flushes the removal
      // to storage.
      CookieSyncManager.createInstance(context);
      CookieManager cookieManager = CookieManager.getInstance();
      cookieManager.removeAllCookie();
      CookieSyncManager.getInstance().sync();
  }
    
  private SelectionListener listener;
  private WindowLayoutDialog loadingDialog;
  private Context context;
  private HdWebViewClient client;
  private boolean codeCallbackPending = true;
  /**
   * Last URL that failed outside the handled callbacks; it stays null until such a failure and is
   * never reset here.
   */
  public String failingUrl = null;
  
}
