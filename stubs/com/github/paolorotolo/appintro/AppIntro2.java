// Stand-in for the AppIntro library's intro screen: shows the added slides one at a time with a Next/Done button.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro2 extends AppCompatActivity {
    /** A framework id, so restored slides find their container again after recreation. */
    private static final int CONTAINER_ID = android.R.id.tabcontent;
    private static final String STATE_POSITION = "appintro_position";

    private final List<Fragment> mSlides = new ArrayList<>();
    private int mPosition;
    private int mSelectedColor = Color.WHITE;
    private int mUnselectedColor = Color.GRAY;
    private TextView mIndicator;
    private Button mButton;

    public abstract void init(Bundle savedInstanceState);

    public abstract void onSlideChanged();

    public abstract void onNextPressed();

    public abstract void onDonePressed();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER_ID);
        root.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(Color.rgb(0x30, 0x30, 0x30));
        mIndicator = new TextView(this);
        mIndicator.setTextSize(20);
        mIndicator.setPadding(24, 0, 0, 0);
        bar.addView(mIndicator, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        mButton = new Button(this);
        // Only this button moves forward; there is no swiping and no way back, unlike the
        // library's pager, which also changes slides by swipe.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPosition >= mSlides.size() - 1) {
                    onDonePressed();
                } else {
                    onNextPressed();
                    mPosition++;
                    showSlide(true);
                    onSlideChanged();
                }
            }
        });
        bar.addView(mButton);
        bar.setGravity(android.view.Gravity.CENTER_VERTICAL);
        root.addView(bar);
        setContentView(root);

        init(savedInstanceState);
        if (savedInstanceState != null)
            mPosition = savedInstanceState.getInt(STATE_POSITION);
        showSlide(savedInstanceState == null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_POSITION, mPosition);
    }

    public void addSlide(Fragment slide) {
        mSlides.add(slide);
    }

    public void showStatusBar(boolean show) {
        if (show)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void setIndicatorColor(int selectedColor, int unselectedColor) {
        mSelectedColor = selectedColor;
        mUnselectedColor = unselectedColor;
        showSlide(false);
    }

    public void setProgressButtonEnabled(boolean enabled) {
        mButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /** Updates dots and button; puts the current slide in the container when replace is set. */
    private void showSlide(boolean replace) {
        if (mSlides.isEmpty())
            return;
        if (replace)
            getSupportFragmentManager().beginTransaction().replace(CONTAINER_ID, mSlides.get(mPosition)).commit();
        SpannableStringBuilder dots = new SpannableStringBuilder();
        for (int i = 0; i < mSlides.size(); i++) {
            dots.append("\u25CF ");
            dots.setSpan(new ForegroundColorSpan(i == mPosition ? mSelectedColor : mUnselectedColor),
                    2 * i, 2 * i + 1, 0);
        }
        mIndicator.setText(dots);
        mButton.setText(mPosition >= mSlides.size() - 1 ? "Fertig" : "Weiter");
    }
}
