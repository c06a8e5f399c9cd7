package com.torvenia.o2player.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torvenia.o2player.R;
import com.torvenia.o2player.manager.DeviceManager;
import com.torvenia.o2player.model.Device;
import com.torvenia.o2player.model.MusicService;
import com.torvenia.o2player.model.MusicServiceFactory;
import com.torvenia.o2player.model.ServiceDefinition;

/**
 * Add a music service that needs no sign-in (auth type "anonymous"): shows the service's
 * description, and the add button sends the service to the selected device.
 */
public class AddAnonymousServiceFragment extends Fragment implements View.OnClickListener {

    private ServiceDefinition serviceInfo;
    private View addButton;

    public AddAnonymousServiceFragment() {
    }

    /**
     * Must be called before the view is created, which shows the service's description.
     */
    public void setServiceInfo(ServiceDefinition serviceInfo) {
        // serviceInfo must be set before onViewCreated, which reads it without a null check.
        this.serviceInfo = serviceInfo;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_anonymous_service, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tv_service_desc)).setText(serviceInfo.getDesc());
        addButton = view.findViewById(R.id.btn_add_service_commit);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The device is read at click time, so the selection current at the click is the one used.
        Device device = DeviceManager.getSelectedDevice();
        if (device == null) {
            Toast.makeText(getActivity(), R.string.no_device_exits, Toast.LENGTH_SHORT).show();
            return;
        }
        // The button stays off while the device answers, so the service is not sent twice.
        addButton.setEnabled(false);
        // An anonymous service carries no credentials; the empty auth info is not read.
        MusicService service = MusicServiceFactory.fromServiceInfo(serviceInfo, "", 0);
        // The service is stored on the device before the request goes out.
        device.putService(serviceInfo.getProvider(), service);
        device.getWorker().updateService(service, new AddServiceResultCallback(service, getActivity()) {
            @Override
            protected void onFailure() {
                // super shows the failure toast, and re-enabling the button lets the user try
                // again. On success the activity finishes, so the button stays off.
                super.onFailure();
                addButton.setEnabled(true);
            }
        });
    }
}
