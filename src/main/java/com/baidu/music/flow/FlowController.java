/*
 * Checks whether the device qualifies for the carrier flow service and mirrors the answer into
 * FlowPreferences. startCheck returns at once unless the device is on a mobile network of the
 * carrier that NetworkUtils checks for. Otherwise an AsyncTask fetches a FlowProduct off the main
 * thread and, back on the main thread, either applies it or clears all flow settings. A product
 * counts only when it is available and its user status is 1, 2 or 3.
 */
package com.baidu.music.flow;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.baidu.music.data.FlowPreferences;
import com.baidu.music.util.Logger;
import com.baidu.music.util.NetworkUtils;
import com.baidu.music.model.FlowProduct;

public class FlowController {

    private Context context;

    public FlowController(Context ctx) {
        this.context = ctx;
    }


    /**
     * 开始检查状态，主要是开启异步验证API请求
     *
     * @param startAsync 未使用
     */
    public void startCheck(boolean startAsync) {
        //无网络或者非联通网络，直接退出
        if (!NetworkUtils.isMobileNetwork(context) || !NetworkUtils.isUnicom(context))
            return;

        new FlowCheckTask().execute();
    }


    private class FlowCheckTask extends AsyncTask<Boolean, Void, FlowProduct> {

        @Override
        protected FlowProduct doInBackground(Boolean... params) {
            // 向服务器发送请求
            FlowProductFetcher fetcher = new FlowProductFetcher();
            // Runs on a worker thread, so the network load inside the fetcher stays off the main
            // thread.
            return fetcher.fetchFlowProduct(context);
        }

        @Override
        protected void onPostExecute(FlowProduct result) {
            onProductResult(result);
        }

        /**
         * 服务器请求完之后，判断返回的 FlowProduct 对象是否合格
         *
         * @param result
         */
        protected void onProductResult(FlowProduct result) {
            super.onPostExecute(result);

            // A null result, or one that is not available, wipes the stored flow state, just as a
            // status other than 1, 2 or 3 does.
            if (result == null || !result.isAvailable()) {
                resetFlow();
                return;
            }

            Logger.logWithTag("UnicomFlowController", "check Flow Product!" + result);
            // 状态为1、2、3时开通免流服务
            if (result.mUserStatus == 1 ||
                    result.mUserStatus == 3 ||
                    result.mUserStatus == 2) {

                applyProduct(result);
            } else {
                resetFlow();
            }
        }

    }

    /**
     * The phone number is written first, so setStartTime and setPhoneSign build their keys from
     * the new number. Null or empty text fields are stored as empty strings, while the proxy
     * fields are stored as given.
     */
    public void applyProduct(FlowProduct product) {

        if (product != null) {
            FlowPreferences flowPref = FlowPreferences.getInstance(context);
            flowPref.setPhoneNo(!TextUtils.isEmpty(product.mPhoneNo) ? product.mPhoneNo
                    : "");
            flowPref.setStartTime(!TextUtils.isEmpty(product.mStartTime) ? product.mStartTime
                    : "");
            flowPref.setServiceTime(!TextUtils.isEmpty(product.mServiceTime) ? product.mServiceTime
                    : "");
            flowPref.setPhoneSign(!TextUtils.isEmpty(product.mPhoneSign) ? product.mPhoneSign
                    : "");
            flowPref.setUserStatus(product.mUserStatus);
            flowPref.setMembership(product.mMemberShip);
            flowPref.setDisplay(true);
            flowPref.setServiceOpen(true);

            // 根据返回的代理刷新本地的代理设置
            flowPref.setProxyUrl(product.mAgentUrl);
            flowPref.setProxyPort(product.mAgentPort);

            flowPref.setProxyWapUrl(product.mAgentWapUrl);
            flowPref.setProxyWapPort(product.mAgentWapPort);
        }
    }

    /**
     * The phone number is cleared first, so the later sign and start-time writes go to the
     * unsuffixed keys rather than the old number's keys; statuses become -1, which isFlowEnabled
     * treats as off.
     */
    public void resetFlow() {
        FlowPreferences flowPref = FlowPreferences.getInstance(context);
        flowPref.setPhoneNo("");
        flowPref.setStartTime("");
        flowPref.setServiceTime("");
        flowPref.setPhoneSign("");
        flowPref.setUserStatus(-1);
        flowPref.setMembership(-1);
        flowPref.setDisplay(false);
        flowPref.setServiceOpen(false);

        // 重置代理服务器的设置
        flowPref.setProxyUrl("");
        flowPref.setProxyPort("");

        flowPref.setProxyWapUrl("");
        flowPref.setProxyWapPort("");
    }
}
