/*
 * Shows a web page in a WebView and routes its link clicks. The start page is a link URL built
 * from a fixed demo device profile, unless the launching intent carries a URL extra. Clicked URLs
 * that the event router supports go to that router. URLs containing ".pdf" are downloaded on a
 * background thread to external storage and then opened in DemoEZCastActivity as a document; any
 * other URL loads in place. A progress dialog covers each page load, and a separate animated view
 * covers a PDF download. A main-looper handler carries download results back to the UI thread.
 */
package com.teltetix.iezvu.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.teltetix.ezcastpro.R;
import app.session.DemoHandler;
import com.teltetix.iezvu.demo.DemoDeviceInfo;
import com.teltetix.iezvu.demo.DemoEZCastActivity;
import com.teltetix.iezvu.demo.DemoInfo;
import app.common.EzCastUrls;
import app.service2.ServiceBitmask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ShoppingHelpActivity extends Activity{
	private WebView webView;
       private ProgressDialog progressDialog; 
       private ProgressBar progressBar; 		

	private DemoDeviceInfo deviceInfo;
    private DemoHandler infoHelper;

    private AnimationDrawable progressAnimation ;
    private View progressView;
    /**
     * Created in onCreate on the main looper; the download thread posts through it so that
     * listener calls and view changes run on the UI thread.
     */
    private Handler handler = null;
    /**
     * Called on the main thread once the PDF bytes have been written to the file.
     */
    private interface PdfDownloadListener {
        public void onDownloaded(File file);
    }

	@Override
       public void onCreate(Bundle instance) {
           super.onCreate(instance);
           setContentView(R.layout.demowebview);
           webView = (WebView) findViewById(R.id.webview);
           handler =  new Handler(this.getMainLooper());
           View progressImage = findViewById(R.id.progressImage);
           progressAnimation = (AnimationDrawable) progressImage.getBackground();
           progressView = findViewById(R.id.progress_view);
           
           WebSettings webSettings = webView.getSettings();
           webSettings.setJavaScriptEnabled(true);
           // A fixed mobile user agent with "/ezcast" appended, sent with every request from this
           // WebView.
           final String mobileUA = "Mozilla/5.0 (Linux; U; Android 4.2; " + "Ezcast Build/KOT49H" + ") AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Mobile Safari/537.36" + "/ezcast";
	    webSettings.setUserAgentString(mobileUA);
           webSettings.setDomStorageEnabled(true);          
           webView.setWebViewClient(new WebViewClient() {
               public boolean shouldOverrideUrlLoading(WebView view, String url){
                   // The router is checked first, so a supported URL that also contains ".pdf"
                   // goes to the router and is never downloaded.
                   if (com.teltetix.iezvu.url.event.EventRouter.isSupported(url)) {
                       com.teltetix.iezvu.url.event.EventRouter eventHandler = new com.teltetix.iezvu.url.event.EventRouter(url);
                       return eventHandler.handle(ShoppingHelpActivity.this);
                   } else if (url.contains(".pdf")) {
                       showLoading();
                       PdfDownloadListener pdfDownloadListener = new PdfDownloadListener() {

                           @Override
                           public void onDownloaded(File file) {
                               // The download can finish after the user has left, so nothing is
                               // started from an activity that is finishing.
                               if (!isFinishing()) {
                                   hideLoading();
                                   dismissProgressDialog();
                                   Intent startIntent = new Intent(ShoppingHelpActivity.this, DemoEZCastActivity.class);
                                   startIntent.putExtra("com.teltetix.iezvu.service_extra_key", ServiceBitmask.ServiceType.SERVICE_DOCUMENT.getBitmask());
                                   startIntent.putExtra("com.teltetix.demo_mode_bundle_key", true);
                                   startIntent.putExtra("com.teltetix.iezvu.demoactivity.wants_demo_info", false);
                                   // The downloaded file is passed as a file URI together with the
                                   // demo device profile built in initDemoInfo.
                                   startIntent.putExtra("content_uri", Uri.fromFile(file));
                                   startIntent.putExtra("com.teltetix.DocViewerFragment.open_file_add_to_backstack", false);
                                   startIntent.putExtra("com.teltetix.BaseEZCastActivity.device_info", deviceInfo);
		                         startActivityForResult(startIntent, 0);		  
                               }
                           }

                       };
                       downloadPdf(url, pdfDownloadListener);
                       return true;
                   }
                   return super.shouldOverrideUrlLoading(view, url);
               }

               @Override
               public void onPageStarted(WebView view, String url, Bitmap favicon) {
                   super.onPageStarted(view, url, favicon);
                   // Shows the dialog at every page start, including pages the WebView follows
                   // without a click.
                   showProgressDialog();
               }

               public void onPageFinished(WebView view, String url) {
                   super.onPageFinished(view, url);
                   dismissProgressDialog();
               }
           });
           ActionBar actionBar = getActionBar(); 
           actionBar.setStackedBackgroundDrawable(getResources().getDrawable(R.color.action_bar_black_overlay));
           actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_black_overlay));
           actionBar.setSplitBackgroundDrawable(getResources().getDrawable(R.color.action_bar_black_overlay));
           actionBar.setDisplayShowTitleEnabled(false);
           actionBar.setDisplayHomeAsUpEnabled(true);

           // Must run before the start URL is built below, because that step reads deviceInfo and
           // infoHelper.
           initDemoInfo();

           // The dialog is only created here, so the null checks in showProgressDialog and
           // dismissProgressDialog cover any earlier call.
           progressDialog = new ProgressDialog(this);
	    progressBar = new ProgressBar(this);
	    
	    String url = EzCastUrls.getLinkUrl(this, deviceInfo, infoHelper.getUrlParameter(deviceInfo));

           Intent intent = getIntent();
           if (intent != null){
               // When this extra is present it replaces the computed link URL; when it is absent
               // the computed URL is loaded.
               String uriString = intent.getStringExtra("actions.ezcast.notification.intent,data");
               if (uriString != null){
                   url = uriString;
               }
           }
           webView.loadUrl(url);
        }

	private void showProgressDialog() {
		if(progressDialog != null) {
			// The dialog's usual layout is replaced by the bare spinner held in progressBar.
			progressDialog.show();
			//change it to progress bar
			progressDialog.setContentView(progressBar);
		} 	
	}
	    
	private void dismissProgressDialog() {
		if (progressDialog != null)
			progressDialog.dismiss(); 
	}

    private void initDemoInfo(){
        DemoInfo demoInfo = new DemoInfo();
        demoInfo.setAddress(null);
        demoInfo.setName("EZCastDemo");
        demoInfo.setVendor("Demo");
        deviceInfo = new DemoDeviceInfo(demoInfo);
        infoHelper = new DemoHandler(this); 
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's page history and leaves the screen only when there is
        // none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
        	
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The up arrow closes the screen at once, without walking the page history.
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    private void downloadPdf(final String url, final PdfDownloadListener listener) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Date utilDate = new Date();
                    // The pattern gives weekday, month, day and a quoted two-digit year. Each PDF
                    // downloaded on the same day therefore gets the same name, and a later
                    // download overwrites an earlier one.
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d, ''yy");
                    String path = Environment.getExternalStorageDirectory() + "/EZCast/" + sdf.format(utilDate) + "DownloadedFile.pdf";
                    final File file = new File(path);
                    // Creates the EZCast folder and an empty file. writeFile later truncates it
                    // and fills it.
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    }
                    URL u = new URL(url);
                    // The whole response is read into memory before anything is written to disk.
                    InputStream is = u.openStream();
                    byte[] bytes;
                    try {
                        bytes = readStream(is);
                    } finally {
                        is.close();
                    }
                    writeFile(bytes, path);
                    // Hands the file to the listener on the main thread, which may start a new
                    // activity.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                listener.onDownloaded(file);
                            }
                        });
                    }
                } catch (Exception e) {
                    // On any failure the listener is never called; only the loading animation is
                    // hidden. The progress dialog shown by the page load is not dismissed here.
                    e.printStackTrace();
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                hideLoading();
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Reads in 1024-byte chunks until read returns -1 and returns every byte read. An empty stream
     * gives an empty array.
     */
    private byte[] readStream(InputStream is) throws IOException, Exception {
        ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        while(true) {
            int len = is.read(buffer);
            if (len == -1) {
                break;
            }
            bytestream.write(buffer, 0, len);
        }
        return bytestream.toByteArray();
    }
    
    private void writeFile(byte[] bytes, String pdfPath) throws IOException {
        // Opening the stream truncates the file created in downloadPdf before the bytes are
        // written.
        FileOutputStream fos = new FileOutputStream(pdfPath);
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
    }    
        
	/**
	 * Shows the animated overlay while a PDF downloads. It touches views, so it must run on the
	 * main thread.
	 */
	public void showLoading() {
		progressView.setVisibility(View.VISIBLE);
		progressAnimation.start();
	}
	
	/**
	 * Hides the overlay and stops its animation. It is reached on success through the listener and
	 * on failure through the handler post.
	 */
	public void hideLoading() {
		progressView.setVisibility(View.INVISIBLE);
		progressAnimation.stop();
	}
}
