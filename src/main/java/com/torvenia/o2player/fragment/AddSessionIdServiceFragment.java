/*
 * Collects a name and password, checks them, and exchanges them off the UI thread for a session
 * token at the account's secure endpoint. The account must be set through setAccount before the
 * login button is pressed, because tryLogin asserts it is non-null. When a token comes back, a
 * MusicService is built from the account, the token and serviceId. That service is stored on the
 * selected device under the key "douban" and pushed to the device's worker. SessionServiceCallback
 * then reports success or failure and, on success, closes the host activity.
 */
package com.torvenia.o2player.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torvenia.o2player.R;
import com.torvenia.o2player.activity.WebViewActivity;
import com.torvenia.o2player.common.ToastUtils;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.MusicServiceFactory;
import com.torvenia.o2player.model.ServiceDefinition;
import com.torvenia.o2player.widget.O2FontEditText;
import com.torvenia.o2player.widget.WindowLayoutDialog;
import com.torvenia.o2player.woker.channel.MusicServiceCallBack;
import com.torvenia.o2player.woker.cloud.sonos.SonosAuth;
import com.valdanor.common.Assertions;
import com.valdanor.common.Logger;
import com.valdanor.common.TaskHelper;

/**
 * Add SessionId Music Source Service
 */
public class AddSessionIdServiceFragment extends Fragment implements View.OnClickListener, Response.ErrorListener,Response.Listener<String>  {

    private View loginButton;
    private O2FontEditText sessionNameEdit;
    private O2FontEditText passwordEdit;
    /**
     * Always 0 in the shown code: it is reset in onViewCreated and passed unchanged to
     * MusicServiceFactory.fromServiceInfo.
     */
    private int serviceId;
    public void setAccount(ServiceDefinition account) {
        this.account = account;
    }

    /**
     * Supplies the secure endpoint for the token request and the service description for the
     * MusicService; null until setAccount is called.
     */
    private ServiceDefinition account;
    private View doubanButton;
    /**
     * Written by the background task in tryLogin and read by that task's completion handler; null
     * means the login produced no token.
     */
    private String token;
    /**
     * Taken from the inflated root view in onCreateView and used to start WebViewActivity from
     * onClick.
     */
    private Context context;
    private WindowLayoutDialog loadingDialog;


