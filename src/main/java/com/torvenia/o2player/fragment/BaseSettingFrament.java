/*
 * Abstract base for settings screens that share one header-and-content layout. onAttach stores the
 * activity as the context, builds a WindowLayoutDialog and calls the subclass's initData, all
 * before any view exists. onCreateView inflates the shared layout, binds the header views, and
 * routes taps on the return area to onReturnClick and taps on the right button to
 * onRightButtonClick. Only after that does it call createContentView and add the returned view to
 * the content container. Because of this order, initData must not touch views, while
 * createContentView may already set the header image and title.
 */
package com.torvenia.o2player.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torvenia.o2player.R;
import com.torvenia.o2player.widget.O2FontTextView;
import com.torvenia.o2player.widget.WindowLayoutDialog;

public abstract  class BaseSettingFrament extends Fragment{
    protected ImageView headerImage;
    protected O2FontTextView headerText;
    protected FrameLayout iconContainer;
    private RelativeLayout returnView;
    protected Button rightButton;
    protected WindowLayoutDialog loadingDialog;
    protected FrameLayout contentContainer;
    protected Context context;
    protected O2FontTextView titleText;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Same object as the activity argument; subclasses use this field to build views and to
        // read strings.
        context = getActivity();
        loadingDialog = new WindowLayoutDialog(context,false);
        initData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout_ attributes on the layout's root are not applied by
        // the inflater; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_base_setting,null);
        iconContainer = (FrameLayout)view.findViewById(R.id.commen_icon_fragment);
        headerText = (O2FontTextView) view.findViewById(R.id.tv_headerText);
        headerImage = (ImageView)view.findViewById(R.id.iv_headerView);
        returnView = (RelativeLayout) view.findViewById(R.id.return_view);
        returnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReturnClick();
            }
        });
        rightButton = (Button)view.findViewById(R.id.right_button);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightButtonClick();
            }
        });
        contentContainer = (FrameLayout)view.findViewById(R.id.fl_content_container);
        titleText = (O2FontTextView) view.findViewById(R.id.title_text);
        // The right button starts hidden and without a background, so a subclass that wants it
        // must show it from createContentView or later.
        rightButton.setVisibility(View.GONE);
        rightButton.setBackgroundDrawable(null);

        // Keeps the dialog built in onAttach, so a dialog shown from initData is the same one
        // the content view sees.
        if (loadingDialog == null) {
            loadingDialog = new WindowLayoutDialog(context,false);
        }
        // Runs only after every header field is bound, so a subclass may use headerImage,
        // titleText or setTitle here; a null result leaves the container empty.
        View contentView = createContentView();
        if (contentView != null){
            contentContainer.addView(contentView);
        }
        return view;
    }

    protected abstract void onRightButtonClick();

    protected abstract View createContentView();
    protected abstract void initData();
    protected abstract void onReturnClick();

    /**
     * Takes a string resource id. titleText is only bound in onCreateView, so calling this earlier
     * dereferences null.
     */
    public void setTitle(int title){
        titleText.setText(title);

    }
}
