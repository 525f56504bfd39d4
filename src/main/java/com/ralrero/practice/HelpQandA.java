/*
 * Shows the help page by fetching it into a WebView that is never added to the layout, then
 * copying the inner HTML of its element with id "myform" into the visible WebView. A JavaScript
 * bridge named "handler" carries that HTML from the page back into Java. A progress dialog covers
 * the load and is closed when the page finishes. A one-shot timer checks progress after twenty
 * seconds and posts a message to a main-thread Handler, which shows a timeout toast.
 */
package com.ralrero.practice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrero.practice.db.WebServiceDB;

import java.util.Timer;
import java.util.TimerTask;

public class HelpQandA extends Activity {
	private TextView tv_help;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy_and_help);
		
		String url = WebServiceDB.HelpUrl; 
		wv_setting_about=  (WebView) findViewById(R.id.wv_setting_about);
		
		tv_help = (TextView) findViewById(R.id.privatepolicy_title);
		tv_help.setText(getResources().getString(R.string.txt_help));
		
		// Only fetches the page; the user sees its extracted content in wv_setting_about, never
		// this view itself.
		tempView = new WebView(this);
		//加载网页  
        tempView.loadUrl(url);  
        //使能JavaScript  
        tempView.getSettings().setJavaScriptEnabled(true);  
        //设置页面来源到JAVA对象  
        tempView.addJavascriptInterface(new Show(), "handler");  
        //显示进度条 
        proDlg = ProgressDialog.show(this, "", "读取中，请稍候...", true);  
        // Every page start sets up a timeout check, and every page finish pushes the form HTML out
        // through the bridge.
        tempView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
				//设置页面打开超时
		        timer = new java.util.Timer();  
		        TimerTask tt = new TimerTask() {  
		            
		            @Override  
		            public void run() {  
		                // A progress below 100 after the delay counts as a timeout; at exactly 100
		                // nothing is reported.
		                if (tempView.getProgress() < 100) {  
		                    Log.d("WebView timeout", "连接超时");  
		                    handler.sendEmptyMessage(0);  
		                } 
		                //超时只检查一次
		                timer.cancel();  
		                timer.purge();  
		            }  
		        };  
		        timer.schedule(tt, timeout, 1);  

			}

			//加载完毕后才能向其它控件传递JAVA字符串
	        public void onPageFinished(WebView view, String url) {  
	                
	            // Runs only after the page has finished, because the element must exist before
	            // innerHTML can be read; the result reaches Show.show through the name "handler".
	            view.loadUrl("javascript:window.handler.show(" + 
	                    "document.getElementById(\"myform\").innerHTML)");
	                super.onPageFinished(view, url); 
	                proDlg.dismiss(); //关闭进度对话框 
	            }  
	        });

        }

	//监听“返回键”
	public void back(View v){
		this.finish();
	}

    class Show {
    	 //这个show函数可以起到传递字符串
        @JavascriptInterface
        public void show(final String data) {  
        	
        	/**上面用show方法将JS中的HTML源码传递过来 ，再为WebView重新加载 **/ 
        	//JS桥在后台线程调用，WebView只能在主线程加载
        	runOnUiThread(new Runnable() {
        		public void run() {
        			// Passing the help URL as base URL lets relative links and resources in the
        			// copied HTML resolve against the original page.
        			wv_setting_about.loadDataWithBaseURL(WebServiceDB.HelpUrl, data, 
        					"text/html","utf-8",null);  
        		}
        	});
        
         }  
    }
    
   
    /**
     * Delay in milliseconds before the one-shot progress check: 20000 ms is 20 seconds.
     */
    private long timeout = 20000; 
    private ProgressDialog proDlg; 
    private WebView tempView ; 	
    private Timer timer;
    private WebView wv_setting_about;
    
    /**
     * Created on the main thread, so the toast runs on the UI thread even though the timer thread
     * sends the message; any message triggers the toast.
     */
    private Handler handler = new Handler(){ 
	    public void handleMessage(android.os.Message msg) {
	        super.handleMessage(msg);
		        Toast.makeText(HelpQandA.this, "连接超时，请重试", Toast.LENGTH_SHORT).show();
	    	} 
		}; 

}