    public AddSessionIdServiceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.login_with_session_id, container, false);
        context = root.getContext();
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        serviceId = 0;
        loginButton = view.findViewById(R.id.btn_login_sessionid_commit);
        loginButton.setOnClickListener(this);
        doubanButton = view.findViewById(R.id.btn_register_douban);
        // Alpha 0 makes the background fully transparent, so only the button's content shows.
        doubanButton.setBackgroundColor(0x00000000);
        doubanButton.setOnClickListener(this);
        sessionNameEdit = (O2FontEditText)view.findViewById(R.id.et_login_sessinid_name);
        passwordEdit = (O2FontEditText)view.findViewById(R.id.et_login_sessionid_pwd);
        loginButton.setOnClickListener(this);
        // Created once per view; tryLogin shows it and the task's completion handler dismisses it.
        loadingDialog = new WindowLayoutDialog(getActivity(), false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        Logger.debug("AddSessionIdServiceFragment", "click login with sessionid...");
        switch (v.getId()) {
            case R.id.btn_register_douban:
                // Opens the registration page inside the app's own WebViewActivity, passing the
                // address as the "url" extra.
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("url","http://www.douban.com/accounts/register");
                startActivity(intent);
                break;
            case R.id.btn_login_sessionid_commit:
                submitLogin();
                break;
        }
    }

    private void submitLogin(){
        String name = sessionNameEdit.getText().toString().trim();
        String pwd = passwordEdit.getText().toString().trim();
        // The checks run in order and stop at the first failure, so each press shows at most one
        // error toast. Both values are trimmed first, so input made only of whitespace counts as
        // empty.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.showError(getActivity(), R.string.error_name_empty);
            return;
        }
        if (TextUtils.isEmpty(pwd)) {
            ToastUtils.showError(getActivity(), R.string.error_pwd_empty);
            return;
        }
        // A password must have at least 7 characters after trimming: "abcdef" (6) is rejected and
        // "abcdefg" (7) passes.
        if (pwd.length() <= 6) {
            ToastUtils.showError(getActivity(), R.string.error_pwd_too_short);
            return;
        }
        tryLogin(account,name,pwd);

    }
    private void tryLogin(final ServiceDefinition account,final String name,final String pwd){
        Assertions.assertNotNull(account);
        Assertions.assertNotBlank(name);
        Assertions.assertNotBlank(pwd);
        // Shown before the task is queued; the completion handler dismisses it whether or not a
        // token came back.
        loadingDialog.show();

        TaskHelper.execute(new TaskHelper.Task() {
            @Override
            public void run2() {
                Logger.debug("AddSessionIdServiceFragment", "tryGetToken");
                String endPoint = account.getSecureEndpoint();
                // Runs inside run2, off the UI thread, and blocks on the session-id request; the
                // result is kept in the token field so the completion handler can read it.
                token = SonosAuth.getSessionId(endPoint,name,pwd);
            }
            @Override
            public void onError(Exception e) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                // The outcome depends only on whether token is non-null; the exception argument is
                // not inspected.
                if (token == null) {
                    Logger.error("AddSessionIdServiceFragment", "tryGetToken can't got the token");
                    ToastUtils.showResult(getActivity(), R.string.login_failure);
                } else {
                    // build the music service from the session id
                    MusicService service = MusicServiceFactory.fromServiceInfo(AddSessionIdServiceFragment.this.account, token, serviceId);
                    //get current connected device
                    Device device = DeviceManager.getSelectedDevice();
                    Assertions.assertNotNull(device);
                    if (device != null) {
                        // The service is registered on the device under the fixed key "douban"
                        // before the worker is asked to update it, and the callback reports the
                        // worker's result.
                        device.putService("douban", service);
                        device.getWorker().updateService(service, new SessionServiceCallback(service));
                    }
                }
            }
        });
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley leaves networkResponse null when no HTTP response arrived, for example on a
        // timeout, so the error's own text is logged instead.
        byte[] htmlBodyBytes = error.networkResponse != null ? error.networkResponse.data : null;
        // The body bytes are turned into a String with the platform default charset.
        Logger.println(android.util.Log.DEBUG, "TAG", htmlBodyBytes != null ? new String(htmlBodyBytes) : error.toString(), error);
    }
    @Override
    public void onResponse(String response) {
        Logger.debug("AddSessionIdServiceFragment", "onResponse " +response.toString());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Receives the worker's verdict on updateService and moves the UI work into TaskHelper tasks,
     * using each task's onError as the handler.
     */
    private class SessionServiceCallback extends MusicServiceCallBack {

        public SessionServiceCallback(MusicService service) {
            super(service);
        }

        @Override
        protected void onSuccess() {
            TaskHelper.execute(new TaskHelper.EmptyTask() {
                @Override
                public void onError(Exception e) {
                    // Disabling the button stops a second submission during the pause before the
                    // activity closes.
                    loginButton.setEnabled(false);
                    ToastUtils.showResult(getActivity(), R.string.add_service_success);
                    TaskHelper.execute(new TaskHelper.Task(){
                        @Override
                        public void run2() throws InterruptedException {
                            // Keeps the success toast visible for about one second before the
                            // activity is finished.
                            Thread.sleep(1000);
                        }
                        @Override
                        public void onError(Exception e) {
                            // The fragment may be detached when the pause ends; getActivity() then
                            // returns null and nothing is finished.
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                   });
                }
            });
        }
        @Override
        protected void onFailure() {
            TaskHelper.execute(new TaskHelper.EmptyTask() {
                @Override
                public void onError(Exception e) {
                    // Failure leaves the form enabled, so the user can try again.
                    ToastUtils.showResult(getActivity(), R.string.add_service_failed);
                }
            });
        }
    }
}
