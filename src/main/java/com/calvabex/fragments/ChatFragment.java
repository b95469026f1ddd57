/*
 * Hosts a web-based chat for the current section: a WebView shows the message page and an input
 * field posts new messages as JSON over OkHttp. Both URLs are built from the section's video-chat
 * JSON plus the Firebase installation id, so the page is set up only once the id and the view both
 * exist. A connectivity callback, registered on each resume and removed on pause, keeps
 * isConnected current and reloads the page when a network appears or its link properties change.
 * Tapping the field with no stored username opens CreateChatUserBottomSheetDialogFragment, whose
 * result updates chatUserName.
 */
package com.calvabex.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.installations.FirebaseInstallations;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ChatFragment extends Fragment implements CreateChatUserBottomSheetDialogFragment.OnCreateChatUserDialogListener {

    /**
     * Content type of the message POST body.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json");
    private WebView chatPage;
    /**
     * Page URL carrying the id, pubId and categoryId query parameters, set by initChatPage.
     */
    private String chatPageDisplayUrl;
    /**
     * Message endpoint with pubId, section id and installation id as path segments. It stays null
     * if initChatPage fails, and sendChatMessage then cannot build its request.
     */
    private String chatMsgSendUrl;
    /**
     * Null until the installation-id task succeeds, and initChatPage is not run while it is null.
     */
    private String firebaseInstanceId = null;
    /**
     * Replaced in onActivityCreated by the stored name, which decides whether a tap on the field
     * opens the username dialog.
     */
    private String chatUserName = "DemoTestUser";
    private View rootView;
    private EditText etMessage;
    /**
     * Starts true so sending works before any network callback arrives, and the callback changes
     * it afterwards.
     */
    private boolean isConnected = true;
    /**
     * Replaced on every onResume, and onPause unregisters only the latest one.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The installation id arrives asynchronously. The chat URLs carry it, so they are built
        // once it is known: here, or in onActivityCreated if it came first.
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(instanceId -> {
            Log.d("MF", "FirebaseInstallations.getInstance().getId() - " + instanceId);
            firebaseInstanceId = instanceId;
            if (etMessage != null) {
                initChatPage();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chat_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        etMessage = rootView.findViewById(R.id.etMessage);
        // On finger-up with no username, the dialog is shown and the touch is consumed, so the
        // field does not take focus from that tap.
        etMessage.setOnTouchListener((view, motionEvent) -> {
            if (view.getId() == R.id.etMessage && MotionEvent.ACTION_UP == motionEvent.getAction()
                    && TextUtils.isEmpty(chatUserName)) {
                CreateChatUserBottomSheetDialogFragment dialog = new CreateChatUserBottomSheetDialogFragment();
                dialog.setOnCreateChatUserDialogListener(this);
                dialog.show(getActivity().getSupportFragmentManager(), CreateChatUserBottomSheetDialogFragment.class.getSimpleName());
                return true;
            }
            return false;
        });
        etMessage.setOnKeyListener((view, keyCode, event) -> {
            // Only key-down is handled, so one Enter press sends once rather than on both down and
            // up.
            if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
                sendChatMessage();
                return true;
            }
            return false;
        });
        chatUserName = new UserPrefs(getActivity()).getChatUserName();
        ImageButton btnSend = rootView.findViewById(R.id.btnSend);
        UIUtils.setAppColor(btnSend);
        btnSend.setOnClickListener(view -> {
            sendChatMessage();
        });
        if (firebaseInstanceId != null) {
            initChatPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != etMessage) {
            etMessage.postDelayed(() -> {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
            }, 200);
        }
        startNetworkStatusMonitoring();
        // Reloads on every resume. chatPage stays null until showChatPage has run, so a resume
        // before setup skips this.
        if (chatPage != null) {
            chatPage.reload();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Wrapped in try because unregistering a callback that ConnectivityManager no longer holds
        // throws IllegalArgumentException.
        if (networkCallback != null) {
            try {
                ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                connMgr.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Network callbacks arrive on a ConnectivityManager thread, so the reload is posted to the
     * WebView's UI thread.
     */
    private void reloadChatPage() {
        if (chatPage != null) {
            chatPage.post(() -> {
                Log.d("ChatFragment", "reloadChatPage()");
                chatPage.reload();
            });
        }
    }

    private void startNetworkStatusMonitoring() {
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    isConnected = true;
                    Log.d("ChatFragment", "NetworkCallback.onAvailable()");
                    // Coming back online reloads the page and removes the no-internet error that
                    // sendChatMessage may have set on the field.
                    reloadChatPage();
                    clearInputFieldError();
                }

                @Override
                public void onLost(@NonNull Network network) {
                    // On loss only the flag changes, and the page keeps whatever it last showed.
                    isConnected = false;
                    Log.d("ChatFragment", "NetworkCallback.onAvailable()");
                }

                @Override
                public void onLosing(@NonNull Network network, int maxMsToLive) {
                    super.onLosing(network, maxMsToLive);
                    Log.d("ChatFragment", "NetworkCallback.onAvailable()");
                }

                @Override
                public void onUnavailable() {
                    super.onUnavailable();
                    isConnected = false;
                    Log.d("ChatFragment", "NetworkCallback.onAvailable()");
                }

                @Override
                public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                    // A change of addresses or routes on the network also reloads the page.
                    super.onLinkPropertiesChanged(network, linkProperties);
                    Log.d("ChatFragment", "NetworkCallback.onLinkPropertiesChanged()");
                    reloadChatPage();
                }
            };
            connMgr.registerNetworkCallback(builder.build(), networkCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initChatPage() {
        try {
            // Throws ClassCastException unless the host activity is a SectionFrontActivity. Like a
            // missing JSON key, that lands in the catch, and the chat page is then never shown.
            SectionHandler.NewsSection newsSection = ((SectionFrontActivity) getActivity()).getSection();
            String sectionVideoChatInfo = new SectionTable().getVideoChatInfo(newsSection.mSectionId);

            JSONObject videoChatJson = new JSONObject(sectionVideoChatInfo);
            String messageDisplayUri = videoChatJson.getString("message_display_uri");
            String messageSendUri = videoChatJson.getString("message_send_uri");
            // Example: with section id 7, PubId 3 and installation id abc, this appends id=abc,
            // pubId=3 and categoryId=7 to message_display_uri and keeps any query it already has.
            Uri.Builder builder = Uri.parse(messageDisplayUri).buildUpon();
            builder.appendQueryParameter("id", firebaseInstanceId);
            builder.appendQueryParameter("pubId", String.valueOf(RemoteConfig.getLong("PubId")));
            builder.appendQueryParameter("categoryId", String.valueOf(newsSection.mSectionId));
            Uri uri = builder.build();
            chatPageDisplayUrl = uri.toString();
            // The slash check gives exactly one separator: a base ending in send or in send/ both
            // become send/3/7/abc for PubId 3, section 7 and id abc. An empty message_send_uri
            // makes charAt(-1) throw, so the page is not shown.
            chatMsgSendUrl = messageSendUri
                    + (messageSendUri.charAt(messageSendUri.length() - 1) == '/' ? "" : "/")
                    + RemoteConfig.getLong("PubId")
                    + "/" + newsSection.mSectionId
                    + "/" + firebaseInstanceId;
            showChatPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearInputFieldError() {
        // Posted because the caller is the network callback thread, and view methods must run on
        // the UI thread.
        etMessage.post(() -> {
            etMessage.setError(null);
        });
    }

    private void sendChatMessage() {
        // While offline the message stays in the field with an error on it, and nothing is sent.
        if (!isConnected) {
            etMessage.setError(getString(R.string.no_internet_text));
            return;
        }
        String msg = etMessage.getText().toString().trim();
        // Example: input "  hi \n" is trimmed to "hi" and sent, while input of only spaces and
        // line breaks is dropped with no error.
        if (!TextUtils.isEmpty(msg.replaceAll("[ \n\r]", ""))) {
            OkHttpClient client = new OkHttpClient();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("user", chatUserName);
                jsonObject.put("message", msg);
                // JSONObject.put with a null value removes the key, so a null chatUserName sends a
                // body with no user entry.
                RequestBody body = RequestBody.create(MEDIA_TYPE, jsonObject.toString());
                String authHeader = "YOUR_VIDEO_API_SECRET";
                String sha1Hash;
                sha1Hash = Utils.getSHA1Hash(authHeader);
                // If chatMsgSendUrl is null or malformed, building the request throws and the
                // catch returns, so the typed text stays in the field.
                Request request = new Request.Builder()
                        .url(chatMsgSendUrl)
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Authorization", "Bearer " + sha1Hash)
                        .addHeader("cache-control", "no-cache")
                        .build();
                Call call = client.newCall(request);
                // The call runs on an OkHttp background thread. Neither callback touches the UI,
                // and a successful reply is only read and checked for JSON.
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.w("failure Response", e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reading the body with string() also closes it, which releases the
                        // connection.
                        String res = response.body() != null ? response.body().string() : null;

                        if (response.isSuccessful()) {
                            //checks for invalid json in response
                            try {
                                new JSONObject(res);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            // Runs as soon as the call is queued, before any reply, so the field is cleared even
            // if the send later fails.
            etMessage.setText("");
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etMessage.getWindowToken(), 0);
            scrollChatPageToBottom();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showChatPage() {
        chatPage = rootView.findViewById(R.id.chatPage);
        chatPage.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        chatPage.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                WebView newWebView = new WebView(view.getContext());
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i("onConsoleMessage", consoleMessage.message());
                // Console output is logged and then handed to the default handling.
                return super.onConsoleMessage(consoleMessage);
            }
        });

        /* chat page web view settings */
        WebSettings webSettings = chatPage.getSettings();

        // Compatibility mode lets a secure page load some insecure subresources, such as images,
        // instead of blocking them all.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webSettings.setSaveFormData(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " Demo-App");
        webSettings.setDomStorageEnabled(true);
        chatPage.setFocusable(true);
        chatPage.setWebViewClient(new WebViewClient() {
                                      @Override
                                      public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                                          Log.e("onReceivedHttpError", errorResponse.getReasonPhrase());
                                          super.onReceivedHttpError(view, request, errorResponse);
                                      }

                                      @Override
                                      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                          Log.e("onReceivedError", error.getErrorCode() + ": " + error.getDescription());
                                          super.onReceivedError(view, request, error);
                                      }

                                      @Override
                                      public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                          Log.e("onReceivedSslError", error.toString());
                                          // The default handling cancels the load on an SSL error,
                                          // so the error is only logged before that.
                                          super.onReceivedSslError(view, handler, error);
                                      }

                                      @Override
                                      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                          String url = request.getUrl().toString();
                                          if (url.startsWith("tel:")) {
                                              try {
                                                  Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                                                  startActivity(intent);
                                                  view.reload();
                                              } catch (Exception e) {
                                                  e.printStackTrace();
                                              }
                                              return true;
                                          }
                                          if (url.startsWith("mailto:")) {
                                              try {
                                                  Intent intent = Utils.createEmailIntent(url);
                                                  startActivity(intent);
                                              } catch (Exception emailException) {}
                                              return true;
                                          }
                                          chatPage.loadUrl(url);
                                          return true;
                                      }
                                  }
        );
        if (chatPageDisplayUrl != null) {
            chatPage.loadUrl(chatPageDisplayUrl);
        } else {
            chatPage.loadData("<html><body><h1>Oops! Something went wrong!</h1>"
                    + "<p>There was some error while loading the requested page.<br/><br/>"
                    + "Please try again after some time...<br/><br/>"
                    + "<b><i>OR</i></b><br/><br/>"
                    + "Go to <b><i>Settings</i></b> page and write to us."
                    + "</p1></body></html>", "text/html", "utf-8");
        }
        // Drops earlier back-history entries for this WebView.
        chatPage.clearHistory();
    }

    private void scrollChatPageToBottom() {
        // pageDown(true) jumps to the bottom of the page. It is posted so it runs on the WebView's
        // UI queue after the current work.
        chatPage.post(() -> {
            try {
                chatPage.pageDown(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void onUsernameCreated(String userName) {
        // Only the in-memory name is set here, because the dialog has already saved it to
        // UserPrefs.
        chatUserName = userName;
        Snackbar.make(rootView, "User created: " + userName, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onCancelled() {
        try {
            // The try covers a detached fragment, where getActivity() returns null.
            View mainContentView = getActivity().findViewById(android.R.id.content);
            Snackbar.make(mainContentView, "User creation cancelled. You won't be able to send messages.", Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
