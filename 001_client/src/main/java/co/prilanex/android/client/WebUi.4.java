package co.prilanex.android.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import org.apache.http.entity.ByteArrayEntity;

public class WebUi extends Activity {
        private Context _context;

        private String _transitionScreenMessage   = "LOADING PRILANEX";

        private ImageView _background;

        private WebView _webView;

        // Document image
        private Uri _documentImageUri;
        private String _documentType;
        private int _server;

        // Alert shown when no camera is available for the document photo.
        private AlertDialog _noCameraForKyc;

        // HTTP headers to send with web requests
        private Map<String, String> _headers = new HashMap<String, String>();

        private Skin _skin;

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
          LogD("PrilaNexWebUi", "onActivityResult "+requestCode+" -> "+resultCode);
          if (requestCode == 8228) {
            if (Ui.isCashIntentAvailable(_context)) {
              if (reportResult())
                finish(makeResult(7));
            }
          } else if (requestCode == 8227) {
            LogD("PrilaNexWebUi", "Image selected, data: "+data);

            // Prefer returned data over set camera image uri.
            final byte[] imageData;
            Uri imageUri = _documentImageUri;
            if (data != null && data.getData() != null) {
              LogD("PrilaNexWebUi", "Using image returned by intent: "+imageUri);
              imageUri = data.getData();
            } else {
              LogD("PrilaNexWebUi", "Falling back to image: "+_documentImageUri);
            }

            if (imageUri != null) {
              try {
                // -8227 is reported when no camera was available.
                if (resultCode == -8227) {
                  LogD("PrilaNexWebUi", "Camera was not available");
                  imageData = new byte[0];
                } else {
                  Bitmap bm = MediaStore.Images.Media.getBitmap(_context.getContentResolver(), imageUri);
                  if (bm != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bm.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    bm.recycle();
                    imageData = stream.toByteArray();
                    LogD("PrilaNexWebUi", "JPG image size: "+imageData.length);
                  } else
                    imageData = new byte[0];
                }

                // Upload document image
                String boundary = makeBoundary();
                String url = makeUrl("upload_document");
                byte[] postData = makeMultipartFormPostData(
                    boundary, "type","", "", _documentType,
                    "document", "image/jpeg", _documentType+".jpeg", imageData);
                String contentType = "multipart/form-data; boundary="+boundary;
                new HttpRequestTask() {
            @Override
            public void onPostExecute(HttpRequestTask.Result result) {
                if (result == null) {
                  LogD("PrilaNexWebUi", "Failed to upload image");
                  _webView.reload();
                } else {
                  if (result.redirect != null && result.redirect.length() > 0) {
                    if (!checkExitMarkers(result.redirect))
                      _webView.loadUrl(result.redirect, _headers);
                  } else
                    _webView.loadData(result.loadedPage, "text/html", "UTF-8");
                }
            }

        }.execute("POST", url, new ByteArrayEntity(postData), contentType);
              } catch (IOException ex) {
                LogD("PrilaNexWebUi", "Failed to read image data:\n"+ex);
              }
            }
            _documentImageUri = null;
            _documentType = null;
          } else
            super.onActivityResult(requestCode, resultCode, data);
        }

        private long _downloadId;
        private ProgressDialog _downloadProgress = null;
        private BroadcastReceiver _downloadReceiver; 

        @Override
        public void onDestroy() {
          super.onDestroy();
          unregisterReceiver(_downloadReceiver);

          if (reportResult())
            finish(makeResult(0));
        }

        // Screen orientation control.
        public static void lockScreenOrientation(Activity activity) {
            WindowManager windowManager =
                (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Configuration configuration = activity.getResources().getConfiguration();
            int rotation = windowManager.getDefaultDisplay().getRotation();

            // Search for the natural position of the device
            if ((configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
                 (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) ||
                (configuration.orientation == Configuration.ORIENTATION_PORTRAIT &&
                 (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))) {

                // Natural position is Landscape
                switch (rotation) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(
                          ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
            } else {
                // Natural position is Portrait
                switch (rotation) {
                    case Surface.ROTATION_0:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case Surface.ROTATION_90:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                    case Surface.ROTATION_180:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case Surface.ROTATION_270:
                        activity.setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                }
            }
        }

        public static void unlockScreenOrientation(Activity activity) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        public static String getUrlScheme(String url) {
          if (url == null)
            return "";

          String[] bits = url.split("\\?");
          if (bits.length == 0)
            return "";
          return bits[0];
        }

        // Keys containing "[]" are array items; they are numbered as [0], [1] and so forth.
        public static Map<String, String> getUrlArgs(String url) {
          Map<String, String> args = new HashMap<String, String>();
          if (url == null)
            return args;
          int q = url.indexOf("?");
          if (q < 0)
            return args;
          String[] bits = url.substring(q+1).split("&");

          // The first array key found, cached to compare against.
          String arrayKey = null;
          // Sequence number of the array item.
          int i = -1; 

          for (String arg: bits) {
            String[] kv = arg.split("=");
            if (kv.length >= 2) {
              String key;
              // Skip keys that fail to decode.
              try {
                key = URLDecoder.decode(kv[0], "UTF-8");
              } catch (UnsupportedEncodingException e) {
                continue;
              }

              // Try to find a key array sign.
              int arrayArgPos = key.indexOf("[]");
              if (arrayArgPos >= 0) {
                // If it is the first candidate to the key array.
                if (arrayKey == null || key.equals(arrayKey)) {
                  // Caching it.
                  arrayKey = key;
                  i++;
                }

                // Add to the key array number.
                key = key.substring(0, arrayArgPos+1) + 
                    (i) + key.substring(arrayArgPos+1);
              }

              args.put(key, kv[1]);
            }
          }
          return args;
        }

        private boolean checkExitMarkers(String url) {
          LogD("PrilaNexWebUi", "Checking: "+url);
          
          // Download apk
          if(url.toLowerCase().endsWith(".apk")){            
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
          
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            
            /* CLEAN UP PREVIOUS DOWNLOADS */
            File existing_apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath(), "CashExtension.apk");
            LogD("PrilaNexWebUi", "Cleaning up existing download: "+existing_apk.getAbsolutePath());
            if (existing_apk.exists())
              if (!existing_apk.delete())
                LogD("PrilaNexWebUi", "Failed to delete "+ existing_apk);

            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "CashExtension.apk");
            _downloadId = dm.enqueue(request);
            LogD("PrilaNexWebUi", "Started download from: "+url);

                _downloadProgress = ProgressDialog.show(_context, "", "Downloading PrilaNex extension...", true, true, new DialogInterface.OnCancelListener() {
                      @Override
                      public void onCancel(DialogInterface dialog) {
                      dm.remove(_downloadId);
                      _downloadProgress = null;
                      }
                });


            return true;
          }
          
          String scheme = getUrlScheme(url);
          scheme = scheme.replace('_', '-');

          Map<String, String> args = getUrlArgs(url);
          String message = null;
          if (args.containsKey("message")) {
              try {
                  message = URLDecoder.decode(args.get("message"), "UTF-8");
              } catch (UnsupportedEncodingException e) {
              }
          }
          String message_title = "Prilanex";
          if (args.containsKey("title")) {
              try {
                  message_title = URLDecoder.decode(args.get("title"), "UTF-8");
              } catch (UnsupportedEncodingException e) {
              }
          }
          String link = null;
          if (args.containsKey("link")){
              link = args.get("link");
              if (Patterns.WEB_URL.matcher(link).matches())
                link = null;
          }

          updateSessionId();

          // Called when the player presses on the camera icon.
          if (scheme.equals("prilanex://open-camera") && args.containsKey("type")) {
            _documentType = args.get("type");
            // Ask for image photo or from file.
          Intent pickIntent = new Intent();
          pickIntent.setType("image/*");
          pickIntent.setAction(Intent.ACTION_GET_CONTENT);

          File cacheDir = _context.getExternalCacheDir();
          File filename = new File(cacheDir, "prilanex_kyc_"+_documentType);

          // Create an empty placeholder file to serve as the camera output target.
          try {
            FileOutputStream out = new FileOutputStream(filename);
            out.flush();
            out.close();
            MediaStore.Images.Media.insertImage(_context.getContentResolver(), filename.getAbsolutePath(), filename.getName(), filename.getName());
          } catch (Exception e) {
            e.printStackTrace();
          }

          _documentImageUri = Uri.fromFile(filename);

          // Select preferred camera; a "photo" is taken with the front facing camera.
          boolean isRealCamera = _documentType.equals("photo");
          LogD("PrilaNexWebUi", isRealCamera ? "Using front facing camera" : "Using back facing camera");
          boolean hasCamera = true;
          String cameraFeature = isRealCamera ? PackageManager.FEATURE_CAMERA_FRONT : PackageManager.FEATURE_CAMERA;
          PackageManager pm = _context.getPackageManager();
          int hasCamPerm = pm.checkPermission( android.Manifest.permission.CAMERA, _context.getPackageName());      
          if (hasCamPerm != PackageManager.PERMISSION_GRANTED
              || !(pm.hasSystemFeature(cameraFeature)) ) {
            hasCamera = false;
          }

          // Request an image for a photo. 
          Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, _documentImageUri);
          takePhotoIntent.putExtra("android.intent.extras.CAMERA_FACING", isRealCamera ? 1 : 0);

          String chooserTitle = hasCamera ? "Select or take a new picture" : "Select a picture";
          Intent chooserIntent = Intent.createChooser(pickIntent, chooserTitle);

          // Offer the camera as an extra choice when it is available.
          if (hasCamera) {
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS, new Intent[] { takePhotoIntent });
          }

          // If there is no camera, you should show a popup warning.
          if (!hasCamera) {
            AlertDialog.Builder alert = new AlertDialog.Builder(_context);
            alert.setMessage("You need camera for this action");
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                onActivityResult(8227, -8227, null);
                _noCameraForKyc.dismiss();
              }
            });
            alert.setCancelable(true);
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                onActivityResult(8227, -8227, null);
                _noCameraForKyc.dismiss();
              }
            });

            _noCameraForKyc = alert.create();
            _noCameraForKyc.show();          
          } else {
            // Take the picture with the camera.
            startActivityForResult(takePhotoIntent, 8227);
          }

            return true;
          }


          // Launch a cash game.
          if (scheme.equals("prilanex://open-cash-game")) {
            if (reportResult()) {
              _transitionScreenMessage = "LAUNCHING GAME";
              transitionScreen();
              finish(makeResult(7));
              return true;
            }
          }
          // Open the system settings.
          if (scheme.equals("prilanex://open-settings")) {
                    Intent intentSettings = new Intent();
                    if(Build.VERSION.SDK_INT > 11)
                        intentSettings.setAction(Settings.ACTION_SECURITY_SETTINGS);
                    else
                        intentSettings.setAction(Settings.ACTION_APPLICATION_SETTINGS);
                    startActivity(intentSettings);
                    return true;
          }


          // The player denied location services.
          if (scheme.equals("prilanex://location-denied")) {
            if (reportResult()) {
              finish(makeResult(3));
              return true;
            }
          }

          // The match cannot be prolonged.
          if (scheme.equals("prilanex://cannot-prolong-match")) {
            if (reportResult()) {
              finish(makeResult(4));
              return true;
            }
          }

          // Close the web UI.
          if (scheme.equals("prilanex://close")) {
            if (reportResult()) {
              finish(makeResult(0));
              return true;
            }
          }

          // Play again.
          if (scheme.equals("prilanex://play-again")) {
            if (reportResult()) {
              _transitionScreenMessage = "LOADING TOURNAMENTS";
              transitionScreen();
              finish(makeResult(5));
              return true;
            }
          }
          // Play for fun.
          if (scheme.equals("prilanex://play-for-fun")) {
            if (reportResult()) {
              _transitionScreenMessage = "LAUNCHING GAME";
              transitionScreen();
              finish(makeResult(6));
              return true;
            }
          }
          // Open room for the match, in the Synchronous mode game.
          if (scheme.equals("prilanex://waiting-room")) {
            // If the parameters exist, 
            if (args.containsKey("match_id") &&
                args.containsKey("secret") &&
                args.containsKey("player_name") &&
                args.containsKey("player_index") &&
                args.containsKey("max_players")) {
              String matchId = args.get("match_id");
              String secret = args.get("secret");
              String playerName = args.get("player_name");
              int playerIndex = Integer.parseInt(args.get("player_index"));
              int maxPlayers = Integer.parseInt(args.get("max_players"));

              if (reportResult()) {
                finish(makeSyncGameFoundResult(matchId, secret, playerName, playerIndex, maxPlayers));
                return true;
              }
            } else {
              // Missing parameters: abort and return.
              if (reportResult()) {
                finish(makeResult(2));
                return true;
              }
            }
          }
          // Launch an asynchronous match.
          if (scheme.equals("prilanex://play")) {
            if (args.containsKey("match_id") &&
                args.containsKey("secret")) {
              String matchId = args.get("match_id");
              String secret = args.get("secret");
              if (reportResult()) {
                _transitionScreenMessage = "LAUNCHING GAME";
                transitionScreen();
                finish(makeAsyncGameReadyResult(matchId, secret));
                return true;
              }
            } else {
              if (reportResult()) {
                finish(makeResult(2));
                return true;
              }
            }
          }
          // XMPP credentials from the page; currently not used.
          if (scheme.equals("prilanex://xmpp-online")) {
            if (args.containsKey("username") &&
                args.containsKey("password")) {
              String xmppUsername = args.get("username");
              String xmppPassword = args.get("password");
            }
            return true;
          }
          // XMPP went offline; nothing to do.
          if (scheme.equals("prilanex://xmpp-offline")) {
            return true;
          }

          // Options for sharing messages on the invite page, or else.
          if (scheme.equals("prilanex://share-to-sms") && message != null){
              SendToSMS(message);
          }

          if (scheme.equals("prilanex://share-to-email") && message != null){
              SendToEmail(message, message_title);
          }

          if (scheme.equals("prilanex://share-to-whatsapp") && message != null){

              SendToApplication(message, "com.whatsapp");            
          }
          if (scheme.equals("prilanex://share-to-twitter") && message != null){

              SendToApplication(message, "com.twitter.android");            
          }

           if (scheme.equals("prilanex://invite-with-sms") && message != null){
              SendToSMS(message);
          }

          if (scheme.equals("prilanex://invite-with-email") && message != null){
              SendToEmail(message, message_title);
          }

          if (scheme.equals("prilanex://invite-with-whatsapp") && message != null){

              SendToApplication(message, "com.whatsapp");            
          }
          if (scheme.equals("prilanex://invite-with-twitter") && message != null){

              SendToApplication(message, "com.twitter.android");            
          }

          if (scheme.equals("prilanex://invite-with-link") && message != null){

              CopyToClipboard(link);            
          }


          // All prilanex:// links are handled here.
          if (scheme.startsWith("prilanex://"))
            return true;

          // This is a network link, let the webview go there.
          return false;
        }

        private void CopyToClipboard(String text) {
            if(text == null)
                return;

            _webView.reload();
        }

        private void SendToSMS(String message){            
            if(message == null)
                return;

            Intent sharingIntent = new Intent(Intent.ACTION_VIEW);
            sharingIntent.setData(Uri.parse("sms:"));

            // Set the message as the SMS body.
            sharingIntent.putExtra("sms_body", message); 
            startActivity(sharingIntent);

            _webView.reload();

        }

        private void SendToEmail(String message, String title){
            Intent mailIntent = new Intent(Intent.ACTION_SEND);

            mailIntent.setData(Uri.parse("mailto:"));

            // Gives the Mail a mime type.
            mailIntent.setType("plain/text");

            // Puts the title in the subject of the mail.
            mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);

            // Puts the message in the body of the mail.
            mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

            startActivity(Intent.createChooser(mailIntent, "Send to email..."));

            _webView.reload();

        }

        private void SendToApplication(String message, String packageName){


            if(applicationInstalled(packageName)) {

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                shareIntent.setType("text/plain");
                shareIntent.setPackage(packageName);
                startActivity(shareIntent);
            }
            else{
                Toast toast= Toast.makeText(getApplicationContext(),
                        "Application is not installed", Toast.LENGTH_SHORT);
                toast.show();
            }

            _webView.reload();
        }

        private boolean applicationInstalled(String packageName) {
            PackageManager pm = getPackageManager();
            boolean app_installed = false;
            Log.d("PRILANEX INVITE", packageName);
            try {
                pm.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES);
                app_installed = true;
            }
            catch (PackageManager.NameNotFoundException e) {
                app_installed = false;
            }
            return app_installed ;
        }

        // Provide an interface to a page to find out when it is fully loaded.
        final class ObjectExtension {
            @JavascriptInterface
            public void onLoad() {
              onLoadCompleted();
            }
        }

        public void onLoadCompleted() {
          runOnUiThread(new Runnable() {
            public void run() {
              new CountDownTimer(500, 1000) {
                @Override
                public void onTick(long l) {
                }

                @Override
                public void onFinish() {
                  hideTransitionScreen();
                  _background.setVisibility(View.INVISIBLE);
                }
              }.start();
            }
          });
        }

        private void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          LogD("PrilaNexWebUi", "Web View ("+view.toString()+") error: "+errorCode+" / "+description+" / "+failingUrl);

          _webView.loadUrl("about:blank");
          if (reportResult())
            finish(makeResult(2));
        }

        private class CustomWebViewClient extends WebViewClient {
          static final String TAG = "PrilaNexWebUi";
          private WebUi _context;

            public CustomWebViewClient(WebUi context) {
              _context = context;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              LogD(TAG, "### shouldOverrideUrlLoading: "+url);

              LogD(TAG, "Url: "+url);
              LogD(TAG, "Headers: ");

              // Handle prilanex:// links and downloads first.
              boolean exit = _context.checkExitMarkers(url);
              if (!exit) {
                for (Map.Entry<String, String> entry: _headers.entrySet()) {
                  LogD(TAG, "  "+entry.getKey() + " = " + entry.getValue());
                }

                // Load the page ourselves so that the headers are sent.
                javascriptLoadingInterface(view);
                view.loadUrl(url, _headers);

                return true;
              } else {
                return true;
              }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
              CookieSyncManager.getInstance().sync();
              updateSessionId();

                _webView.addJavascriptInterface(_skin, "HTMLOUT");
                _webView.loadUrl("javascript:window.HTMLOUT.parseHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
              _context.onReceivedError(view, errorCode, description, failingUrl);
            } 

            @Override
            public void onReceivedSslError(
                WebView view, SslErrorHandler handler, SslError error) {
              LogD(TAG, "Ssl error: "+error);
              handler.cancel();
            }
        }


        private void javascriptLoadingInterface(WebView view) {
          view.addJavascriptInterface(new ObjectExtension(), "webviewScriptAPI");

          String fulljs = "javascript:(\n" + 
            "    function() { \n";
          fulljs += 
            "        window.onload = function() {\n";
          fulljs += 
            "            webviewScriptAPI.onLoad();\n";
          fulljs += 
            "        };\n";
          fulljs +=
            "    })()\n";

          view.loadUrl(fulljs);
        }

        private class CustomWebChromeClient extends WebChromeClient {
          @Override
          public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogD("PrilaNexWebUi", consoleMessage.message() + " -- From line " +
                consoleMessage.lineNumber() + " of " +
                consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
          }
        }

}
